/*
 * Extends DatabaseTable with two schema-name lookups that each take a trailing-dot flag;
 * getSchemaName is deprecated and declares no checked exception, while getSchemaNameForTable may
 * throw DatabaseException.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

public interface EngineDatabaseTable extends DatabaseTable
{
    /**
     * Set once, from the value ModuleVersion.register returns, when the interface is initialised.
     */
    public final static String VERSION = ModuleVersion.register("$Id: EngineDatabaseTable.java 84626 2014-03-20 12:52:53Z SamTaylor $");

    /**
     * @param hasTrailingDot
     * @deprecated
     */
    @Deprecated
    String getSchemaName( boolean hasTrailingDot ); 
    
    /**
     * @param hasTrailingDot
     * @throws DatabaseException
     */
    String getSchemaNameForTable( boolean hasTrailingDot ) throws DatabaseException;

}
