package com.syvonor.ivy.apps;

/**
 * One row of the apps table: the launch intent URI in data, its package, the ribbon it sits in
 * (key) and its place in that ribbon (priority, highest first).
 */
public class AppItem {
    private String mData;
    private String mPackageName;
    private String mId;
    private String mKey;
    private String mPriority;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }
}
