/*
 * Keeps one shared instance that passes each record operation to the RecordAPI that RecordFactory
 * picks from the class of the primary page. Every operation follows the same path: read the class
 * and instance name, create a primary page if none was given, ask the factory for the RecordAPI,
 * then call the matching method on it and return its result. open takes the class and name from
 * the step parameters, while the other operations read pxObjClass and pxInsName from the page
 * itself.
 */
package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.recordapi.RecordAPI;
import com.lanritec.belvarex.priv.recordmanagement.recordapi.RecordFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * <p>
 * The RecordManagement is used to manage records from the time they are opened until the time they are saved, checked in and
 * checked out etc. Each operation is delegated to the RecordAPI chosen for the class of the primary page.
 * </p>
 *
 */
public class RecordManagementImpl implements RecordManagement {
    private static final String VERSION = ModuleVersion
            .register("$Id: RecordManagementImpl.java 174094 2016-02-03 18:53:23Z devuser $");
    private static final LogHelper oLog = new LogHelper(RecordManagementImpl.class);

    // single shared instance
    private static RecordManagementImpl instance;

    /**
     * Private, so aquire is the only way to obtain an instance.
     */
    private RecordManagementImpl() {
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and create separate
     * instances; the first call creates the instance and every later call returns that same
     * object.
     */
    public static synchronized RecordManagementImpl aquire() {
        if (instance == null) {
            instance = new RecordManagementImpl();
        }
        return instance;
    }

    @Override
    public void open(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) {
        // The class and name come from the step parameters because the primary page may be null at
        // this point, leaving nothing to read them from.
        String objClass = aData.getString("objClass");
        String insName = aData.getString("insName");
        if (oLog.isDebugEnabled()) {
            oLog.debug("About to open a rule with Params " + aData.toString());
        }
        // Reassigning aParams makes the created page both the factory's input and the page handed
        // to record.open.
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);

        // The factory caches by pxObjClass, so repeated opens of the same class share one
        // RecordAPI object; a page with a blank class gets a new GenericRecord each time.
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        record.open(aTools, aParams, aData);
        if (oLog.isDebugEnabled()) {
            oLog.debug("Finished open");
        }
    }

    @Override
    public boolean save(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) {
        String objClass = aParams.getString("pxObjClass");
        String insName = aParams.getString("pxInsName");
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        return record.save(aTools, aParams, aData);
    }

    @Override
    public boolean saveAs(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException {
        String objClass = aParams.getString("pxObjClass");
        String insName = aParams.getString("pxInsName");
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        return record.saveAs(aTools, aParams, aData);
    }

    @Override
    public boolean checkIn(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException {
        String objClass = aParams.getString("pxObjClass");
        String insName = aParams.getString("pxInsName");
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        // The interface method is checkIn, but RecordAPI spells it checkin.
        return record.checkin(aTools, aParams, aData);
    }

    @Override
    public boolean checkOut(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) throws DatabaseException {
        String objClass = aParams.getString("pxObjClass");
        String insName = aParams.getString("pxInsName");
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        return record.checkout(aTools, aParams, aData);
    }

    @Override
    public boolean delete(PegaAPI aTools, ClipboardPage aParams, ParameterPage aData) {
        // Unlike save and the check methods, delete tests for a null page before reading it; in
        // that case both values stay empty and are passed on as they are.
        String objClass = "";
        String insName = "";
        if (aParams != null) {
            objClass = aParams.getString("pxObjClass");
            insName = aParams.getString("pxInsName");
        }
        aParams = createPrimaryPageIfNull(aTools, aParams, objClass, insName);
        RecordAPI record = RecordFactory.getRecordAPI(aTools, aParams);
        return record.delete(aTools, aParams, aData);
    }

    /**
     * Creates a page of objClass with no parent and sets pxInsName on it; a page that was passed
     * in is returned unchanged, and objClass and insName are then ignored.
     */
    private ClipboardPage createPrimaryPageIfNull(PegaAPI aTools, ClipboardPage aParams, String objClass, String insName) {
        if (aParams == null) {
            aParams = aTools.createPage(objClass, null);
            aParams.putString("pxInsName", insName);
        }
        return aParams;
    }
}
