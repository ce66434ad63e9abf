/*
 * Answers contact queries in tests with fixed data: only the URI ADA yields a row, and every write
 * call changes nothing.
 */
package com.syvonor.ivy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** A contacts provider for the tests: contact 7 is "Ada Lovelace", with no photo. */
public class FakeContacts extends ContentProvider {
    /**
     * The contacts content URI with id 7 appended; query compares whole URIs with equals, so any
     * other id or path gives an empty cursor.
     */
    public static final Uri ADA = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A null projection gives a single display-name column. For ADA only the display-name
        // column is filled, wherever it sits in the projection, and every other column, photo
        // columns included, is null.
        MatrixCursor cursor = new MatrixCursor(projection == null
                ? new String[]{ContactsContract.Contacts.DISPLAY_NAME} : projection);
        if (uri.equals(ADA)) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                if (ContactsContract.Contacts.DISPLAY_NAME.equals(cursor.getColumnName(i))) row[i] = "Ada Lovelace";
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts return null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
