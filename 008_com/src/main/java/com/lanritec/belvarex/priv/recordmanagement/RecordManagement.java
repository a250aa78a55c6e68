package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * <p>
 * The RecordManagement is used to manage records from the time they are opened until the time they are saved, checked in and
 * checked out etc.
 * </p>
 *
 */
public interface RecordManagement {
    /**
     * Class version
     */
    static final String VERSION = ModuleVersion
            .register("$Id: RecordManagement.java 174094 2016-02-03 18:53:23Z devuser $");

    /**
     * Opens a specified record.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     */
    public void open(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData);

    /**
     * Saves a specified record.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     */
    public boolean save(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData);

    /**
     * Saves a specified record under a new name and/or class.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     *
     * @throws DatabaseException
     *             if it has a problem accessing the database
     */
    public boolean saveAs(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException;

    /**
     * Checks in the specified record.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     *
     * @throws DatabaseException
     *             if it has a problem accessing the database
     */
    public boolean checkIn(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException;

    /**
     * Checks out the specified record.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     *
     * @throws DatabaseException
     *             if it has a problem accessing the database
     */
    public boolean checkOut(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException;

    /**
     * Deletes or withdraws a record.
     *
     * @param aTools
     *            the PegaSystem interface
     * @param aParams
     *            the primary page of the record
     * @param aData
     *            the step parameters
     */
    public boolean delete(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData);

}
