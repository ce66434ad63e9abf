/*
 * Builds RssItem objects from the rows of a content query: the constructor hands all query
 * arguments to AbstractItemLoader, and getItem turns the cursor's current row into one item.
 */
package com.syvonor.ivy.rss;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.syvonor.ivy.db.AbstractItemLoader;

public class RssLoader extends AbstractItemLoader<RssItem> {

    public RssLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected RssItem getItem(@NonNull Cursor cursor) {
        RssItem item = new RssItem();
        item.setUrl(cursor.getString(cursor.getColumnIndex("rss_data")));
        item.setIcon(cursor.getString(cursor.getColumnIndex("rss_icon_url")));
        item.setTitle(cursor.getString(cursor.getColumnIndex("rss_name")));
        return item;
    }

}
