package com.bridanix.ble.begble.views.zxing.decode;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the URI of a picked image into a file path.
 */
public class Utils {

    /**
     * Returns the file path of uri: the path itself for file: URIs, the MediaStore DATA column for
     * content: URIs (media documents are looked up by their id) and otherwise the URI's path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String path = null;
            if (DocumentsContract.isDocumentUri(context, uri)
                    && "com.android.providers.media.documents".equals(uri.getAuthority())) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                if (parts.length == 2) {
                    path = queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{parts[1]});
                }
            } else {
                path = queryData(context, uri, null, null);
            }
            if (path != null) {
                return path;
            }
        }
        return uri.getPath();
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            // The provider has no DATA column or refuses the query: fall back to the URI path.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
