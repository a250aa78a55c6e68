/*
 * Extends IChangeLog with one operation that logs details for a whole table, given its name, an
 * instance key, a database operation, an event description and a DatabaseConnection.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IChangeLog;

public interface IChangeLogExt extends IChangeLog
{
    public final static String VERSION = ModuleVersion.register("$Id: IChangeLogExt.java 12375 2011-07-20 18:12:55Z pat.quinn@corp.example $");

    /**
     * The final on each parameter is not part of the method signature, so it places no constraint
     * on implementers.
     */
    public void logEntireTableDetails( final String actOnTableName, final String instanceKey, final String dBOperation, final String eventDescription, final DatabaseConnection pConnection );

}
