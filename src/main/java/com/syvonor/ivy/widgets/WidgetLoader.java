/*
 * Maps each cursor row of widget records to a WidgetItem by copying the data, package name, id,
 * priority and component name columns as strings; the query arguments pass unchanged to the base
 * loader.
 */
package com.syvonor.ivy.widgets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonor.ivy.db.AbstractItemLoader;

public class WidgetLoader extends AbstractItemLoader<WidgetItem> {

    public WidgetLoader(
            Context context,
            Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected WidgetItem getItem(@NonNull Cursor cursor) {
        WidgetItem widgetItem = new WidgetItem();
        widgetItem.setData(cursor.getString(cursor.getColumnIndex("data")));
        widgetItem.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        // The id column is read as a string, like every other column here, and handed to setId as
        // text.
        widgetItem.setId(cursor.getString(cursor.getColumnIndex("_id")));
        widgetItem.setPriority(cursor.getString(cursor.getColumnIndex("priority")));
        widgetItem.setComponentName(cursor.getString(cursor.getColumnIndex("component_name")));
        return widgetItem;
    }

}
