/*
 * Reads the appfilter XML of the icon pack whose package name is stored under
 * quick_panel_icon_pack_package_name, and publishes the resulting IconPack through the
 * IconPackManager singleton. doInBackground builds the pack and walks the parser's events once.
 * Each recognised start tag adds back images, the mask, the front image, the scale factor or a
 * component-to-drawable entry. The finished pack, or null when no package is set or any step
 * fails, is stored in the manager before returning, so the manager already holds the new value
 * when onResult calls notifyChanged.
 */
package com.syvonor.ivy.iconpack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonor.ivy.async.Task;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.utils.AnalyticsController;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconPackTask extends Task<IconPack> {
    @NonNull
    private final Context mContext;

    public IconPackTask(@NonNull Context context) {
        mContext = context;
    }

    @Override
    protected IconPack doInBackground() {
        try {
            // A null or empty stored name skips parsing entirely and leads to the null result
            // below.
            String pkgName = Settings.getString(mContext, "quick_panel_icon_pack_package_name", null);

            if (!TextUtils.isEmpty(pkgName)) {
                IconPack iconPack = new IconPack(pkgName, mContext.getPackageManager());

                XmlPullParser parser = iconPack.getAppFilter();
                if (parser != null) {
                    // The parser starts at START_DOCUMENT and is advanced with next() until
                    // END_DOCUMENT. Only START_TAG events are examined, and tags not named below
                    // are passed over.
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("iconback")) {
                                // Every attribute whose name starts with img, such as img1, img2
                                // and img3, adds one back image, in the order the attributes
                                // appear.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).startsWith("img")) {
                                        String drawableName = parser.getAttributeValue(i);
                                        iconPack.addBackImage(drawableName);
                                    }
                                }

                            } else if (parser.getName().equals("iconmask")) {
                                // Only the first attribute is read, and only when it is named
                                // img1, so an iconmask whose img1 comes second sets no mask;
                                // iconupon below follows the same rule.
                                if (parser.getAttributeCount() > 0) {
                                    if (parser.getAttributeName(0).equals("img1")) {
                                        String drawableName = parser.getAttributeValue(0);
                                        iconPack.setMaskImage(drawableName);
                                    }
                                }

                            } else if (parser.getName().equals("iconupon")) {
                                if (parser.getAttributeCount() > 0) {
                                    if (parser.getAttributeName(0).equals("img1")) {
                                        String drawableName = parser.getAttributeValue(0);
                                        iconPack.setFrontImage(drawableName);
                                    }
                                }

                            } else if (parser.getName().equals("scale")) {
                                if (parser.getAttributeCount() > 0) {
                                    if (parser.getAttributeName(0).equals("factor")) {
                                        // A factor that is not a number throws
                                        // NumberFormatException, which is caught below and
                                        // discards the whole pack rather than just the factor.
                                        float factor = Float.parseFloat(parser.getAttributeValue(0));
                                        iconPack.setFactor(factor);
                                    }
                                }

                            } else if (parser.getName().equals("item")) {
                                String componentName = null;
                                String drawableName = null;

                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (parser.getAttributeName(i).equals("component")) {
                                        componentName = parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("drawable")) {
                                        drawableName = parser.getAttributeValue(i);
                                    }
                                }

                                // An item that lacks either the component or the drawable
                                // attribute is skipped, and when an attribute repeats its last
                                // value wins.
                                if (componentName != null && drawableName != null) {
                                    iconPack.addPackageDrawable(componentName, drawableName);
                                }
                            }
                        }

                        eventType = parser.next();
                    }

                    IconPackManager.getInstance().setIconPack(iconPack);
                    return iconPack;
                }
            }
        } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException | NumberFormatException e) {
            AnalyticsController.sendException(e);
        }

        // Reached on a missing package, a missing appfilter, a parse or read failure or a scale
        // factor that is not a number.
        IconPackManager.getInstance().setIconPack(null);
        return null;
    }

    /**
     * The delivered pack is not used here, because doInBackground already stored it, or null, in
     * the manager, so this only calls notifyChanged.
     */
    @Override
    protected void onResult(@Nullable IconPack iconPack) {
        IconPackManager.getInstance().notifyChanged();
    }
}
