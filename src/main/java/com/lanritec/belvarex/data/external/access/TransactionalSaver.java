package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * Implementation of this interface provides methods to ensure data is saved to database in a safe way.
 * 
 * @see ThreadConnectionStore
 */
public interface TransactionalSaver
{
    /** Revision info. */
    public static final String VERSION = ModuleVersion.register("$Id: TransactionalSaver.java 148019 2015-08-11 05:57:24Z KimTester $");

    /**
     * Save all entries to databse or none at all.
     * <p>
     * Implementation should abort operation at first failure (first row not saved). Abort operation should include
     * whatever is required to bring database to the state before this method was called.
     * 
     * @param rows
     *            the rows to save
     * @param aiSaveOptions
     *            the save options
     * @return true when operation is successful, false otherwise.
     * @throws ConfigurationException
     * @throws DatabaseException
     */
    public boolean saveAllOrNone(Iterator<StringMap> rows, PegaDatabase.PegaSaveOption... aiSaveOptions) throws ConfigurationException, DatabaseException;

    /**
     * Replaces all occurrences of aReplace with aReplaceWith string.
     * 
     * @param rows
     * @param aReplace
     * @param aReplaceWith
     * @return true when operation is successful, false otherwise.
     * @throws DatabaseException
     */
    public boolean replaceAll(Iterator<StringMap> rows, String aReplace, String aReplaceWith) throws DatabaseException;
}
