package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 *
 * The API for the record operations of one record type
 *
 */
public interface RecordAPI {

    /**
     * Class version
     */
    static final String VERSION = ModuleVersion
            .register("$Id: RecordAPI.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Gettter for the object class
     *
     * @return The obejct class this record will service
     */
    public String getObjClass();

    /**
     * Save step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aStepPage
     *            The step page on which the parameter reside.
     * @param aParams
     *            The runtime step parameters
     */
    public boolean save(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams);

    /**
     * Save as step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aStepPage
     *            The step page on which the parameter reside.
     * @param aParams
     *            The runtime step parameters
     *
     * @throws DatabaseException
     *             if the database access fails
     */
    public boolean saveAs(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) throws DatabaseException;

    /**
     * Checkin step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aStepPage
     *            The step page on which the parameter reside.
     * @param aParams
     *            The runtime step parameters
     */
    public boolean checkin(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams);

    /**
     * Checkout step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aStepPage
     *            The step page on which the parameter reside.
     * @param aParams
     *            The runtime step parameters
     */
    public boolean checkout(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams);

    /**
     * Delete step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aStepPage
     *            The step page on which the parameter reside.
     * @param aParams
     *            The runtime step parameters
     */
    public boolean delete(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams);

    /**
     * Open step, used for all instances of this class.
     *
     * @param aTools
     *            The interface to the PegaSystem
     * @param aPrimaryPage
     *            The primary page
     * @param aParams
     *            The runtime step parameters for the open (e.g. objClass and insName)
     */
    public void open(PegaAPI aTools, ClipboardPage aPrimaryPage, ParameterPage aParams);

}
