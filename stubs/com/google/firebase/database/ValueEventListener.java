package com.google.firebase.database;

/**
 * Receives a read of the JSON tree (see FirebaseDatabase).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
