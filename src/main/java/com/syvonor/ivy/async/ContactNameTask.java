/*
 * Looks up a contact's display name from its content URI on a worker thread and shows it in a
 * TextView, with a string resource as the fallback when no name is found. setText starts a task
 * only when the view is not already loading the same URI. The name is cached in the TextViewTask
 * map under the URI string.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.syvonor.ivy.R;

public class ContactNameTask
        extends TextViewTask {

    private static final String[] PROJECTION_NAME = {ContactsContract
            .Contacts.DISPLAY_NAME};

    @NonNull
    private final Uri mContactUri;


    /**
     * No view is tied to this task, so it serves for calling loadLabel directly, as
     * ContactThumbnailTask does for its placeholder.
     */
    public ContactNameTask(@NonNull Uri contactUri) {

        this(null, contactUri);
    }


    public ContactNameTask(@Nullable TextView textView, @NonNull Uri contactUri) {

        super(textView);

        mContactUri = contactUri;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        return mContactUri.toString();
    }


    @Override
    @NonNull
    protected String loadLabel(@NonNull Context context)
            throws Exception {

        String name = null;

        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(mContactUri, PROJECTION_NAME, null, null,
                    null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    // Column 0 is the display name, the only column in PROJECTION_NAME, and only
                    // the first row is read.
                    name = cursor.getString(0);
                }
            }

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        if (name != null) {

            return name;

        } else {

            // Reached for a null cursor, no rows or a null name, so this method never returns null
            // and the fallback gets cached like a real name.
            return context.getString(R.string.name_missing);
        }
    }


    private static boolean hasWrongTask(@NonNull TextView textView, @NonNull Uri contactUri) {

        Task task = getTask(textView);

        if (task != null && task instanceof ContactNameTask) {

            return !contactUri.equals(((ContactNameTask) task).mContactUri);

        } else {

            return true;
        }
    }


    /**
     * Load name for URI, ignoring existing task at the same (first) view if the URI is the same.
     */
    @UiThread
    public static void setText(@NonNull TextView textView, @NonNull Uri contactUri) {

        if (hasWrongTask(textView, contactUri)) {

            Exec.run(new ContactNameTask(textView, contactUri));
        }
    }


}
