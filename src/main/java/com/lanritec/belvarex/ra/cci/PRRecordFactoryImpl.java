package com.lanritec.belvarex.ra.cci;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;

/**
 * This class provides the implementation of the cci RecordFactory interface.
 */
public class PRRecordFactoryImpl implements RecordFactory {

    private static final String VERSION = "$Id: PRRecordFactoryImpl.java 0 2024-03-15 20:42:05Z - $";

    public PRRecordFactoryImpl() {
    }

    /**
     * This creates an instance of the IndexedRecord class that will be populated and sent to the adapter. It sets the
     * values for the name.
     */
    public IndexedRecord createIndexedRecord (String aName) {

        PRIndexedRecordImpl ir = new PRIndexedRecordImpl();
        ir.setRecordName(aName);
        return ir;

    }

    /**
     * This creates an instance of the MappedRecord class that will be populated and sent to the adapter. It sets the
     * values for the name.
     */
    public MappedRecord createMappedRecord (String aName) {

        PRMappedRecordImpl ir = new PRMappedRecordImpl();
        ir.setRecordName(aName);
        return ir;

    }

    /**
     * Custom records are not supported; this always returns null, so callers must check the
     * result.
     */
    public Record createCustomRecord (String aName) {

        return null;

    }

}
