/*
 * Runs the dialogs that add RSS feeds to the settings. selectCategoryDialog offers fixed
 * categories. A preset category leads to selectFeedsDialog, which fetches that category's feed
 * list through FirebaseHelper and lets the user tick several, while the custom choice leads to
 * customDialog, which checks a typed URL by reading it with RssReader. Both paths save through
 * Settings.addRssFeed and then notify the optional RssDialogCallbacks.
 */
package com.syvonor.ivy.rss;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.crazyhitty.chdev.ks.rssmanager.Channel;
import com.crazyhitty.chdev.ks.rssmanager.RSS;
import com.crazyhitty.chdev.ks.rssmanager.RssReader;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.firebase.FirebaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for loading and displaying rss feed items
 */
public class RssDialogHelper {
    /**
     * Row indexes in R.array.rss_categories; their order has to match the entries of that array.
     */
    private static final int NEWS = 0;
    private static final int TECH = 1;
    private static final int SPORTS = 2;
    private static final int ENTERTAINMENT = 3;
    private static final int CUSTOM = 4;

    /**
     * Lets the caller know that a feed was saved.
     */
    public interface RssDialogCallbacks {
        /**
         * Called when an item has been added
         */
        void onItemAdded();
    }

    /**
     * Called when the user presses the add rss feed item
     *
     * @param frag the fragment the dialogs are shown for
     */
    public static void selectCategoryDialog(final Fragment frag, final RssDialogCallbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(frag.getActivity());
        builder.setTitle(R.string.select_category);
        builder.setPositiveButton(R.string.cancel, null);
        // which is the index of the tapped row; CUSTOM opens the URL dialog and each other
        // constant maps to the category string used for the lookup.
        builder.setItems(R.array.rss_categories, (dialog, which) -> {
            switch (which) {
                case CUSTOM:
                    customDialog(frag.getActivity(), callbacks);
                    break;
                case ENTERTAINMENT:
                    selectFeedsDialog(frag, callbacks, "entertainment");
                    break;
                case SPORTS:
                    selectFeedsDialog(frag, callbacks, "sports");
                    break;
                case TECH:
                    selectFeedsDialog(frag, callbacks, "tech");
                    break;
                case NEWS:
                    selectFeedsDialog(frag, callbacks, "news");
                    break;
            }
        });
        builder.create().show();
    }

    /**
     * Creates a list of rss feed items that can be selected
     */
    public static void selectFeedsDialog(final Fragment frag, final RssDialogCallbacks callbacks,
                                         @NonNull String category) {
        // displays a loading message while the feeds are fetched
        final Snackbar snackbar = Snackbar.make(frag.getView(), R.string.loading_feeds, Snackbar.LENGTH_INDEFINITE);
        // The indefinite snackbar stays until the lookup answers and is dismissed first in every
        // outcome.
        snackbar.show();

        FirebaseHelper.getRssItems(category, items -> {
            snackbar.dismiss();
            // The fragment may have been detached while the lookup ran; in that case nothing is
            // shown.
            if (frag == null || frag.getActivity() == null) {
                return;
            }

            // A missing or empty list shows an error toast instead of an empty dialog.
            if (items == null || items.isEmpty()) {
                Toast.makeText(frag.getActivity(), R.string.error_loading_rss_feeds, Toast.LENGTH_LONG).show();
                return;
            }

            // Collects the ticked feeds; unticking a row removes the matching item again.
            final List<RssItem> selected = new ArrayList<>();

            String[] feeds = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                feeds[i] = items.get(i).getTitle();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(frag.getActivity());
            builder.setTitle(R.string.select_feeds);
            builder.setNegativeButton(R.string.cancel, null);
            // A null checked array starts with no rows ticked; which is a row index into items,
            // because feeds was built from that same list in order.
            builder.setMultiChoiceItems(feeds, null, (dialog, which, isChecked) -> {
                if (isChecked) {
                    selected.add(items.get(which));
                } else {
                    selected.remove(items.get(which));
                }
            });

            // OK saves all ticked feeds in one call, and the callback runs only once Settings
            // reports that it is done; callbacks may be null.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> Settings.addRssFeed(frag.getActivity(),
                    selected, () -> {
                        if (callbacks != null) {
                            callbacks.onItemAdded();
                        }
                    }));
            builder.create().show();
        });
    }

    /**
     * Asks the user for a custom rss feed url and adds it once the feed could be read
     */
    public static void customDialog(final Context context, final RssDialogCallbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = View.inflate(context, R.layout.edit_text, null);
        builder.setView(v);

        // The URL field is the EditText inside the TextInputLayout with id url.
        final EditText input = ((TextInputLayout) v.findViewById(R.id.url)).getEditText();

        builder.setTitle(R.string.add_feed);
        builder.setMessage(R.string.enter_url);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Toast.makeText(context, R.string.verifiying_url, Toast.LENGTH_LONG).show();
            // The URL is read when OK is pressed, and it is saved only if RssReader can read it
            // and returns at least one entry.
            final String url = input.getText().toString();

            new RssReader(new RssReader.RssCallback() {
                @Override
                public void rssFeedsLoaded(List<RSS> rss) {
                    if (rss == null || rss.isEmpty()) {
                        Toast.makeText(context, R.string.error_url_not_valid, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Channel channel = rss.get(0).getChannel();
                    // The first entry's channel title becomes the stored name of the feed.
                    Settings.addRssFeed(context, url, channel.getTitle(), "TODO icons");

                    if (callbacks != null) {
                        callbacks.onItemAdded();
                    }
                }

                @Override
                public void unableToReadRssFeeds(String error) {
                    Toast.makeText(context, R.string.error_url_not_valid, Toast.LENGTH_LONG).show();
                }
            }).loadFeeds(url);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
