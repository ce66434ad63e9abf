package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A read of one node of the JSON tree (see FirebaseDatabase), its children ordered by the child
 * that orderByChild names. A listener gets the snapshot once on the main thread, or onCancelled
 * when the tree can't be read.
 */
public class Query {
    final String[] mPath;
    final String mOrderBy;
    private final Set<ValueEventListener> mListeners = new HashSet<>();

    Query(String[] path, String orderBy) {
        mPath = path;
        mOrderBy = orderBy;
    }

    public Query orderByChild(String child) {
        return new Query(mPath, child);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mListeners.add(listener);
        new Thread(() -> {
            Object node;
            try {
                node = FirebaseDatabase.readTree();
                for (String key : mPath) {
                    node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                }
            } catch (Exception e) {
                post(listener, () -> listener.onCancelled(new DatabaseError(e.getMessage())));
                return;
            }
            DataSnapshot snapshot = new DataSnapshot(node, mOrderBy);
            post(listener, () -> listener.onDataChange(snapshot));
        }).start();
        return listener;
    }

    private void post(ValueEventListener listener, Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListeners.contains(listener)) {
                delivery.run();
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        mListeners.remove(listener);
    }
}
