package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class to support Data- rules
 *
 */
public class DataRecord extends AbstractData implements RecordAPI {

    /**
     * Class Version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: DataRecord.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * The class is set during the factory lookup
     */
    private final String objClass;

    /**
     * Constructor, only allowed from the factory
     */
    protected DataRecord(String aObjClass) {
        // objClass is fixed at construction, because one instance is cached and shared for every
        // page of that class.
        super();
        objClass = aObjClass;
    }

    /**
     * Getter for the objClass, required for the interface
     *
     * @return objClass requested
     */
    @Override
    public String getObjClass() {
        return objClass;
    }

}
