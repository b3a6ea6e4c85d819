package com.melretec.ligaindonesia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and shared by query and both open methods.
     */
    private AssetManager mAssetManager;

    @Override
    public boolean onCreate() {
        mAssetManager = getContext().getAssets();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG whatever the asset holds, and query reports the same type.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Dropping the leading slash turns "/images/logo.jpg" into the asset-relative
        // "images/logo.jpg".
        String path = uri.getPath().substring(1);

        long length = 0;
        try {
            if (path != null) {
                // The descriptor is opened only to read its length and is then closed. An asset
                // that openFd cannot open leaves length at 0.
                final AssetFileDescriptor afd = mAssetManager.openFd(path);
                if (afd != null) {
                    length = afd.getLength();
                    afd.close();
                }
            }
        } catch (final IOException ioe) {
            // leave length 0 to indicate unknown size
        }

        // The size column is left out when the length is unknown
        final String[] cols = length == 0 ?
                new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DATA}
                :
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(cols);
        // Row values must follow the order of cols. Display name and data both hold the last path
        // segment, e.g. "logo.jpg". A truly empty asset also has length 0, so it is listed without
        // a size too.
        if (length == 0) {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            // The caller owns the returned descriptor and must close it. An IOException becomes
            // FileNotFoundException, the only checked exception this method declares.
            return mAssetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            return mAssetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Returns no descriptor; assets are reached only through the two asset-file methods above.
        return null;
    }

    private static String buildUnableToOpenMessage(Uri uri) {
        // Formats the localized unable_to_open_file string with the URI filled in.
        return AndromoApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
    }

}
