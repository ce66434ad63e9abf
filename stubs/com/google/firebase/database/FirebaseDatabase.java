package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Replacement for the Firebase Realtime Database (a server that can't be had here): the database
 * is a JSON tree read from the data file firebase-database.json (stubs/), or from the file that
 * the system property firebase.database names.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    /** The whole tree, read anew for each read. */
    static JSONObject readTree() throws IOException, JSONException {
        String file = System.getProperty("firebase.database");
        try (InputStream in = file != null ? new java.io.FileInputStream(file)
                : FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
            if (in == null) {
                throw new IOException("no database file");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return (JSONObject) new JSONTokener(out.toString(StandardCharsets.UTF_8.name())).nextValue();
        }
    }
}
