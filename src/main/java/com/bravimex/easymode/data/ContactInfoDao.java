/*
 * Declares listing, lookup by contact id, single and bulk inserting, and clearing of stored
 * contact entries.
 */
package com.bravimex.easymode.data;

import com.bravimex.easymode.model.ContactInfo;

import java.util.List;

public interface ContactInfoDao {
    List<ContactInfo> getAll();

    ContactInfo findByContactId(long contactId);

    void insertAll(List<ContactInfo> contactInfos);

    void insert(ContactInfo contactInfo);

    void clear();
}
