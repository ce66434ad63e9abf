package com.google.firebase.database;

/**
 * Why a read of the JSON tree failed (see FirebaseDatabase).
 */
public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }
}
