/*
 * Carries a contact between components as a Parcelable. writeToParcel and the Parcel constructor
 * handle the five fields in one fixed order, and CREATOR rebuilds instances from that order.
 */
package com.bravimex.easymode.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact: a stored ContactInfo row (id, position, contactId) and the device contact's name
 * and photo.
 */
public class ContactInfo implements Parcelable {
    public int id;
    public int position;
    public long contactId;
    public String name;
    public String photoUri;

    public ContactInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later value.
     */
    protected ContactInfo(Parcel in) {
        id = in.readInt();
        position = in.readInt();
        contactId = in.readLong();
        name = in.readString();
        photoUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(position);
        dest.writeLong(contactId);
        dest.writeString(name);
        dest.writeString(photoUri);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are set.
        return 0;
    }

    /**
     * The platform looks up this field by name to rebuild instances from a parcel.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
