/*
 * Stand-in for the Google Services Framework's gservices content provider, a part of the device,
 * at content://com.google.android.gsf.gservices. It answers a query for keys with rows of
 * (key, value); its android_id is a decimal number made once for this device. The host side (the
 * tests and the start) registers it; the app's manifest does not declare it.
 */
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.security.SecureRandom;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";
    private String androidId;

    @Override
    public boolean onCreate() {
        // This is new on each onCreate, unlike a device's, which persists.
        androidId = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (final String key : selectionArgs) {
            if ("android_id".equals(key)) {
                cursor.addRow(new Object[]{key, androidId});
            }
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }
}
