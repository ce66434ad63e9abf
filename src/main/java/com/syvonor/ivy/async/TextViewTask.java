/*
 * Base for tasks that load a String label into a TextView, caching labels in one static HashMap
 * that every subclass shares, keyed by getCacheKey. Each access to the map is synchronized on it,
 * because lookups run on the calling thread and stores run on pool threads.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.syvonor.ivy.utils.AnalyticsController;

import java.util.HashMap;

public abstract class TextViewTask
        extends ViewTask<TextView, String> {

    private final static HashMap<String, String> sCache;

    static {
        sCache = new HashMap<>();
    }


    @UiThread
    public TextViewTask(@Nullable TextView view) {

        super(view);

        // The view may be null for tasks used only to call loadLabel. In that case nothing is
        // cleared here and ViewTask sets no tag.
        if (view != null)

            view.setText(null);
    }


    @Nullable
    protected abstract String loadLabel(@NonNull Context context)
            throws Exception;


    @NonNull
    protected abstract String getCacheKey();


    @Nullable
    @Override
    public final String checkCache() {

        synchronized (sCache) {
            return sCache.get(getCacheKey());
        }
    }


    @Override
    protected String doInBackground() {

        Context context = getContext();

        if (context == null) {

            return null;
        }

        try {

            // A null label is returned but not cached, and an exception is reported and turns into
            // null text.
            String label = loadLabel(context);

            if (label != null) {

                synchronized (sCache) {
                    sCache.put(getCacheKey(), label);
                }
            }

            return label;

        } catch (Exception e) {

            AnalyticsController.sendException(e);

            return null;
        }
    }


    @Override
    protected void updateUi(@NonNull TextView view, @Nullable String value) {

        view.setText(value);
    }
}
