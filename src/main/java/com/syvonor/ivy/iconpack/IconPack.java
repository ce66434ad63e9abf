/*
 * Holds one installed icon pack and produces app icons from it. The loading code feeds it through
 * the package-private setters while parsing the XML returned by getAppFilter:
 * component-to-drawable mappings, back images, a mask, a front overlay and a scale factor.
 * getIconForPackage first looks up the app's launch component in those mappings, then tries a
 * drawable named after the component. If both fail, generateBitmap composes the app's own icon
 * onto a randomly chosen back image, masks it, and adds the overlay.
 */
package com.syvonor.ivy.iconpack;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class IconPack {

    @NonNull
    private final String mPackageName;
    @NonNull
    private final PackageManager mPackageManager;
    @NonNull
    private Resources mResources;
    @NonNull
    private final HashMap<String, String> mComponentDrawables = new HashMap<>();
    @NonNull
    private final List<Bitmap> mBackImages = new ArrayList<>();
    @Nullable
    private Bitmap mMaskImage;
    @Nullable
    private Bitmap mFrontImage;
    /**
     * Scale applied to the back image's size when an app icon larger than the back image has to be
     * shrunk; 1.0 fills the back image.
     */
    private float mFactor = 1.0f;


    IconPack(@NonNull String iconPackPackageName, @NonNull PackageManager packageManager) throws PackageManager.NameNotFoundException {
        mPackageName = iconPackPackageName;
        mResources = packageManager.getResourcesForApplication(mPackageName);
        mPackageManager = packageManager;
    }

    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    @Nullable
    @WorkerThread
    XmlPullParser getAppFilter() throws IOException, XmlPullParserException {
        // Prefers a compiled res/xml/appfilter resource; only when that is absent does it parse
        // assets/appfilter.xml, which throws IOException if that asset is missing too.
        int appFilterId = mResources.getIdentifier("appfilter", "xml", mPackageName);
        if (appFilterId > 0) {
            return mResources.getXml(appFilterId);
        } else {
            InputStream appFilterStream = mResources.getAssets().open("appfilter.xml");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(appFilterStream, "utf-8");

            return parser;
        }
    }

    void addBackImage(@NonNull String image) {
        Bitmap backImage = loadBitmap(image);
        if (backImage != null) {
            // Back images that do not resolve to a bitmap are skipped, so the list holds only
            // usable bitmaps and may stay empty.
            mBackImages.add(backImage);
        }
    }

    void setMaskImage(@NonNull String image) {
        mMaskImage = loadBitmap(image);
    }

    void setFrontImage(@NonNull String image) {
        mFrontImage = loadBitmap(image);
    }

    void setFactor(float factor) {
        mFactor = factor;
    }

    void addPackageDrawable(@NonNull String componentName, @NonNull String drawable) {
        // The first mapping for a component wins; later duplicates are ignored.
        if (!mComponentDrawables.containsKey(componentName)) {
            mComponentDrawables.put(componentName, drawable);
        }
    }

    private Bitmap loadBitmap(@NonNull String drawableName) {
        int id = mResources.getIdentifier(drawableName, "drawable", getPackageName());
        if (id > 0) {
            Drawable drawable = ResourcesCompat.getDrawable(mResources, id, null);
            // Only BitmapDrawables are accepted; vector or other drawable types yield null, and
            // callers then fall back.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return null;
    }

    public Bitmap getIconForPackage(@NonNull String packageName, @NonNull Bitmap defaultIcon) {
        Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);
        String componentName = null;
        if (intent != null) {
            // ComponentName.toString yields ComponentInfo{package/class}, the same form used as
            // keys in mComponentDrawables.
            componentName = intent.getComponent().toString();
        }

        // A null component name finds no mapping here and falls through to the default-icon path.
        String drawable = mComponentDrawables.get(componentName);
        if (drawable != null) {
            Bitmap bitmap = loadBitmap(drawable);
            if (bitmap == null) {
                // A mapped but unloadable drawable goes straight to a generated icon without
                // trying the name-derived lookup below.
                return generateBitmap(defaultIcon);
            } else {
                return bitmap;
            }
        }

        if (componentName != null) {
            int start = componentName.indexOf("{") + 1;
            int end = componentName.indexOf("}", start);
            if (end > start) {
                // Derives a drawable name from the component, e.g.
                // ComponentInfo{com.example.app/com.example.app.Main} becomes
                // com_example_app_com_example_app_main.
                drawable = componentName.substring(start, end).toLowerCase(Locale.ROOT).replace(".", "_").replace("/", "_");
                int id = mResources.getIdentifier(drawable, "drawable", mPackageName);
                Bitmap bitmap = id > 0 ? loadBitmap(drawable) : null;
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return generateBitmap(defaultIcon);
    }

    private Bitmap generateBitmap(@NonNull Bitmap defaultBitmap) {
        // A pack with no back images leaves the app's icon unchanged.
        if (mBackImages.size() == 0) {
            return defaultBitmap;
        }
        // A fresh Random per call means the same app can get a different back image on each
        // generation.
        int randomBackgroundIndex = new Random().nextInt(mBackImages.size());

        Bitmap backImage = mBackImages.get(randomBackgroundIndex);

        int width = backImage.getWidth();
        int height = backImage.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(backImage, 0, 0, null);
        Bitmap scaledDefaultBitmap;
        // Only icons larger than the back image are scaled, to back size times mFactor; for a
        // 192x192 back, a 256x256 icon and factor 0.75, the icon becomes 144x144 and is drawn at
        // offset (192-144)/2 = 24. A 96x96 icon stays as is and is centered at offset 48.
        if (defaultBitmap.getWidth() > width || defaultBitmap.getHeight() > height) {
            scaledDefaultBitmap = Bitmap.createScaledBitmap(defaultBitmap, (int) (width * mFactor), (int) (height * mFactor), false);
        } else {
            scaledDefaultBitmap = Bitmap.createBitmap(defaultBitmap);
        }

        if (mMaskImage != null) {
            Bitmap mutableMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mutableMask);
            Paint maskPaint = new Paint();
            maskCanvas.drawBitmap(mMaskImage, 0, 0, maskPaint);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_OUT erases the already drawn back image and icon wherever the mask is opaque,
            // cutting the icon into the pack's shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(
                    scaledDefaultBitmap,
                    (width - scaledDefaultBitmap.getWidth()) / 2,
                    (height - scaledDefaultBitmap.getHeight()) / 2,
                    null);
            canvas.drawBitmap(mutableMask, 0, 0, paint);
            paint.setXfermode(null);
        } else {
            Bitmap mutableBack = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas backCanvas = new Canvas(mutableBack);
            Paint backPaint = new Paint();
            backCanvas.drawBitmap(backImage, 0, 0, backPaint);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Without a mask, DST_IN keeps what has been drawn only where the back image is
            // opaque, so the back image acts as the clip shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(
                    scaledDefaultBitmap,
                    (width - scaledDefaultBitmap.getWidth()) / 2,
                    (height - scaledDefaultBitmap.getHeight()) / 2,
                    null);
            canvas.drawBitmap(mutableBack, 0, 0, paint);
            paint.setXfermode(null);
        }

        if (mFrontImage != null) {
            // The front overlay is drawn last, on top of the masked result, at the top-left corner
            // without scaling.
            canvas.drawBitmap(mFrontImage, 0, 0, null);
        }

        return result;
    }
}
