/*
 * Carries one user id and the message list of that conversation through a Parcel. The id goes as
 * an int and the list as one Serializable ArrayList, and both are read back in that order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with one user.
 */
public class Conversation extends HTTPObject {

    public int userId;
    public List<ConversationMessage> messages;

    public Conversation(int userId, List<ConversationMessage> messages) {
        this.userId = userId;
        // Copies the list, so later changes to the caller's list do not reach this object.
        this.messages = new ArrayList<ConversationMessage>(messages);
    }

    @SuppressWarnings("unchecked")
    protected Conversation(Parcel in) {
        userId = in.readInt();
        // the messages are Serializable and travel as one list
        messages = (ArrayList<ConversationMessage>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        // Wrapping the messages in a new ArrayList gives a Serializable object that matches the
        // ArrayList cast in the Parcel constructor, whatever List type messages holds.
        dest.writeSerializable(new ArrayList<ConversationMessage>(messages));
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            checkParcel(in);
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
