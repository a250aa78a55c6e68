package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Record Type for Data- class
 *
 * Used for classes that have Data- as an ancestor.
 *
 */
public abstract class AbstractData extends AbstractRecord {

    /**
     * Class version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: AbstractData.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Protected Constructor to prevent instantiation without the factory
     *
     */
    protected AbstractData() {
        // Constructor is protected so only subclasses and the factory package create Data- record
        // types.
        super();
    }

    /**
     * This method must return the Data- class name. It is over ridden to return the class of the Data- instance
     *
     * @return objClass in the requested
     */
    @Override
    public abstract String getObjClass();

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
        // Opens a Data- record exactly as the base record does; subclasses may override this to
        // add Data- specific steps.
        super.open(aTools, aStepPage, aParams);
    }
}
