/*
 * Carries a show-more flag and a list of user entries across Android's Parcel, with the Parcel
 * constructor reading back the same sequence writeToParcel produces.
 */
package com.ixlavio.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.Marker;

import java.util.ArrayList;

public class UserData extends HTTPObject implements Parcelable {	
	
	public boolean showMore = true;	
	public ArrayList<UserInfo>	userinfolist = null  ; 
    
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
        	
            checkParcel(in);
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    public UserData() {
    }

    public UserData(Parcel in ) {
        super();         
        // Decodes the byte written by writeToParcel: 1 means true, anything else false.
        showMore = in.readByte() == 1;
        //user info
        userinfolist = new ArrayList<UserInfo>();
        // readList appends into the fresh list, and the application's class loader is used to
        // rebuild each element.
        in.readList(userinfolist, OncamApplication.class.getClassLoader());
    }

    
    public int describeContents() {
        return 0;
    }

    
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The flag goes first, then the list; reordering these writes without reordering the reads
        // misaligns the Parcel.
        out.writeByte((byte) (showMore ? 1 : 0));      
        out.writeList(userinfolist);        
    }
    
    
    @Marker
    private static UserData createForMobileClient(boolean showMore,ArrayList<UserInfo> userinfolist  ) {
    	// Assigns the caller's list reference directly, so later changes to that list show through
    	// this object.
    	UserData userdata = new UserData();
    	userdata.showMore =showMore;
    	userdata.userinfolist = userinfolist;
		return userdata;
	}

}
