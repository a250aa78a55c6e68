package com.lanritec.belvarex.ra.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * class to receive records returned from PRPC
 * This HashMap extension of a MappedRecord is used to deliver multiple
 * records from a function call to PRPC.
 */
public class PRMappedRecordImpl extends HashMap implements MappedRecord {

    private static final String VERSION = "$Id: PRMappedRecordImpl.java 0 2024-03-15 20:42:05Z - $";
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
