/*
 * Reads lists of RSS items or help items from the Firebase Realtime Database and hands each list
 * to a caller-supplied DataListener. Each getter attaches a value listener to a path under the
 * shared root reference. It turns the snapshot's children into model objects and removes the
 * listener after the first delivery, so each call reports once. On cancellation the listener
 * receives null instead of a list.
 */
package com.syvonor.ivy.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.syvonor.ivy.fragments.help.HelpItem;
import com.syvonor.ivy.rss.RssItem;

import java.util.ArrayList;
import java.util.List;

public class FirebaseHelper {

    private static final String CHILD_RSS_FEEDS = "rss_feeds";
    private static final String CHILD_HELP = "help";
    private static final String CHILD_TITLE = "title";

    /**
     * Resolved once when the class loads and shared by both getters; every query is built as a
     * child path of this root.
     */
    private static final DatabaseReference sRootRef = FirebaseDatabase.getInstance().getReference();

    /**
     * Callback for results: gets the populated list on success, and null when the database cancels
     * the read.
     */
    public interface DataListener<T> {
        void onDataChange(T data);
    }

    public static void getRssItems(@NonNull String feedId, @NonNull DataListener<List<RssItem>> listener) {
        // Items for one feed live under rss_feeds/<feedId> and are sorted by their title child, so
        // the loop below meets them in title order.
        final Query query = sRootRef.child(CHILD_RSS_FEEDS).child(feedId).orderByChild(CHILD_TITLE);
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<RssItem> rssItems = new ArrayList<>();
                // Each child snapshot is mapped onto RssItem by the database's bean mapping, one
                // list entry per child in snapshot order.
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    rssItems.add(dataSnapshot.getValue(RssItem.class));
                }
                listener.onDataChange(rssItems);
                // Detaching here makes this a one-shot read, so later edits on the server do not
                // call the listener again.
                query.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The caller must handle null, which marks a failed or denied read rather than an
                // empty feed.
                listener.onDataChange(null);
            }
        });
    }

    public static void getHelpItems(@NonNull DataListener<List<HelpItem>> listener) {
        // Help entries sit directly under the help node with no ordering applied.
        final DatabaseReference helpRef = sRootRef.child(CHILD_HELP);
        helpRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<HelpItem> helpItems = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    helpItems.add(dataSnapshot.getValue(HelpItem.class));
                }
                listener.onDataChange(helpItems);
                helpRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onDataChange(null);
            }
        });
    }
}
