package com.lanritec.belvarex.ra.cci;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * class to receive records returned from PRPC
 * This ArrayList extension of an IndexedRecord is used to deliver multiple
 * records from a function call to PRPC.
 */
public class PRIndexedRecordImpl extends ArrayList implements IndexedRecord {

    private static final String VERSION = "$Id: PRIndexedRecordImpl.java 0 2024-03-15 20:42:05Z - $";
    private static final long serialVersionUID = 1L;

    String mShortDescr = "";
    String mName = "";

    public String getRecordShortDescription() {
        return mShortDescr;
    }

    public String getRecordName() {
        return mName;
    }

    public void setRecordShortDescription (String aDescr) {
        mShortDescr = aDescr;
    }

    public void setRecordName (String aName) {
        mName = aName;
    }

}
