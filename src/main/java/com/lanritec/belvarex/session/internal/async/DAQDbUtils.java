package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 *
 * Utility class for managing Data-Agent-Queue objects for Agent.java
 */
public class DAQDbUtils {
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
  .register("$Id: DAQDbUtils.java 162052 2015-11-06 08:37:00Z DevUserTwo $");


  private static final LogHelper logger = new LogHelper(
    DAQDbUtils.class);

  static String getHandle(ClipboardPage daq, PRThread thread) {
    Database db = thread.getDatabase();
    String daqKey = daq.getString("pyRuleSet") + " - "
    + daq.getString("pyNodeName");
    // On a database error the empty string is returned instead of an exception, so callers cannot
    // tell a failed lookup from an empty handle except by the logged error.
    String handle = "";
    try {
      handle = db.getHandle(daq);
    } catch (DatabaseException ex) {
      logger.error("Error calculating handle for Data-Agent-Queue: '"
        + daqKey + "'", ex);
    }
    return handle;
  }

  static ClipboardPage getDAQFromDB(PRThread aThread, ClipboardPage raq,
    String daqKeyForNode) {

    StringMap daqKeysMap = getKeysMapForDAQ(raq, daqKeyForNode);

    // Used only for log messages; the lookup itself uses the keys map.
    String daqKey = raq.getString("pyRuleSet") + " - " + daqKeyForNode;

    if (logger.isDebugEnabled()) {
      logger.debug("Retrieving Data-Agent-Queue: '" + daqKey + "'");
    }

    //now try to look up the actual queue page!
    ClipboardPage existingDAQ = null;
    // A lookup error is passed on, so that a queue stored but not read is not saved over.
    try {
      existingDAQ = openDAQ(aThread, daqKeysMap);
    } catch (DatabaseException de) {
      throw new PRRuntimeException("Error in retrieving Data-Agent-Queue: '" + daqKey
        + "'", de);
    }

    // The tenant ID of the opened page is overwritten with the one from the RAQ, so the DAQ stays
    // tied to the tenant it was requested for.
    if (existingDAQ != null) {
      // Copy the tenantId from the RAQ
      String tenantId = ((ClipboardPageAPI) raq).getTenantId();
      ((ClipboardPageAPI) existingDAQ).setTenantId(tenantId);
    }
    return existingDAQ;
  }

  static StringMap getKeysMapForDAQ(ClipboardPage raq,
    String daqKeyForNode) {
    StringMap daqKeysMap = new HashStringMap();
    daqKeysMap.putString("pxObjClass", "Data-Agent-Queue");
    daqKeysMap.putString("pyRuleSet", raq.getString("pyRuleSet"));
    daqKeysMap.putString("pyNodeName", daqKeyForNode);

    // Handle the multi-tenant case
    String tenantId = ((ClipboardPageAPI) raq).getTenantId();
    // The tenant key is added only when the RAQ has a tenant, so the key set differs between
    // tenant-scoped and shared queues.
    if (tenantId != null) {
      daqKeysMap.putString("pzTenantId", tenantId);
    }
    return daqKeysMap;
  }

  /**
   * Opens a Data-Agent-Queue page using Database.open() and returns the retrieved
   * object.
   *
   * @param thread the thread on which to process
   * @param daqKeysMap StringMap with the keys of the DAQ to be retrieved
   * @return the DAQ retrieved from the database
   * @throws DatabaseException if an error occurs
   */
  static ClipboardPage openDAQ(PRThread thread, StringMap daqKeysMap)
  throws DatabaseException {
    Database db = thread.getDatabase();

    return db.open(daqKeysMap, false);
  }

  static boolean saveDAQ(PRThread thread, ClipboardPage daq, boolean writeNow) {
    Database db = thread.getDatabase();
    String daqKey = daq.getString("pyRuleSet") + " - "
    + daq.getString("pyNodeName");

    if (logger.isDebugEnabled()) {
      logger.debug("Saving Data-Agent-Queue: '" + daqKey + "'");
    }

    try {
      if (writeNow) {
        db.save(daq, false, false);
      } else {
        // A deferred save is written only by a later commitDeferredSaves and can be discarded with
        // cancelDeferredSaves.
        db.saveDeferred(daq, false, false);
      }
      return true;
    } catch (DatabaseException de) {
      logger
      .error("Error saving Data-Agent-Queue: '" + daqKey + "'", de);
      return false;
    }
  }

  static void commitDeferredSaves(PRThread thread){
    logger.info("Committing changes for Data-Agent-Queue.");
    try {
      thread.getDatabase().commit();
    } catch (DatabaseException ex) {
      logger.error("Commit of changes for Data-Agent-Queue failed, ", ex);
      // A failed commit or cancel starts the shared background-processing penalty break, so agents
      // pause for the configured retry interval.
      BackgroundProcessingStatus.getInstance().invokePeriodBreak();
    }
  }

  static void cancelDeferredSaves(PRThread thread){
    logger.info("Cancelling changes for Data-Agent-Queue.");
    try {
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      db.cancelDeferredOps();

    } catch (DatabaseException ex) {
      logger.error("Cancellation of changes for Data-Agent-Queue failed, ", ex);
      BackgroundProcessingStatus.getInstance().invokePeriodBreak();
    }
  }
}
