package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Per-thread database connection cache.
 */
public interface ThreadConnectionStore
{
    /** Revision info. */
    public static final String VERSION = ModuleVersion.register("$Id: ThreadConnectionStore.java 207257 2016-08-07 14:53:34Z LeeExample $");

    /**
     * Get a JDBC database conection.
     * @param aPurpose
     *            what the connection is required for.
     * @exception DatabaseException
     *                connection acquisition failed.
     */
    public DatabaseConnection getConnection(String aPurpose) throws DatabaseException;

    /**
     * Returns the connection to the cache.
     */
    public void returnConnection(DatabaseConnection aConnection, String aPurpose);

    /**
     * Indicates whether we are in a transaction
     * @return true if this thread is currently in a transaction, false otherwise
     */
    public boolean isInTransaction();

    /**
     * Asserts whether the thread has not got a db transaction associated with it for the given purpose.
     * @param aPurpose something like "Committing a transaction"
     * @throws DatabaseException
     */
    public void assertNotInTransaction(String aPurpose) throws DatabaseException;
}
