/*
 * Loads rows from a content URI on a background thread and turns each cursor row into an item
 * through the subclass's getItem, collecting the non-null results into a new list. The query's
 * URI, projection, selection, arguments and sort order are fixed in the constructor. Every start
 * forces a fresh load. An optional content observer, added with registerObserverForUri, forces a
 * reload whenever its URI changes. Removing a listener also unregisters that observer.
 */
package com.syvonor.ivy.db;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.syvonor.ivy.utils.AnalyticsController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractItemLoader<E> extends AsyncTaskLoader<List<E>> {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    /**
     * Null until registerObserverForUri is called, which is why unregisterObservers checks it
     * first.
     */
    private SettingsObserver mSettingsObserver;


    public AbstractItemLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * The observed URI may differ from the queried mUri. The no-argument Handler binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    public void registerObserverForUri(Uri uri) {
        mSettingsObserver = new SettingsObserver(new Handler());
        mSettingsObserver.observe(uri);
    }

    @Override
    public void unregisterListener(@NonNull OnLoadCompleteListener<List<E>> listener) {
        super.unregisterListener(listener);
        unregisterObservers();
    }

    private void unregisterObservers() {
        if (mSettingsObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mSettingsObserver);
        }
    }

    @Override
    public List<E> loadInBackground() {
        final List<E> data = new ArrayList<>();
        // A null cursor skips the loop, so the loader delivers an empty list rather than null.
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final E item = getItem(cursor);
                        // A subclass can return null from getItem to drop a row without failing
                        // the load.
                        if (item != null) data.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // The finally block closes the cursor even if getItem throws partway through the rows.
            if (cursor != null) cursor.close();
        }
        return data;
    }

    protected abstract E getItem(@NonNull Cursor cursor);

    @Override
    protected void onStartLoading() {
        // Nothing is cached between starts, so each start queries the provider again.
        forceLoad();
    }

    private class SettingsObserver extends ContentObserver {
        private SettingsObserver(Handler handler) {
            super(handler);
        }

        private void observe(Uri uri) {
            // With notifyForDescendants set to false, only changes reported for exactly this URI
            // trigger a reload, not changes to child URIs.
            getContext().getContentResolver().registerContentObserver(uri, false, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                forceLoad();
            } catch (RejectedExecutionException e) {
                AnalyticsController.sendException(e);
            }
        }
    }


}
