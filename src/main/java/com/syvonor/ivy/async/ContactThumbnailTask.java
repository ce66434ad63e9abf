/*
 * Loads a contact's photo thumbnail from its URI on a worker thread into an ImageView. When there
 * is no photo, it draws a ContactDrawable from the contact's name instead. The bitmap is cached in
 * the shared ImageViewTask cache under the URI string, and setImage skips the start when the view
 * is already loading that URI.
 */
package com.syvonor.ivy.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.syvonor.ivy.contacts.ContactDrawable;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.BitmapTextController;

import java.io.InputStream;

public class ContactThumbnailTask
        extends ImageViewTask {

    @NonNull
    private final Uri mContactUri;


    public ContactThumbnailTask(@NonNull ImageView imageView, @NonNull Uri contactUri) {

        super(imageView);

        mContactUri = contactUri;
    }


    @Override
    @NonNull
    protected String getCacheKey() {

        return mContactUri.toString();
    }


    @Override
    @NonNull
    @WorkerThread
    protected Bitmap loadBitmap(@NonNull Context context)
            throws Exception {

        InputStream inputStream = null;

        Bitmap bitmap = null;

        try {

            // The false flag asks for the thumbnail rather than the high-resolution photo. A
            // contact without a photo gives a null stream.
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context
                    .getContentResolver(), mContactUri, false);

            if (inputStream != null) {

                bitmap = BitmapFactory.decodeStream(inputStream);
            }

        } catch (Exception e) {

            // A failed read or decode is reported but not rethrown, so the code falls through to
            // the name placeholder.
            AnalyticsController.sendException(e);

        } finally {

            if (inputStream != null) {

                try {

                    // A close failure is ignored so it cannot discard a bitmap that was already
                    // decoded.
                    inputStream.close();

                } catch (Exception ignored) {
                }
            }
        }

        if (bitmap == null) {

            // The name is looked up synchronously on this worker thread through a ContactNameTask
            // with no view, so Exec and the label cache are bypassed.
            ContactNameTask nameTask = new ContactNameTask(mContactUri);

            String contactName = nameTask.loadLabel(context);

            ContactDrawable drawable = new ContactDrawable(context.getResources(), contactName);

            bitmap = BitmapTextController.drawableToBitmap(drawable);
        }

        return bitmap;
    }


    private static boolean hasWrongTask(@NonNull ImageView imageView, @NonNull Uri contact) {

        Task task = getTask(imageView);

        if (task != null && task instanceof ContactThumbnailTask) {

            return !contact.equals(((ContactThumbnailTask) task).mContactUri);

        } else {

            return true;
        }
    }


    /**
     * Load thumbnail for URI, ignoring existing task at the same (first) view if the URI is
     * the same.
     */
    @UiThread
    public static void setImage(@NonNull ImageView imageView, @NonNull Uri contactUri) {

        if (hasWrongTask(imageView, contactUri)) {

            Exec.run(new ContactThumbnailTask(imageView, contactUri));
        }
    }
}
