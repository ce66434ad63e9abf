package com.google.firebase.database;

/**
 * A path in the JSON tree (see FirebaseDatabase).
 */
public class DatabaseReference extends Query {

    DatabaseReference(String[] path) {
        super(path, null);
    }

    public DatabaseReference child(String name) {
        String[] path = java.util.Arrays.copyOf(mPath, mPath.length + 1);
        path[mPath.length] = name;
        return new DatabaseReference(path);
    }
}
