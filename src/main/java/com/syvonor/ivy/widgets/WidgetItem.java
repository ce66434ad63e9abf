package com.syvonor.ivy.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * One row of the widgets table: the app widget id in data, the provider's package and class, and
 * its place (priority, highest first).
 */
public class WidgetItem {
    private String mId;
    private String mData;
    private String mPackageName;
    private String mComponentName;
    private String mPriority;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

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

    public String getComponentName() {
        return mComponentName;
    }

    public void setComponentName(String componentName) {
        mComponentName = componentName;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }

    /**
     * The app widget id kept in data, or -1 when data holds none.
     */
    public int getWidgetId() {
        try {
            return Integer.parseInt(mData);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public AppWidgetProviderInfo getProviderInfo(AppWidgetManager appWidgetManager) {
        return appWidgetManager.getAppWidgetInfo(getWidgetId());
    }

    /**
     * The hosted widget view, or null when its provider is gone or the view can't be made.
     */
    @Nullable
    public View getWidgetView(Context context, AppWidgetHost host, AppWidgetManager appWidgetManager) {
        AppWidgetProviderInfo info = getProviderInfo(appWidgetManager);
        if (info == null) {
            return null;
        }
        try {
            return host.createView(context, getWidgetId(), info);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
