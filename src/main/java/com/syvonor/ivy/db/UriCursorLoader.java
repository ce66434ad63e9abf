/*
 * A CursorLoader that can also watch one extra content URI and force a reload whenever that URI
 * reports a change. registerObserverForUri registers a ContentObserver with the context's
 * ContentResolver, and the observer's onChange calls forceLoad on the enclosing loader. When a
 * load-complete listener is unregistered, the observer is unregistered as well, so watching stops
 * until registerObserverForUri is called again.
 */
package com.syvonor.ivy.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class UriCursorLoader extends CursorLoader {
    private SettingsObserver mSettingsObserver;

    public UriCursorLoader(final Context context, final Uri uri, final String[] projection, final String selection,
                           final String[] selectionArgs, final String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Each call replaces the observer of the last call, which is unregistered first.
     */
    public void registerObserverForUri(final Uri uri){
        unregisterObservers();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; onChange is delivered there.
        mSettingsObserver = new SettingsObserver(new Handler());
        mSettingsObserver.observe(uri);
    }

    @Override
    public void unregisterListener(final Loader.OnLoadCompleteListener<Cursor> listener) {
        super.unregisterListener(listener);
        unregisterObservers();
    }

    private void unregisterObservers() {
        if(mSettingsObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mSettingsObserver);
        }
    }

    private class SettingsObserver extends ContentObserver {

        private SettingsObserver(final Handler handler) {
            super(handler);
        }

        private void observe(final Uri uri) {
            final ContentResolver resolver = getContext().getContentResolver();

            // false limits notifications to this exact URI, not URIs below it.
            resolver.registerContentObserver(uri, false, this);
        }

        @Override
        public void onChange(final boolean selfChange) {
            forceLoad();
        }
    }
}
