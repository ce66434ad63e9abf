/*
 * Cursor loader over settings rows whose key begins with a given prefix, returning their key and
 * value columns. Callers can observe a set of individual keys; a change to any of them re-runs the
 * whole prefix query. Each registration replaces the previous observer, and removing a listener
 * unregisters it.
 */
package com.syvonor.ivy.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;

import java.util.List;

public class LikeKeyCursorLoader extends CursorLoader {
    private SettingsObserver mSettingsObserver;


    public LikeKeyCursorLoader(Context context, String key) {
        // The trailing "%" makes LIKE a prefix match, so "ribbon_" selects "ribbon_1", "ribbon_2"
        // and so on. An escaped "_" matches only itself.
        super(context, SettingsProvider.SETTINGS_URI, Settings.PROJECTION_KEY_VALUE, "key like ? escape '\\'" , new String[]{key.replace("_", "\\_") + "%"}, null);
    }

    public void registerObserverForKeys(List<String> keys) {
        // Converts the list to an array and delegates, so both overloads share the
        // replace-then-register logic.
        registerObserverForKeys(keys.toArray(new String[keys.size()]));
    }

    public void registerObserverForKeys(String[] keys) {
        // Unregistering first keeps the old observer from still firing for keys that are no longer
        // of interest.
        unregisterObservers();
        mSettingsObserver = new SettingsObserver(new Handler());
        mSettingsObserver.observe(keys);
    }

    @Override
    public void unregisterListener(@NonNull OnLoadCompleteListener<Cursor> listener) {
        super.unregisterListener(listener);
        unregisterObservers();
    }

    private void unregisterObservers() {
        if (mSettingsObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mSettingsObserver);
        }
    }

    private class SettingsObserver extends ContentObserver {
        private SettingsObserver(Handler handler) {
            super(handler);
        }

        private void observe(String[] keys) {
            final ContentResolver cr = getContext().getContentResolver();
            for (String key : keys) {
                // Each key gets its own settings URI, and notifyForDescendants is false, so only
                // that exact URI is watched.
                cr.registerContentObserver(Settings.getUriFor(key), false, this);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any watched key change reloads every row matching the prefix, not just the changed
            // key.
            forceLoad();
        }
    }
}
