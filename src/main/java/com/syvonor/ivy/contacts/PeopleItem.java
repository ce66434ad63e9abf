package com.syvonor.ivy.contacts;

import android.net.Uri;

/**
 * One row of the people table: the contact's URI in data and its place (priority, highest first).
 */
public class PeopleItem {
    private String mData;
    private String mId;
    private String mPriority;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }

    /**
     * The contact URI kept in data.
     */
    public Uri getLookupUri() {
        return Uri.parse(mData);
    }
}
