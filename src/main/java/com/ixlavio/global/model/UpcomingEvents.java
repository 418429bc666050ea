/*
 * Holds a status string, a show-more flag and a list of event entries, and moves them between
 * components through Android's Parcel; the Parcel constructor must read fields in the order
 * writeToParcel writes them.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;

import java.util.ArrayList;

public class UpcomingEvents extends HTTPObject implements Parcelable{
    public String status = null;
    public boolean showMore = true;    
    public ArrayList<TopPeopleInfo>  eventinfolist = null;

    public static final Parcelable.Creator<UpcomingEvents> CREATOR = new Parcelable.Creator<UpcomingEvents>() {
        @Override
        public UpcomingEvents createFromParcel(Parcel in) {
        	
            checkParcel(in);
            return new UpcomingEvents(in);
        }

        @Override
        public UpcomingEvents[] newArray(int size) {
            return new UpcomingEvents[size];
        }
    };

    public UpcomingEvents() {
    }

    public UpcomingEvents(Parcel in) {
        super();
        status = in.readString();        
        // Written as 1 for true and 0 for false, so any other byte also reads as false.
        showMore = in.readByte() == 1;
        eventinfolist = new ArrayList<TopPeopleInfo>();
        // The list is created first so readList has a target; the application's class loader
        // resolves the list's element classes.
        in.readList(eventinfolist, OncamApplication.class.getClassLoader());      
       
    }
    
    
         
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(status);        
        out.writeByte((byte) (showMore ? 1 : 0));
        // The fields are written after the superclass's data.
        out.writeList(eventinfolist);
   }    
    
}
