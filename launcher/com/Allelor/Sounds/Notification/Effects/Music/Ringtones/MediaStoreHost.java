/*
 * Keeps inserted rows in a list and serves them back by the id in the uri, which is the row's
 * 1-based position. insert appends that id to the uri; getType, openFile and query find the row by
 * it. update and delete change nothing and report zero rows.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's MediaStore, which Robolectric lacks: keeps the rows inserted into it and opens their
 * files.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Row n is rows.get(n - 1); rows are never removed, so an id keeps pointing at the same row.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private ContentValues row(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        // Ids run from 1 to the number of inserts; 0, negatives and larger ids give null. Example:
        // after two inserts, id 2 is rows.get(1) and id 3 is null.
        return ((id > 0) && (id <= rows.size())) ? rows.get(id - 1) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied, so later changes to the caller's ContentValues leave the stored row as it was.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return (row != null) ? row.getAsString("mime_type") : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opens the file at the row's _data path read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri);
        // The columns come from the row itself, so the projection, selection and sort order play
        // no part.
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.valueSet()) {
            Object value = entry.getValue();
            // Booleans become 1 or 0, the form a database column would hold them in.
            values.add((value instanceof Boolean) ? (((Boolean) value) ? 1 : 0) : value);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
