/*
 * Lets a fragment's user choose launch targets and reports them as intent URIs. selectActionDialog
 * offers either a multi-select list of launcher apps built here, answered through handleResults,
 * or the system's activity picker, whose result the owning fragment must pass to onActivityResult.
 * A shortcut takes two round trips: the picker returns the shortcut-making activity, which is
 * started again under REQUEST_CREATE_SHORTCUT to get the shortcut intent. App targets from both
 * paths are built by getLaunchIntent, so one component gives the same URI string either way.
 */
package com.syvonor.ivy.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syvonor.ivy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick launchable apps, or an app's shortcut through the system's chooser, and hands
 * each choice to the listener as an intent URI with its package name.
 */
public class ShortcutPickerHelper {

    /**
     * Request codes given to the started activities and matched in onActivityResult; they must not
     * clash with other codes the parent fragment uses.
     */
    public static final int REQUEST_PICK_SHORTCUT = 100;
    public static final int REQUEST_CREATE_SHORTCUT = 101;
    public static final int REQUEST_PICK_APPLICATION = 102;

    private final Fragment mParent;
    private final OnPickListener mListener;

    public interface OnPickListener {
        /**
         * Receives one choice; the second argument gets a package name, which is null for a
         * shortcut intent with neither component nor package.
         */
        void shortcutPicked(String uri, String friendlyName);

        /**
         * Receives the ticked apps as two lists matched by index, URI i belonging to package i;
         * both are empty when OK is pressed with nothing ticked.
         */
        void handleResults(ArrayList<String> uris, ArrayList<String> friendlyNames);
    }

    public ShortcutPickerHelper(Fragment parent, OnPickListener listener) {
        mParent = parent;
        mListener = listener;
    }

    /**
     * Offers "application" and "shortcut"; applications leaves out those already chosen.
     */
    public static void selectActionDialog(Context context, ShortcutPickerHelper picker,
                                          boolean applications, ArrayList<String> alreadyChosen) {
        // Row 0 opens the application list and row 1 the system picker; applications only switches
        // that picker between launcher apps and shortcut makers.
        new AlertDialog.Builder(context)
                .setItems(new CharSequence[]{context.getString(R.string.application),
                        context.getString(R.string.shortcut)}, (dialog, which) -> {
                    if (which == 0) {
                        picker.pickApplications(alreadyChosen);
                    } else {
                        picker.pickShortcut(applications);
                    }
                })
                .show();
    }

    /**
     * Lists the launchable apps, by label, that aren't already chosen; several can be ticked.
     */
    public void pickApplications(List<String> alreadyChosen) {
        // Needs the parent fragment to be attached, since its activity supplies the context and
        // the package manager.
        Context context = mParent.getActivity();
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        final ArrayList<String> uris = new ArrayList<>();
        final ArrayList<String> packages = new ArrayList<>();
        final List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            // alreadyChosen is matched by exact URI string, so it must hold URIs made by
            // getLaunchIntent(...).toUri(0) as here; a URI with other flags or extras does not
            // match and the app is listed again.
            String uri = getLaunchIntent(app.activityInfo.packageName, app.activityInfo.name).toUri(0);
            if (alreadyChosen == null || !alreadyChosen.contains(uri)) {
                uris.add(uri);
                packages.add(app.activityInfo.packageName);
                labels.add(app.loadLabel(pm));
            }
        }

        // uris, packages, labels and checked share indexes, so row i of the dialog is entry i of
        // each; every row starts unticked and the listener keeps checked in step.
        final boolean[] checked = new boolean[uris.size()];
        new AlertDialog.Builder(context)
                .setTitle(R.string.application)
                .setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    ArrayList<String> pickedUris = new ArrayList<>();
                    ArrayList<String> pickedPackages = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            pickedUris.add(uris.get(i));
                            pickedPackages.add(packages.get(i));
                        }
                    }
                    // Called on OK even when nothing is ticked; Cancel reaches no listener.
                    mListener.handleResults(pickedUris, pickedPackages);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens the system's chooser of shortcuts (or of applications), whose answer comes back
     * through onActivityResult.
     */
    public void pickShortcut(boolean applications) {
        // ACTION_PICK_ACTIVITY lists the activities that match the intent in EXTRA_INTENT and
        // returns the chosen one as the result's intent.
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        if (applications) {
            pick.putExtra(Intent.EXTRA_INTENT,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            StartActivityUtils.startActivityForResultSafely(mParent, pick, REQUEST_PICK_APPLICATION,
                    R.string.app_not_found);
        } else {
            pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
            StartActivityUtils.startActivityForResultSafely(mParent, pick, REQUEST_PICK_SHORTCUT,
                    R.string.app_not_found);
        }
    }

    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data end the flow with no callback; request codes
        // not listed below are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_SHORTCUT:
                // The chosen app's shortcut activity makes the shortcut.
                StartActivityUtils.startActivityForResultSafely(mParent, data, REQUEST_CREATE_SHORTCUT,
                        R.string.app_not_found);
                break;
            case REQUEST_CREATE_SHORTCUT: {
                // A missing or non-Intent extra fails the instanceof check and ends the flow with
                // no callback.
                Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                if (extra instanceof Intent) {
                    // The ribbon reads a shortcut's name, and the path of its icon, from its intent.
                    Intent shortcut = (Intent) extra;
                    // The extras written here travel inside the URI that toUri(0) produces.
                    shortcut.putExtra("extra_shortcut", true);
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                    Parcelable icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    // Only a Bitmap icon is written to a file; other icon forms are not copied
                    // into the intent.
                    if (icon instanceof Bitmap) {
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, FileUtils.writeBitmapToFile("shortcut", (Bitmap) icon));
                    }
                    mListener.shortcutPicked(shortcut.toUri(0), getPackage(shortcut));
                }
                break;
            }
            case REQUEST_PICK_APPLICATION: {
                // The result names the chosen activity in its component; rebuilding it with
                // getLaunchIntent makes its URI match the ones pickApplications builds.
                ComponentName component = data.getComponent();
                if (component != null) {
                    mListener.shortcutPicked(
                            getLaunchIntent(component.getPackageName(), component.getClassName()).toUri(0),
                            component.getPackageName());
                }
                break;
            }
        }
    }

    /**
     * Both flags become part of the URI string, so string comparisons against stored URIs depend
     * on them.
     */
    private static Intent getLaunchIntent(String packageName, String className) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(packageName, className))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /**
     * Takes the explicit component's package first, then the intent's package; null when the
     * intent has neither.
     */
    private static String getPackage(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        return intent.getPackage();
    }
}
