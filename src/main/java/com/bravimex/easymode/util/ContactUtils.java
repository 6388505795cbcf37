/*
 * Every public method goes through query, which returns null for a null context, and through read,
 * which maps the PROJECTION columns onto a ContactInfo. So callers get 0, an empty list or null
 * instead of an exception.
 */
package com.bravimex.easymode.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.bravimex.easymode.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device contacts (id, name and photo) from the contacts provider. The callers run it
 * on worker threads with the fragment's activity, which is null once the fragment has left.
 */
public class ContactUtils {
    private static final String[] PROJECTION = {Contacts._ID, Contacts.DISPLAY_NAME,
            Contacts.PHOTO_URI};

    /**
     * Rows come back sorted by display name. A single-contact URI goes through the same
     * projection.
     */
    private static Cursor query(Context context, Uri uri) {
        return context == null ? null : context.getContentResolver().query(uri, PROJECTION, null,
                null, Contacts.DISPLAY_NAME);
    }

    /**
     * Column indices follow PROJECTION. id and position stay 0, because they belong to the stored
     * row and not to the device contact.
     */
    private static ContactInfo read(Cursor cursor) {
        ContactInfo contact = new ContactInfo();
        contact.contactId = cursor.getLong(0);
        contact.name = cursor.getString(1);
        contact.photoUri = cursor.getString(2);
        return contact;
    }

    public static int getContactCount(Context context) {
        // try-with-resources skips close for a null cursor, so the null-context case needs no
        // extra check.
        try (Cursor cursor = query(context, Contacts.CONTENT_URI)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    public static List<ContactInfo> getAllContacts(Context context) {
        List<ContactInfo> contacts = new ArrayList<>();
        try (Cursor cursor = query(context, Contacts.CONTENT_URI)) {
            while (cursor != null && cursor.moveToNext()) {
                contacts.add(read(cursor));
            }
        }
        return contacts;
    }

    public static ContactInfo getContactById(Context context, long contactId) {
        // The URI is CONTENT_URI with the id appended, so the query yields at most that one
        // contact.
        return getContactByUri(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
    }

    /**
     * The contact a contacts URI points at, or null when there is none.
     */
    public static ContactInfo getContactByUri(Context context, Uri contactUri) {
        try (Cursor cursor = query(context, contactUri)) {
            // Only the first row is read.
            return cursor != null && cursor.moveToFirst() ? read(cursor) : null;
        }
    }
}
