/*
 * Collects IDs of new and deleted records in two lists, keeping duplicates and insertion order.
 */
package com.sec.android.sCloudBaseBackupProvider;

import java.util.ArrayList;
import java.util.List;

public class SourceRecordList {

    private List<Long> mNewRecordList = new ArrayList<Long>();
    private List<Long> mDeletedRecordList = new ArrayList<Long>();

    /**
     * Returns the live list, so callers' changes show up here.
     */
    public List<Long> getDeleteList() {
        return mDeletedRecordList;
    }

    public List<Long> getNewList() {
        return mNewRecordList;
    }

    public void addDeleteRecord(long record_id) {
        mDeletedRecordList.add(record_id);
    }

    public void addNewRecord(long record_id) {
        mNewRecordList.add(record_id);
    }
}
