/*
 * Exposes JPEG files in the app's files/camera directory by content URI, letting a camera app
 * write captures there and the app read them back.
 */
package de.galrefen.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves camera capture files by name from the app's camera directory. */
public class PhotoProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String file = uri.getLastPathSegment();
        // The name must be 36 lowercase hex digits or hyphens plus ".jpg", in a single path
        // segment, so it cannot contain a separator and always names a file directly inside
        // camera.
        if (file == null || !file.matches("[a-f0-9-]{36}\\.jpg") || uri.getPathSegments().size() != 1) throw new FileNotFoundException("Invalid photo");
        File camera = new File(getContext().getFilesDir(), "camera");
        boolean write = mode.contains("w");
        // Any mode containing "w" opens read-write, creating the file or truncating an existing
        // one; every other mode opens read-only.
        return ParcelFileDescriptor.open(new File(camera, file), write ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE : ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Returns no cursor, so the provider answers only through openFile and getType.
     */
    @Override public Cursor query(Uri uri, String[] projection, String select, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String select, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String select, String[] args) { throw new UnsupportedOperationException(); }
}
