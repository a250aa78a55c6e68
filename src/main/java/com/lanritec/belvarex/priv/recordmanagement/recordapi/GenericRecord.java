package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Generic Record, used if there is no specific match type
 *
 */
public class GenericRecord extends AbstractRecord implements RecordAPI {

    /**
     * Class Version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: GenericRecord.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * The class is set during the factory lookup
     */
    private final String objClass;

    /**
     * Constructor, only allowed from the factory
     */
    protected GenericRecord(String aObjClass) {
        // objClass is fixed at construction; the factory passes an empty string when the page has
        // no class yet.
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
