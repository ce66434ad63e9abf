/*
 * Builds one PeopleItem from a cursor row for the base item loader, copying the data, _id and
 * priority columns as strings.
 */
package com.syvonor.ivy.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.syvonor.ivy.db.AbstractItemLoader;

public class PeopleLoader extends AbstractItemLoader<PeopleItem> {
    public PeopleLoader(Context context, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projections, selection, selectionArgs, sortOrder);
    }

    @Override
    protected PeopleItem getItem(@NonNull Cursor c) {
        // Reads columns by name, so the query must return columns called data, _id and priority.
        PeopleItem item = new PeopleItem();
        item.setData(c.getString(c.getColumnIndex("data")));
        item.setId(c.getString(c.getColumnIndex("_id")));
        item.setPriority(c.getString(c.getColumnIndex("priority")));
        return item;
    }
}
