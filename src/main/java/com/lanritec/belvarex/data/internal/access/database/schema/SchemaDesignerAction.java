package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This is an interface for Schema Action
 */
public interface SchemaDesignerAction
{
    /**
     * Registers this interface's version string with ModuleVersion when the interface is loaded.
     */
    String VERSION = ModuleVersion.register("$Id$");

    /**
     * Method to provide Explain Plan
     * @param aDatabase
     * @param aSql
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    String getExplainPlan(PegaDatabase aDatabase, String aSql, String connectionName, ClipboardPage apage) throws DatabaseException;
}
