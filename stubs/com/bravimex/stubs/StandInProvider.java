/*
 * Stand-in, for Robolectric runs only: the content providers of other apps that the easy-mode
 * home screen reads (contacts, calendar, weather and steps). Each authority gets its own in-memory
 * SQLite database; a URI's first path segment names the table, a numeric last segment selects
 * that _id, and a table gains the columns of the values inserted into it, typed as
 * those values are. Observers are notified
 * of every change.
 */
package com.bravimex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.bravimex.easymode.util.WeatherUtils;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StandInProvider extends ContentProvider {
    public static final String STEPS_AUTHORITY = "com.bravimex.walkfit.steps.provider";

    private SQLiteDatabase db;

    /** Registers a stand-in for each of the four authorities the app reads. */
    public static void registerAll() {
        for (String authority : new String[]{ContactsContract.AUTHORITY,
                CalendarContract.AUTHORITY, WeatherUtils.WeatherNewUri.AUTHORITY, STEPS_AUTHORITY}) {
            Robolectric.setupContentProvider(StandInProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return "`" + uri.getPathSegments().get(0) + "`";
    }

    private static String select(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        if (segments.size() < 2 || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private boolean exists(Uri uri) {
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?",
                new String[]{uri.getPathSegments().get(0)}) > 0;
    }

    private void addColumns(Uri uri, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> known = new HashSet<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table(uri) + ")", null)) {
            while (info.moveToNext()) {
                known.add(info.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        for (String column : values.keySet()) {
            if (known.add(column.toLowerCase(Locale.ROOT))) {
                Object value = values.get(column);
                String type = value instanceof Number || value instanceof Boolean ? "INTEGER" : "TEXT";
                db.execSQL("ALTER TABLE " + table(uri) + " ADD COLUMN `" + column + "` " + type);
            }
        }
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!exists(uri)) {
            // This stub returns a null cursor for a table that nothing has yet been inserted into.
            // The real contacts and calendar providers instead return a cursor for the URIs they
            // define.
            return null;
        }
        Cursor cursor = db.query(table(uri), projection, select(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any column name is accepted here and added on first use. The real contacts and calendar
        // providers reject columns outside their contracts.
        addColumns(uri, values);
        long id = db.insert(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!exists(uri)) {
            return 0;
        }
        addColumns(uri, values);
        int count = db.update(table(uri), values, select(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!exists(uri)) {
            return 0;
        }
        int count = db.delete(table(uri), select(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // getType always returns null in this stub, unlike the contacts and calendar providers,
        // which return a MIME type for the URIs they know.
        return null;
    }
}
