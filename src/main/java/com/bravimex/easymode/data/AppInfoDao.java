/*
 * Declares reading, bulk inserting, single and bulk deleting, and clearing of stored app entries.
 */
package com.bravimex.easymode.data;

import com.bravimex.easymode.model.AppEntry;

import java.util.List;

public interface AppInfoDao {
    List<AppEntry> getAll();

    void insertAll(List<AppEntry> appInfos);

    int delete(AppEntry appEntry);

    int deleteAll(List<AppEntry> appEntries);

    void clear();
}
