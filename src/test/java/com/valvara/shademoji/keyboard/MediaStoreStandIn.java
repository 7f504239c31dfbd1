/*
 * Keeps image rows in memory for tests of the keyboard. Insert gives each row the next id, query
 * finds ids by the path in the first selection argument, delete removes a row by the id at the end
 * of the uri, and openFile maps that id to a file in the cache directory. Tests add rows through
 * scanned, check them with hasRowFor, and set full to make openFile fail.
 */
package com.valvara.shademoji.keyboard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's MediaStore provider: image rows kept in memory, each with a file
 * for its bytes. Its query answers only "_data = ?", the one selection the keyboard makes.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Each row holds the DATA path and the _ID set by insert, in insertion order.
     */
    final List<ContentValues> rows = new ArrayList<ContentValues>();
    /**
     * Ids start at 1 and are not reused after a delete, so a later row never gets a deleted row's
     * id.
     */
    private long nextId = 1;
    /** Set, the store has no room: no file can be opened for a row's bytes. */
    boolean full;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds the row the media scanner would make for a file on the device. */
    void scanned(String path) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, path);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    boolean hasRowFor(String path) {
        for (ContentValues row : rows) {
            if (path.equals(row.getAsString(MediaStore.Images.Media.DATA))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The copy takes the _ID, so the caller's values object stays as it was passed.
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Images.Media._ID, nextId++);
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong(MediaStore.Images.Media._ID));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (full) {
            throw new FileNotFoundException("no room");
        }
        // The id picks the file, so a uri ending in 3 opens media3 in the cache directory.
        File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are not used; with no matching path the cursor is
        // empty.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
        for (ContentValues row : rows) {
            if (selectionArgs[0].equals(row.getAsString(MediaStore.Images.Media.DATA))) {
                cursor.addRow(new Object[]{row.getAsLong(MediaStore.Images.Media._ID)});
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.Images.Media._ID) == id) {
                // Returning right after the removal ends the loop before the iterator steps again
                // over the changed list.
                rows.remove(row);
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
