/*
 * Holds one contact's ids, names, photo, up to three e-mail addresses, two mobile and two home
 * numbers, and a selection flag for the lists. The add methods fill the first empty slot of each
 * kind, and the is...Exist checks test those same slots. toJSON sends only the non-empty values,
 * while writeToParcel and the Parcel constructor move every field in one fixed order.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone-book contact (or a friend shown in the contact lists).
 */
public class ContactInfo extends HTTPObject {
    private static final ClassLoader CL = OncamApplication.class.getClassLoader();

    public long id;
    public int user_id;
    public String username;
    public String firstname;
    public String lastname;
    public String photoUri;
    public String email;
    public String email1;
    public String email2;
    public String homePhone1;
    public String homePhone2;
    public String mobilePhone1;
    public String mobilePhone2;
    public boolean selected;

    public ContactInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side means
     * changing the other.
     */
    protected ContactInfo(Parcel in) {
        id = in.readLong();
        user_id = in.readInt();
        username = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        photoUri = in.readString();
        email = in.readString();
        email1 = in.readString();
        email2 = in.readString();
        homePhone1 = in.readString();
        homePhone2 = in.readString();
        mobilePhone1 = in.readString();
        mobilePhone2 = in.readString();
        // selected travels as a byte, 1 for true.
        selected = in.readByte() == 1;
    }

    /**
     * The int id widens to the long field; lastname becomes an empty string, and no e-mail or
     * phone is filled.
     */
    public ContactInfo(int id, int user_id, String username, String name, String image_url) {
        this.id = id;
        this.user_id = user_id;
        this.username = username;
        this.firstname = name;
        this.lastname = "";
        this.photoUri = image_url;
    }

    /** The placeholder row that stands for "sync your contacts" in the contact lists. */
    public static class SyncContacts extends ContactInfo {
    }

    /**
     * null and the empty string both count as an empty slot.
     */
    private static boolean has(String s) {
        return s != null && s.length() > 0;
    }

    /** Fills the first free e-mail slot (email, email1, email2); a fourth address is dropped. */
    public void addEmail(String value) {
        if (!has(email)) email = value;
        else if (!has(email1)) email1 = value;
        else if (!has(email2)) email2 = value;
    }

    /**
     * Fills mobilePhone1, then mobilePhone2; a third number is dropped.
     */
    public void addMobilePhone(String value) {
        if (!has(mobilePhone1)) mobilePhone1 = value;
        else if (!has(mobilePhone2)) mobilePhone2 = value;
    }

    /**
     * Uses the same slot order for home numbers: homePhone1, then homePhone2.
     */
    public void addHomePhone(String value) {
        if (!has(homePhone1)) homePhone1 = value;
        else if (!has(homePhone2)) homePhone2 = value;
    }

    public boolean isEmailExist() { return has(email) || has(email1) || has(email2); }
    public boolean isMobilePhoneExist() { return has(mobilePhone1) || has(mobilePhone2); }
    public boolean isHomePhoneExist() { return has(homePhone1) || has(homePhone2); }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /** The contact as sent to the server by the contacts sync. */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("firstname", firstname);
        o.put("lastname", lastname);
        JSONArray emails = new JSONArray();
        for (String e : new String[] { email, email1, email2 }) if (has(e)) emails.put(e);
        o.put("emails", emails);
        JSONArray mobiles = new JSONArray();
        for (String p : new String[] { mobilePhone1, mobilePhone2 }) if (has(p)) mobiles.put(p);
        o.put("mobilePhones", mobiles);
        JSONArray homes = new JSONArray();
        for (String p : new String[] { homePhone1, homePhone2 }) if (has(p)) homes.put(p);
        o.put("homePhones", homes);
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The HTTPObject part is written first, before this class's fields.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeInt(user_id);
        dest.writeString(username);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(photoUri);
        dest.writeString(email);
        dest.writeString(email1);
        dest.writeString(email2);
        dest.writeString(homePhone1);
        dest.writeString(homePhone2);
        dest.writeString(mobilePhone1);
        dest.writeString(mobilePhone2);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            checkParcel(in);
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
