/*
 * Writes bitmaps to PNG temp files and reads them back by path. Once a temp file exists,
 * writeBitmapToFile recycles the bitmap it was given, whether or not the write succeeds.
 */
package com.syvonor.ivy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Creates the file in the default temp directory and returns null on failure, which the caller
     * treats as nothing to write.
     */
    private static File getFile(@NonNull String prefix, @NonNull String suffix) {
        File file = null;
        try {
            file = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            LogUtils.e(TAG, "File not created", e);
        }
        return file;
    }

    public static String writeBitmapToFile(@NonNull String prefix, Bitmap bitmap) {
        String filePath = null;
        File file = getFile(prefix, ".png");

        if (file != null && bitmap != null) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // Quality 100 has no effect because PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Exception e) {
                LogUtils.e(TAG, "writeBitmapToFile", e);
                return null;
            } finally {
                bitmap.recycle();
            }
            // The path is returned only after the stream has closed without error.
            filePath = file.getPath();
        }

        return filePath;
    }

    public static Bitmap getBitmapFromFile(@NonNull String filePath) {
        try {
            return BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            AnalyticsController.sendException(e);
            return null;
        }
    }

}
