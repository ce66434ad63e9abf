/*
 * Ties a task to the view it fills. The constructor cancels any task already tagged on the view
 * and tags the view with the new one, and onResult updates the view only while that tag still
 * names this task. The view is held weakly, so a pending task does not keep it alive.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.syvonor.ivy.utils.LogUtils;

import java.lang.ref.WeakReference;

public abstract class ViewTask<V extends View, R>
        extends Task<R> {

    private static final int TAG_ID;

    private static final String TAG = "ViewTask";

    static {

        TAG_ID = 50331648;
    }

    private WeakReference<V> mReference;


    @UiThread
    public ViewTask(@Nullable V view) {

        super();


        if (view != null) {

            Task task = getTask(view);

            if (task != null) {
                task.cancel();
            }

            // The tag is what hasWrongTask and onResult read. Once it names this task, an older
            // task's result no longer reaches the view, even if it was not cancelled in time.
            view.setTag(TAG_ID, this);
        }

        mReference = new WeakReference<V>(view);
    }


    @Override
    protected final void onResult(@Nullable R result) {

        V view = getView();

        if (view != null) {

            if (this == getTask(view)) {

                updateUi(view, result);

                // Clearing the tag marks the view idle, so the next setImage or setText for the
                // same key starts a new task, usually answered from the cache.
                view.setTag(TAG_ID, null);
            }
        }
    }


    @UiThread
    protected abstract void updateUi(@NonNull V view, @Nullable R result);


    @Nullable
    protected final V getView() {

        return mReference.get();
    }


    @Nullable
    protected final Context getContext() {

        V view = getView();

        if (view != null) {

            return view.getContext();

        } else {

            return null;
        }
    }


    static Task<?> getTask(@NonNull View view) {

        Object tag = view.getTag(TAG_ID);

        if (tag != null) {

            if (tag instanceof Task<?>) {

                return (Task<?>) tag;

            } else {

                // Any other object under this key is logged and treated as no task.
                LogUtils.w(TAG, "tag is not an instance of Task: " + tag);
            }
        }

        return null;
    }


}
