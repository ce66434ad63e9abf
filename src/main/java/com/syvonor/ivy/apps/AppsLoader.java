/*
 * Turns each cursor row from the apps table into an AppItem for the ribbon adapter. It copies the
 * data, package_name, _id, ribbon and priority columns as strings, while querying and delivering
 * the list belong to the AbstractItemLoader base.
 */
package com.syvonor.ivy.apps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.syvonor.ivy.db.AbstractItemLoader;

public class AppsLoader extends AbstractItemLoader<AppItem> {

    public AppsLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected AppItem getItem(@NonNull Cursor cursor) {
        AppItem appItem = new AppItem();
        appItem.setData(cursor.getString(cursor.getColumnIndex("data")));
        appItem.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        appItem.setId(cursor.getString(cursor.getColumnIndex("_id")));
        appItem.setKey(cursor.getString(cursor.getColumnIndex("ribbon")));
        appItem.setPriority(cursor.getString(cursor.getColumnIndex("priority")));

        return appItem;
    }
}
