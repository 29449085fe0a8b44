/*
 * Exposes files from the app cache's shared folder to other apps, for reading only. query,
 * openFile and openAssetFile all pass the URI through resolveShareFile, which checks the file name
 * pattern and the real location before any file is touched. getType picks the MIME type from the
 * extension alone. insert, delete and update change nothing.
 */
package ru.dorsaza.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider that serves only dorsaza_share_*.jpg or *.mp4 files lying directly in the
 * cache's shared folder.
 */
public class ShareImageProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A missing or rejected file yields an empty cursor with the same columns instead of an
        // exception, so callers see zero rows.
        try {
            final File file = resolveShareFile(uri);
            // With no projection, only the display name and size columns are returned.
            String[] columns = (projection == null)
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            final MatrixCursor cursor = new MatrixCursor(columns, 1);
            final MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add(file.getName());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    // Columns other than name and size are kept in place but filled with null, so
                    // the row matches the requested projection.
                    row.add(null);
                }
            }
            return cursor;
        } catch (FileNotFoundException error) {
            return new MatrixCursor(projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection, 0);
        }
    }

    @Override
    public final String getType(Uri uri) {
        // The name is not validated here; a null segment or any name not ending in .mp4 is
        // reported as image/jpeg.
        String path = uri.getLastPathSegment();
        return path != null && path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or "rwt" fail as if the file did not
        // exist.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only provider");
        }
        return ParcelFileDescriptor.open(resolveShareFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only provider");
        }
        final File file = resolveShareFile(uri);
        // Offset 0 and the file's full length make the descriptor cover the whole file.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0,
                file.length()
        );
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns the canonical file for a URI or throws FileNotFoundException. The name must start
     * with dorsaza_share_, end in .jpg or .mp4, and contain only letters, digits, underscore, dot
     * or hyphen. For example dorsaza_share_42.jpg passes, while a decoded slash or a space fails
     * the pattern.
     */
    public final File resolveShareFile(Uri uri) throws FileNotFoundException {
        if (getContext() == null) {
            throw new FileNotFoundException("No context");
        }
        final String fileName = uri.getLastPathSegment();
        final boolean allowedExtension = fileName != null
                && (fileName.endsWith(".jpg") || fileName.endsWith(".mp4"));
        if (fileName == null
                || !fileName.startsWith("dorsaza_share_")
                || !allowedExtension
                || !fileName.matches("[A-Za-z0-9_.-]+")) {
            throw new FileNotFoundException("Invalid share file");
        }
        try {
            // Only files directly inside the shared cache directory may be served
            final File directory = new File(getContext().getCacheDir(), "shared").getCanonicalFile();
            final File file = new File(directory, fileName).getCanonicalFile();
            // Comparing canonical paths rejects names that resolve outside the folder, including
            // symbolic links; isFile rejects directories and files that do not exist.
            if (!directory.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException("Share file missing");
            }
            return file;
        } catch (IOException error) {
            // An I/O error while resolving paths is rethrown as FileNotFoundException, which is
            // the only checked type these provider methods may throw; the original error is kept
            // as the cause.
            FileNotFoundException exception = new FileNotFoundException("Cannot resolve share file");
            exception.initCause(error);
            throw exception;
        }
    }
}
