package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class to support Rule- classes
 *
 */
public class RuleRecord extends AbstractRule implements RunnableRecordAPI {

    private final String objClass;

    /**
     * Unlike the fixed-class rule types, this one serves whatever Rule- subclass the factory
     * resolved.
     */
    public RuleRecord(String aObjClass) {
        objClass = aObjClass;
    }

    /**
     * Class version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: RuleRecord.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Class for interface support
     *
     * @return The object class for support by this module
     */
    @Override
    public String getObjClass() {
        return objClass;
    }
}
