/*
 * Fetches a single instance page from a given schema through the data model, and turns a database
 * failure into the archive exception that getPage declares.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.deploy.internal.MigrationPageKeeperDataModelImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/** Keeps the pages of a migration: the instances as the migration point's rules schema holds them. */
public class MigrationPageKeeper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final MigrationPageKeeperDataModelImpl mModel;

    public MigrationPageKeeper(MigrationPageKeeperDataModelImpl aModel)
    {
        mModel = aModel;
    }

    public ClipboardPage getPage(String aSchema, String aClassName, String aKey) throws PegaArchiveException
    {
        try
        {
            return mModel.getPage(aSchema, aClassName, aKey);
        }
        catch (DatabaseException e)
        {
            // Passes on the class and method names with the database message, and keeps the cause
            // for the stack trace.
            throw new PegaArchiveException("MigrationPageKeeper", "getPage", e.getMessage(), e);
        }
    }
}
