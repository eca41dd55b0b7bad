/*
 * Holds one user's id, name and Facebook id, plus either an attached UserApps list or a plain app
 * count, and can be sent through an Android Parcel. getNumberApps uses the list size when a list
 * is attached and otherwise the stored count. Parceling writes only that count, so a rebuilt
 * Friend carries no list and reports the count it was sent.
 */
package com.evsatix.apphunter;

import android.os.Parcel;
import android.os.Parcelable;

/***************************************************
 * Class representing an existing User of AppHunter
 ***************************************************/
public class Friend implements Parcelable {
    private final static String FBURL_SCHEME = "https://graph.facebook.com/";
    private String mId;
    private String mFacebookId;
    private String mName;
    private int numberApps;
    private UserApps mRelatedApps;

    public Friend() {
        mRelatedApps = new UserApps();
    }

    public Friend(String id, String name, String facebookId) {
        mId = id;
        mName = name;
        mFacebookId = facebookId;
        mRelatedApps = new UserApps();
    }

    /**
     * Leaves mRelatedApps null on purpose, so getNumberApps returns the given count instead of the
     * size of an empty list.
     */
    public Friend(String id, String name, String facebookId, int numberApps) {
        mId = id;
        mName = name;
        mFacebookId = facebookId;
        mRelatedApps = null;
        this.numberApps = numberApps;
    }

    /**
     * Reads in the exact order writeToParcel writes (id, name, Facebook id, count); changing
     * either side alone shifts every field read.
     */
    private Friend(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        setFacebookId(in.readString());

        numberApps = in.readInt();

        mRelatedApps = null;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        this.mFacebookId = facebookId;
    }

    /**
     * For example, Facebook id "42" gives the base URL followed by "42/picture?type=large".
     */
    public String getFacebookPictureURL() {
        return FBURL_SCHEME + mFacebookId + "/picture?type=large";
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getNumberApps() {
        if (mRelatedApps != null) {
            return mRelatedApps.getAppInfoList().size();
        } else {
            return numberApps;
        }
    }

    /**
     * A null argument is ignored, so this cannot detach a list; once a list is set, getNumberApps
     * reports its size.
     */
    public void setRelatedApps(UserApps apps) {
        if (apps != null) {
            mRelatedApps = apps;
        }
    }
    public UserApps getRelatedApps() {
        return mRelatedApps;
    }

    @Override
    public String toString() {
        String returnString;
        if(mRelatedApps != null){
            returnString = "[ID: " + mId + ", Name: " + mName + ", facebookID: " + mFacebookId + ", userApps: " + mRelatedApps.toString() + " ]";
        }
        else {
            returnString = "[ID: " + mId + ", Name: " + mName + ", facebookID: " + mFacebookId + " ]";

        }
        return returnString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getFacebookId());
        // Writes the derived count, not the field, so a Friend with a list sends that list's size
        // while the list itself is not written.
        dest.writeInt(getNumberApps());
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
