/*
 * Database exception for failures of column population, built from a description alone or from a
 * description and a cause.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when a column population job (filling newly exposed columns of a class's table) cannot
 * be scheduled, logged or run.
 */
public class ColumnPopulationException extends DatabaseException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor with a plain description.
     */
    public ColumnPopulationException(String aDescr)
    {
        super(aDescr);
    }

    /**
     * Constructor with a description and the exception that caused the failure.
     */
    public ColumnPopulationException(String aDescr, Throwable aCause)
    {
        // The superclass takes the cause first and the description second, the reverse of this
        // constructor's parameter order.
        super(aCause, aDescr);
    }
}
