/*
 * Turns a URI into a filesystem path. file: URIs give their own path, and other plain URIs are
 * queried for the MediaStore DATA column. getPathApi19 first checks for a documents URI and
 * decodes its document id according to the provider authority; the other two entry points share
 * the plain handling. Lookups that find no row, and unknown authorities, return null.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a file:, content: or documents URI.
 */
public class UriPathResolver {

    public static String getPathBelowApi11(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        return dataColumn(context, uri, null, null);
    }

    public static String getPathApi11To18(Context context, Uri uri) {
        return getPathBelowApi11(context, uri);
    }

    /**
     * Also reads documents URIs of the external storage, downloads and media providers.
     */
    public static String getPathApi19(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri))
            return getPathBelowApi11(context, uri);
        String id = DocumentsContract.getDocumentId(uri);
        // Document ids split at colons into a volume or type part and the rest, e.g.
        // primary:Music/a.mp3 becomes primary and Music/a.mp3.
        String[] split = id.split(":");
        switch (uri.getAuthority()) {
            case "com.android.externalstorage.documents":
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                // A non-primary volume id is used as a directory under /storage.
                return "/storage/" + split[0] + "/" + split[1];
            case "com.android.providers.downloads.documents":
                // Download ids starting with raw: carry the path itself after that prefix; other
                // ids are parsed as numeric row ids.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                return dataColumn(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
            case "com.android.providers.media.documents":
                Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0]))
                    table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // split[0] chooses the table, with images as the default, and split[1] is the row
                // id, matched through a bound argument.
                return dataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
