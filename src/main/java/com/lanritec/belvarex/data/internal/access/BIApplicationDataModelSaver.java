/*
 * Stores an application's data model as a published-data-model record keyed by application name.
 * The application name, version and the updating operator are read from the "Application" and
 * "AccessGroup" clipboard pages. If a record already exists it is reused. Otherwise a new page is
 * created with creation audit fields and a label. Update audit fields and the embedded data model
 * are then written on either path, and the page is saved. A failed lookup is logged and treated as
 * "no record", but a failed save is thrown to the caller.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

public class BIApplicationDataModelSaver {
    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final LogHelper oLog = new LogHelper("PegaBIDatamodelSave");
    
    /**
     * Property of the published record under which the application's data model is embedded as a
     * page.
     */
    private static final String PUBLISHED_DATA_MODEL = ".pyPublishedDataModel";
    
    public void savePublishedDataModel(PegaAPI aTools, ClipboardPage dataModel) {
        ClipboardPage application = aTools.findPage("Application");
        String appName = application.getString("pyProductName");
        String appVersion = application.getString("pyProductVersion");
        
        ClipboardPage accessGroup = aTools.findPage("AccessGroup");
        String operatorID = accessGroup.getString("pxUpdateOperator");
        String operatorName = accessGroup.getString("pxUpdateOpName");
        
        Database db = aTools.getDatabase();
        
        // Taken once, so a newly created record gets identical create and update timestamps.
        String currentTime = getCurrentTime(db);
        
        // The lookup key is the application name plus class only, so there is one record per name,
        // and an existing record keeps the pyAppVersion it was created with.
        ClipboardPage savedDataModel = openPublishedDataModelPage(db, appName);
        ClipboardPage publishedDatamodel;
        // Null here means either that no record exists or that the open failed and was logged;
        // both lead to creating a fresh page.
        if (savedDataModel != null) {
            publishedDatamodel = savedDataModel;
        } else {
            publishedDatamodel = aTools.createPage("System-BI-PublishedDataModel", "BIDatamodel");
            publishedDatamodel.putString("pyAppName", appName);
            publishedDatamodel.putString("pyAppVersion", appVersion);
            
            publishedDatamodel.putString("pxCreateOperator", operatorID);
            publishedDatamodel.putString("pxCreateOpName", operatorName);
            publishedDatamodel.putString("pxCreateDateTime", currentTime);
            publishedDatamodel.putString("pyLabel", "published data model");
        }

        // Update audit fields are written on both paths, so they always reflect the current
        // operator and time.
        publishedDatamodel.putString("pxUpdateOperator", operatorID);
        publishedDatamodel.putString("pxUpdateOpName", operatorName);
        publishedDatamodel.putString("pxUpdateDateTime", currentTime);

        publishedDatamodel.putPage(PUBLISHED_DATA_MODEL, dataModel);
        // Any DatabaseException from the save surfaces as an IllegalStateException.
        saveDataModel(db, publishedDatamodel);
    }
    
    private ClipboardPage openPublishedDataModelPage(Database db, String appName) {
        ClipboardPage instance = null;
        StringMap keys = new HashStringMap();
        keys.putString("pyAppName", appName);
        keys.putString("pxObjClass", "System-BI-PublishedDataModel");
        try {
            // A DatabaseException is logged and leaves instance null, so the caller falls back to
            // creating a new record instead of failing.
            instance = db.open(keys, false);
        } catch (DatabaseException e) {
            oLog.error("Error while opening the System-BI-PublishedDatamodel ", e);
        }
        return instance;
    }

    /**
     * Save failures are logged and rethrown as an unchecked exception, so the caller learns that
     * the data model was not stored.
     */
    private void saveDataModel(Database db, ClipboardPage publishedDatamodel) {
        try {
            db.save(publishedDatamodel, false, false);
        } catch(DatabaseException de) {
            oLog.error("Database exception while trying to store application data model page to bi published datamodel table " + de);
            throw new IllegalStateException("Unable to store application data model page to bi published datamodel table", de);
        }
    }

    @VisibleForTesting
    public String getCurrentTime(Database db) {
        // Casts to EngineDatabase to use the engine's own date format, so a Database of any other
        // type fails with ClassCastException.
        return ((EngineDatabase)db).getDateFormat().format(new Date());
    }
}
