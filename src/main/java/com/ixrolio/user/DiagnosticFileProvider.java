/*
 * Serves diagnostic snapshot files as a read-only content provider. uriForFile builds a content
 * URI that holds only the file's name. resolve maps a URI's last path segment back to a file in
 * the legacy snapshot directory, and query and openFile both go through it. Names that fail its
 * checks raise SecurityException before any file is touched.
 */
package com.ixrolio.user;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider for local diagnostic snapshot files. */
public final class DiagnosticFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // A URI with no last segment becomes "null" through String.valueOf, so every name not
        // ending in ".txt" is reported as JSON.
        final String name = uri == null ? "" : String.valueOf(uri.getLastPathSegment());
        return name.endsWith(".txt") ? "text/plain" : "application/json";
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        final File file = resolve(uri);
        // With no projection requested, the single row returns the display name and size, the two
        // columns clients use for a shareable file.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        final Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // resolve does not check that the file exists, and File.length reports 0 for a missing
            // file, so query still returns one row for it.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            else row[i] = null;
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and "wt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        final File file = resolve(uri);
        if (!file.isFile()) throw new FileNotFoundException(file.getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }
    /**
     * delete and update change nothing and report zero rows, while insert throws.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    /**
     * Only the name is appended, so resolve can later look it up in the snapshot directory. Files
     * elsewhere yield URIs that resolve to a different path.
     */
    static Uri uriForFile(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".diagnostics")
            .appendPath(file.getName())
            .build();
    }

    private File resolve(Uri uri) {
        if (getContext() == null) throw new IllegalStateException("no context");
        final String name = uri == null ? "" : uri.getLastPathSegment();
        // The name must use only letters, digits, dot, underscore or dash, and it must end in
        // .json or .txt, so separators cannot appear.
        if (name == null || !name.matches("[A-Za-z0-9._-]+\\.(json|txt)")) {
            throw new SecurityException("invalid name");
        }
        final File dir = DiagnosticSnapshotManager.legacySnapshotDirectory(getContext());
        try {
            // Canonicalising and requiring the root plus a separator as prefix keeps the result
            // inside the directory. The separator stops a sibling such as "snapshots2" from
            // passing a bare prefix check.
            final File file = new File(dir, name).getCanonicalFile();
            final String root = dir.getCanonicalPath() + File.separator;
            if (!file.getPath().startsWith(root)) throw new SecurityException("outside root");
            return file;
        } catch (IOException error) {
            // An unresolvable path is reported as the same SecurityException type as the other
            // rejections.
            throw new SecurityException("invalid path", error);
        }
    }
}
