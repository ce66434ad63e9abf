/*
 * Builds the list of installed home-screen widget providers grouped by app, for display in the
 * widget picker. It runs through the AndroidX loader machinery: loadInBackground queries
 * AppWidgetManager off the main thread, folds each provider into a per-package WidgetProvider, and
 * returns the groups sorted by app label. onStartLoading forces a fresh query every time the
 * loader starts, so no earlier result is reused.
 */
package com.syvonor.ivy.fragments.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetProviderLoader extends AsyncTaskLoader<List<WidgetProvider>> {
    public WidgetProviderLoader(Context context) {
        super(context);
    }

    @Override
    public List<WidgetProvider> loadInBackground() {
        // Keyed by package name, so every widget an app exposes ends up in the same
        // WidgetProvider; for example, three providers from one package yield one entry holding
        // three widgets.
        Map<String, WidgetProvider> data = new HashMap<>();
        List<AppWidgetProviderInfo> providerInfoList = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
        if (providerInfoList != null && !providerInfoList.isEmpty()) {
            for (AppWidgetProviderInfo providerInfo : providerInfoList) {
                // Providers with no component or an empty package name cannot be grouped and are
                // dropped.
                if (providerInfo.provider != null && !TextUtils.isEmpty(providerInfo.provider.getPackageName())) {
                    if (data.containsKey(providerInfo.provider.getPackageName())) {
                        data.get(providerInfo.provider.getPackageName()).addWidget(providerInfo);
                    } else {
                        WidgetProvider widgetProvider = new WidgetProvider(getContext(), providerInfo.provider.getPackageName());
                        // A package whose label resolves empty is never stored, so each later
                        // provider from that package builds a new WidgetProvider and is dropped
                        // again by this same check.
                        if (!TextUtils.isEmpty(widgetProvider.getPackageLabel())) {
                            widgetProvider.addWidget(providerInfo);
                            data.put(widgetProvider.getPackageName(), widgetProvider);
                        }
                    }
                }
            }
        }
        List<WidgetProvider> finalResult = new ArrayList<>();
        finalResult.addAll(data.values());
        // Sorts case-insensitively by label, so "clock" and "Calendar" order as Calendar, clock.
        Collections.sort(finalResult, new WidgetProviderComparator());
        return finalResult;
    }

    @Override
    protected void onStartLoading() {
        // Without forceLoad an AsyncTaskLoader would never begin its background work when started.
        forceLoad();
    }

    private class WidgetProviderComparator implements Comparator<WidgetProvider> {
        @Override
        public int compare(WidgetProvider o1, WidgetProvider o2) {
            // Nulls sort after all real entries; map values are never null here because only built
            // providers are put.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return o1.getPackageLabel().compareToIgnoreCase(o2.getPackageLabel());
            }
        }
    }
}
