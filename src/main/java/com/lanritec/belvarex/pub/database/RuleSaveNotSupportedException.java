/*
 * Database exception built from a description only: unlike ColumnPopulationException, it has no
 * constructor that takes a cause.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when custom SQL (a native SQL insert, update, delete or merge, or a batch save) targets
 * a class under Rule-: rules may not be saved that way.
 */
public class RuleSaveNotSupportedException extends DatabaseException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor with a plain description.
     */
    public RuleSaveNotSupportedException(String aDescr)
    {
        super(aDescr);
    }
}
