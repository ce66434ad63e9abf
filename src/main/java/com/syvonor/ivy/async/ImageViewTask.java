/*
 * Base for tasks that load a Bitmap into an ImageView, with one LRU cache shared by every subclass
 * and keyed by each subclass's getCacheKey. Exec checks the cache before submitting a task.
 * doInBackground calls loadBitmap and stores non-null results, and updateUi sets the bitmap once
 * ViewTask confirms the view still belongs to this task.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.collection.LruCache;

import com.syvonor.ivy.utils.AnalyticsController;

public abstract class ImageViewTask
        extends ViewTask<ImageView, Bitmap> {

    protected static final LruCache<String, Bitmap> sCache;

    @Nullable
    @Override
    public Bitmap checkCache() {

        synchronized (sCache) {
            return sCache.get(getCacheKey());
        }
    }

    static {

        // Cache size in kilobytes: 1/8th of the maximum available memory
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        // For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB of cache.
        sCache = new LruCache<String, Bitmap>(cacheSize) {

            // Entries are weighed in kilobytes to match the capacity: a 192x192 ARGB_8888 bitmap
            // is 147456 bytes, which counts as 144.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                // The cache size will be measured in kilobytes
                return bitmap.getByteCount() / 1024;
            }
        };
    }


    @UiThread
    public ImageViewTask(@NonNull ImageView view) {

        super(view);

        /* Clear the previous image while the new one is loading. */
        view.setImageBitmap(null);
    }


    @Override
    protected final Bitmap doInBackground() {

        Context context = getContext();

        // The context is null once the view has been garbage collected, because ViewTask holds the
        // view weakly, and the load is then skipped.
        if (context != null) {

            try {

                Bitmap bitmap = loadBitmap(context);

                // Null results are not cached, so a later request for the same key loads again.
                if (bitmap != null) {

                    synchronized (sCache) {
                        sCache.put(getCacheKey(), bitmap);
                    }
                }

                return bitmap;

            } catch (Exception e) {

                AnalyticsController.sendException(e);
            }
        }
        return null;
    }


    @Override
    protected void updateUi(@NonNull ImageView view, @Nullable Bitmap bitmap) {

        view.setImageBitmap(bitmap);
    }


    @NonNull
    protected abstract String getCacheKey();


    @Nullable
    @WorkerThread
    protected abstract Bitmap loadBitmap(@NonNull Context context)
            throws Exception;


    public static void clearCache() {

        synchronized (sCache) {

            sCache.evictAll();
        }
    }
}
