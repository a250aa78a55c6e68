/*
 * Passes each data operation of an upgrade straight to the engine database given at construction.
 * Because it implements DataContextSaver, callers can write through either this class or
 * RestorableDataContextSaver. That subclass extends this one and adds history saving before each
 * write. For both, commit and rollback end the database's transaction.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * The context of a full upgrade: each operation goes straight to the engine database; nothing is
 * kept to restore the instances it changes.
 */
public class NonRestorableDataContextSaver implements DataContextSaver
{
    private static final String VERSION = ModuleVersion.register("$Id: NonRestorableDataContextSaver.java $");

    private final EngineDatabase mDatabase;

    public NonRestorableDataContextSaver(EngineDatabase aDatabase)
    {
        mDatabase = aDatabase;
    }

    /**
     * A query locks nothing and its result pages take their class from the query, so the two
     * flags do not apply to it.
     */
    @Override
    public void executeRDB(String sql, ClipboardPage page, boolean bLock, boolean bWithClass) throws DatabaseException
    {
        mDatabase.executeRDB(sql, page);
    }

    /**
     * bWithClass validates the page against its class before it is written.
     */
    @Override
    public void saveDeferred(ClipboardPage clipboardPage, boolean bLock, boolean bWithClass) throws DatabaseException
    {
        // The flags reach the database call in the order class flag, then lock flag, the reverse
        // of this method's parameters.
        mDatabase.saveDeferred(clipboardPage, bWithClass, bLock);
    }

    /**
     * The stored instance is not needed here: nothing is kept to restore it.
     */
    @Override
    public void save(ClipboardPage clipboardPage, ClipboardPage oldInstance, boolean bLock, boolean bWithClass)
            throws DatabaseException
    {
        // As in saveDeferred, the class flag is passed before the lock flag; oldInstance goes no
        // further.
        mDatabase.save(clipboardPage, bWithClass, bLock);
    }

    @Override
    public void rollback() throws DatabaseException
    {
        mDatabase.rollback();
    }

    @Override
    public EngineDatabase getDataBase()
    {
        return mDatabase;
    }

    @Override
    public void commit() throws DatabaseException
    {
        mDatabase.commit();
    }

    @Override
    public ClipboardPage open(String pageName, boolean bLock) throws DatabaseException
    {
        // Opens by page name with the caller's lock flag; no history is read or written here, as
        // for every read in this class.
        return mDatabase.open(pageName, bLock);
    }
}
