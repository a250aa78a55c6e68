/*
 * Runs as a node-wide background job that drains the recents queues of every non-batch requestor.
 * Queued deletes are applied as updates that null out pxUpdateDateTime. Queued saves are merged
 * per operator, and per tenant in multi-tenant nodes, before being written to the
 * System-User-Recents table. The base daemon calls persistRecents reflectively through
 * gRecentsAction, using the enabled flag and interval read by initialize. Before an operator's
 * pages are written, handleExtraDeletesAndDummyInserts brings that operator's row count to the
 * configured maximum, and each page is then written with updateExistingRecent.
 * persistPendingRecentsForOperator and persistRecentRecord reuse these steps for one requestor or
 * one page outside the daemon cycle.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.ThreadConnectionStore;
import com.lanritec.belvarex.data.external.recents.RecentsUtils;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.async.AbstractDaemon;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This daemon periodically persists the recents queued by the requestors of the node
 * to the System-User-Recents table, and processes the recents queued for delete.
 */

public class RecentsDaemon extends AbstractDaemon
{

  /**
   * Registered with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: RecentsDaemon.java 154917 2015-09-23 09:14:54Z jsmith $");
  private static final LogHelper oLog = new LogHelper(RecentsDaemon.class);

  private static final String RECENTS_DAEMON_NAME = "RecentsDaemon";
  private static final String RECENTS_DAEMON_CLIENTID = "RecentsDaemon";

  /**
   * Settings key for the enabled flag read in initialize; when the setting is absent it defaults
   * to true.
   */
  public static final String RECENTS_DAEMON_ENABLED = "recents/backgroundpersistence/enabled";
  /**
   * Settings key for the run interval, which is logged as seconds; a value of 0 turns the daemon
   * off.
   */
  public static final String RECENTS_DAEMON_INTERVAL = "recents/persistenceinterval";

  /**
   * Interval handed to the base daemon by getExecutionInterval; initialize replaces it with the
   * setting, which defaults to 5.
   */
  protected long mExecutionInterval = 5;

  /**
   * Reflective handle on persistRecents, resolved once at class load and returned by
   * getExecutionMethod; the name string here must match the action method.
   */
  private static final Method gRecentsAction = PREngineProvider.getSession().getRunnableMethod(RecentsDaemon.class, "persistRecents");

  // singleton
  private static final RecentsDaemon gDaemon = new RecentsDaemon();
  /**
   * Helper taken from the data provider when the instance is built. It supplies the column list,
   * the update query, the per-row update and the extra-row deletion used by every persist path.
   */
  private RecentsUtils gRecentsUtils = PREngineProvider.getData().getRecentsUtils();

  //////////////////////////////////////////////////////////////////////////////
  // Constructor and initialization
  //////////////////////////////////////////////////////////////////////////////

  public static final RecentsDaemon getInstance()
  {
    return gDaemon;
  }

  public String getDaemonName()
  {
    return RECENTS_DAEMON_NAME;
  }

  /**
   * Reads both settings on every call, so calling it again picks up changed values.
   */
  protected void initialize()
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Initializing the Recents Daemon");
    }

    mEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(RECENTS_DAEMON_ENABLED, true);
    mExecutionInterval = PREngineProvider.getExec().getSettings().getAsInt(RECENTS_DAEMON_INTERVAL, 5);

    // A zero interval forces the daemon off whatever the enabled setting says; for example,
    // enabled=true with interval=0 leaves mEnabled false.
    if (mExecutionInterval == 0) {  // can't have zero interval
      mEnabled = false;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Recents Daemon initialized with the following options: ");
      oLog.debug("\tenabled: " + mEnabled);
      oLog.debug("\tinterval: " + mExecutionInterval + " seconds");
    }
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Abstract class envelope implementation
  //////////////////////////////////////////////////////////////////////////////

  protected long getExecutionInterval()
  {
    return mExecutionInterval;
  }

  /**
   * This client ID and the resource name below identify the daemon to the async framework; both
   * are fixed.
   */
  protected String getPPRAClientID()
  {
    return RECENTS_DAEMON_CLIENTID;
  }

  protected AsyncResource getPPRAResourceName()
  {
    return AsyncResource.RECENTS_DAEMON;
  }

  ////////////////////////////////////////////////////////////
  // Action Method
  ////////////////////////////////////////////////////////////

  protected Method getExecutionMethod()
  {
    return gRecentsAction;
  }

  ////////////////////////////////////////////////////////////
  // Daemon action
  ////////////////////////////////////////////////////////////
  /** persistRecents is the Daemon main action. It gets all recents queued for save in a particular node and
   *  persists the recents of each user of that node to the database
   */
  public void persistRecents(IPRRequestor aRequestor, Object aBase1,Object aBase2, Object[] aInputs, Map aInfo)
  {

    // The STANDARD thread supplies the database and clipboard for every delete and save in this
    // run.
    IPRThread theThread = (IPRThread)aRequestor.getThread("STANDARD");
    IPAL palData = (IPAL) aRequestor.getPAL() ;

    // This request-time statistic is started below and stopped in the finally block, so the whole
    // run is timed even when it fails. The tenant name saved next is restored there, because the
    // save loop switches the requestor's tenant per operator.
    PALDuration palRequestTime = (PALDuration) palData.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime());
    String oldTenantName = aRequestor.getTenantName();

    try {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Persisting recents in background");
      }
      // Releases the previous statistics snapshot to the factory before storing a fresh one, so
      // each run starts a new interaction.
      LUStatistic luStat = aRequestor.getMonRequestorState().getPalSnap();
      if (luStat != null) {
        PREngineProvider.getMon().getLUStatisticFactory().release(luStat);
      }
      //add new pal snap
      aRequestor.getMonRequestorState().setPalSnap(palData.getLUStatistic());
      palRequestTime.startTiming();
      ((IPAL)aRequestor.getPAL()).newInteraction();


      // Snapshot of requestor names taken at the start of the run. A requestor whose retrieval
      // yields null, or that raises StaleRequestorError, is skipped.
      String[] requestorNames = mNode.getRequestorNames();
      aRequestor.updateLastAccess();

      // Keyed by operator ID, with the tenant ID appended in multi-tenant nodes; each value maps a
      // record key to the page to write.
      Map<String, Map> recentsToBeSaved = new HashMap<String, Map>();
      List<ClipboardPage> recentsToBeDeleted = new ArrayList<ClipboardPage>();

      int noOfRequestors = requestorNames.length;
      int i;
      IPRRequestor theRequestor;
      Map recentsMap;
      // Falls back to 30 when the dynamic setting is null or not an integer, since parseInt throws
      // NumberFormatException in both cases.
      int maxRecents = 30;
      try {
        maxRecents = Integer.parseInt(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-UIEngine","pyMaxRecentsCount"));
      }
      catch (NumberFormatException e) {}

      for (i = 0; i < noOfRequestors; i++) {
        String reqID = requestorNames[i];
        // Names starting with 'B' are skipped as batch requestors, and null names are skipped as
        // well.
        if (reqID != null && reqID.charAt(0) != 'B') {        // ignore Batch Requestors
          theRequestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(reqID, false);
          try {
            if (theRequestor != null) {
              // Moves this requestor's queued deletes into recentsToBeDeleted and returns the map
              // from getRecentsQueuedForSave, which is locked, copied from and cleared below.
              recentsMap = getRecentsToUpdate(theRequestor, recentsToBeDeleted);
              if (recentsMap != null) {
                // The map's monitor is held across the copy and clear(), so code synchronizing on
                // the same map cannot add a page that clear() then drops without it being copied.
                synchronized (recentsMap) {
                  if (recentsMap.size() > 0) { // a separate map of recents to be saved is kept per operator (and tenant)
                    // Operator and tenant are read from the first page only, so all pages in one
                    // requestor's queue are treated as belonging to one operator.
                    ClipboardPage firstPage = (ClipboardPage) recentsMap.values().iterator().next();
                    String operatorId = firstPage.getString("pxUpdateOpName");
                    String key = operatorId;
                    if (mNode.isMultiTenantEnvironment()) {
                      key = key + firstPage.getString("pzTenantId");
                    }
                    Map existingRecents = recentsToBeSaved.get(key);
                    if (existingRecents == null) {

                      // First requestor for this key. The entries are copied into a new map so
                      // that the clear() below does not empty the collected recents.
                      Map recentsPerOperator = new HashMap();
                      recentsPerOperator.putAll(recentsMap);
                      recentsToBeSaved.put(key, recentsPerOperator);
                    }
                    else { // need to find the latest occurrences only
                      // Another requestor of the same operator has already contributed, so the
                      // maps are merged record by record, keeping one page per record key.
                      Object[] keyArray = recentsMap.keySet().toArray();
                      ClipboardPage recentPage;
                      ClipboardPage existingRecent;
                      int keyLen = keyArray.length;
                      int idx;

                      for (idx = 0; idx < keyLen; idx++) {
                        String recordKey = (String) keyArray[idx];
                        recentPage = (ClipboardPage) recentsMap.get(recordKey);
                        existingRecent = (ClipboardPage) existingRecents.get(recordKey);
                        // If both requestors queued the same record key and the "S" difference
                        // between the existing and new pxUpdateDateTime is negative, the existing
                        // page stays. Otherwise, including when the key is new, the new page is
                        // taken.
                        if (existingRecent != null && PREngineProvider.getExec().getDateTimeUtils().dateTimeDifference(existingRecent.getString("pxUpdateDateTime") , recentPage.getString("pxUpdateDateTime"), "S") < 0) {

                          // keep the already collected recent, keyed by record key
                          existingRecents.put(recordKey, existingRecent);
                        }
                        else {
                          existingRecents.put(recordKey, recentPage);
                        }
                      }

                      // sort by update time and cap the recents at maxRecents
                      if (existingRecents.size() > maxRecents) {

                        // sort a separate list of the entries rather than the map itself
                        List<Map.Entry<String, ClipboardPage>> sortedRecents = new ArrayList<Map.Entry<String, ClipboardPage>>(existingRecents.entrySet());
                        // The order comes from RecentsDaemonClosure, and the first maxRecents
                        // entries are kept in a LinkedHashMap. For example, 35 merged entries with
                        // a cap of 30 keep sorted positions 0 to 29 and drop 5.
                        Collections.sort(sortedRecents, new RecentsDaemonClosure(this));
                        Map finalRecents = new LinkedHashMap();
                        int noOfSortedRecents = sortedRecents.size();
                        for (int j = 0; ((j < noOfSortedRecents) && (j < maxRecents));j++) {

                          finalRecents.put(((Map.Entry)sortedRecents.get(j)).getKey(), ((Map.Entry)sortedRecents.get(j)).getValue());
                        }
                        // The trimmed, ordered map replaces the merged one for this key.
                        recentsToBeSaved.put(key, finalRecents);
                      }
                    }
                    // Cleared while the lock is still held, after the pages have been copied into
                    // recentsToBeSaved.
                    recentsMap.clear();
                  }

                }
              }
            }
          }
          catch (StaleRequestorError error) { // the requestor has expired. Do not process it for recents
            // A stale requestor is skipped, and the loop continues with the next name.
            oLog.debug("StaleRequestorError while getting the recents queued", error);
          }
        }
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("Processing queued recents to be deleted in background for all operators");
      }
      // All collected deletes run before any save. A DatabaseException here reaches the outer
      // handler, so no saves happen in this run.
      deleteRecentRecords(theThread, recentsToBeDeleted);
      Iterator iter = recentsToBeSaved.keySet().iterator();
      // The table and its metadata are resolved once and shared by every operator's save below.
      EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName("System-User-Recents", (EngineDatabase)theThread.getDatabase());
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, null);

      while(iter.hasNext()) {
        String key = (String)iter.next();
        String operatorId = null;
        String tenantId = null;
        ClipboardPage recent = null;
        try {
          recentsMap = recentsToBeSaved.get(key);
          if (recentsMap.size() > 0) {
            // The operator comes from the first page of the merged map. In multi-tenant nodes the
            // requestor's tenant is switched to the page's tenant, looked up from its hash, before
            // writing; the finally block restores it.
            recent = (ClipboardPage) recentsMap.values().iterator().next();
            operatorId = recent.getString("pxUpdateOpName");
            if (mNode.isMultiTenantEnvironment()) {
              tenantId = recent.getString("pzTenantId");
              aRequestor.setTenantName(PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantId).getTenantName());
            }

            // Each operator is saved independently: a failure is logged and the loop moves on to
            // the next key.
            persistRecentsForOperator(recentsMap, operatorId, maxRecents, theThread, table, tableInfo);
          }

        }
        catch (StaleRequestorError error) { // the requestor has expired. Do not process it for recents
          oLog.debug("StaleRequestorError while persisting recents for operator " + operatorId, error);
        }
        catch (Exception e) {
          oLog.error("Caught exception while trying to persist recents for operator " + operatorId, e);
        }

      }
    }
    catch (Exception e) {
      oLog.error("Caught exception while trying to persist recents in background ", e);
    }
    finally {
      // Restores the tenant switched in the save loop, even after an exception.
      aRequestor.setTenantName(oldTenantName);
      if(palRequestTime != null) {
        palRequestTime.stopTiming();
      }
    }


    if (oLog.isDebugEnabled()) {
      oLog.debug("Completed background recents persistence");
    }
  }

  // Deletes each of the given recent pages from the System-User-Recents table
  private void deleteRecentRecords(IPRThread theThread, List recentsToBeDeleted) throws DatabaseException {
    // Deletes the pages one by one in list order. The first DatabaseException stops the loop and
    // propagates, leaving later pages unprocessed.
    if (recentsToBeDeleted.size() > 0) {
      Iterator deletedRecIter = recentsToBeDeleted.iterator();
      ClipboardPage deletedPage;

      while (deletedRecIter.hasNext()) {
        deletedPage = (ClipboardPage) deletedRecIter.next();
        deleteRecentRecord(theThread, deletedPage);
      }
    }
  }

  // this is the common utility method for deleting one recent page from System-User-Recents table
  public void deleteRecentRecord(IPRThread theThread, ClipboardPage aPage) throws DatabaseException {

    ClipboardPage deleteRecents;
    StringBuilder query = StringBuilderFactory.acquire();
    // we need to remove the recents entry. Do not actually delete it from the table, just set pxUpdateDateTime as null.
    // this can help in handling extra dummy records
    query.append("UPDATE {CLASS:System-User-Recents} SET pxUpdateDateTime = null WHERE pyRecordKey =  {deleteRecents.pyPreparedValues(1)} AND pxUpdateOpName = {deleteRecents.pyPreparedValues(2)}");
    // Parameters travel in the temporary page's pyPreparedValues slots 1 and 2, and slot 3 in
    // multi-tenant nodes, instead of being concatenated into the query text.
    deleteRecents = theThread.createPage("Code-Pega-List", "deleteRecents");
    deleteRecents.putString("pyObjClass", "System-User-Recents");
    deleteRecents.putString(".pyPreparedValues(1)", aPage.getString("pyRecordKey"));
    deleteRecents.putString(".pyPreparedValues(2)", aPage.getString("pxUpdateOpName"));
    // The tenant condition and its prepared value are added together, and only in multi-tenant
    // nodes.
    if (((IPRNode)theThread.getRequestor().getNode()).isMultiTenantEnvironment()) {
      query.append(" AND ").append("pzTenantId").append (" = {deleteRecents.pyPreparedValues(3)}");
      deleteRecents.putString(".pyPreparedValues(3)", aPage.getString("pzTenantId"));
    }

    try {
      // A DatabaseException is logged and rethrown; when that happens, the temporary page removal
      // below is skipped.
      theThread.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(query), deleteRecents);
    }
    catch (DatabaseException dbe) {
      oLog.error("Caught db exception while trying to get no of recents ", dbe);
      throw dbe;
    }
    deleteRecents.removeFromClipboard();

  }

  /**
   * Flushes one requestor's queues synchronously, outside the daemon cycle. Saves are copied and
   * cleared under their map's lock, and deletes are applied while their list is locked. The copy
   * is then saved for the operator of its first page.
   */
  public void persistPendingRecentsForOperator(IPRRequestor req, IPRThread theThread) throws DatabaseException {
    Map tobeSavedRecentsCopy = null;
    Map pendingRecentsForSave = req.getRecentsQueuedForSave();
    String operatorID = null;

    if (pendingRecentsForSave != null) {
      synchronized (pendingRecentsForSave) {
        if (pendingRecentsForSave.size() > 0) {
          operatorID = ((ClipboardPage)((Map.Entry)pendingRecentsForSave.entrySet().iterator().next()).getValue()).getString("pxUpdateOpName");
          tobeSavedRecentsCopy = new HashMap();
          tobeSavedRecentsCopy.putAll(pendingRecentsForSave);
          // Copying and then clearing under the lock hands the pending pages to this call alone;
          // the database writes happen after the lock is released.
          pendingRecentsForSave.clear();
        }
      }
    }

    List deletedRecents = req.getRecentsQueuedForDelete();
    if (deletedRecents != null) {
      synchronized (deletedRecents) {
        if (deletedRecents.size() > 0) {
          deleteRecentRecords(theThread, deletedRecents);
        }
        // Cleared even when empty, and only after deleteRecentRecords returns. If a delete throws,
        // the list keeps its entries and the exception propagates before any save.
        deletedRecents.clear();
      }
    }

    if (tobeSavedRecentsCopy != null && tobeSavedRecentsCopy.size() > 0) {
      int maxRecents = 30;
      try {
        maxRecents = Integer.parseInt(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-UIEngine","pyMaxRecentsCount"));
      }
      catch (NumberFormatException e) {}
      EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName("System-User-Recents", (EngineDatabase)theThread.getDatabase());
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, null);
      persistRecentsForOperator(tobeSavedRecentsCopy, operatorID, maxRecents, theThread, table, tableInfo);
    }
  }

  // this is the common utility method for saving one recent page to System-User-Recents table
  public void persistRecentRecord(ClipboardPage recent, IPRThread theThread) throws DatabaseException {
    // Writes a single page. The operator's row count is normalized first, then the page goes
    // through updateExistingRecent on a connection borrowed from the thread's connection store and
    // returned in the finally block.
    String operatorId = recent.getString("pxUpdateOpName");

    String tableName;
    int maxRecents = 30;
    try {
      maxRecents = Integer.parseInt(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-UIEngine","pyMaxRecentsCount"));
    }
    catch (NumberFormatException e) {}
    EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName("System-User-Recents", (EngineDatabase)theThread.getDatabase());
    handleExtraDeletesAndDummyInserts(theThread, operatorId, maxRecents);
    tableName = table.getFullyQualifiedTableName();
    DatabaseTableKey tableKey = new DatabaseTableKey(table);
    TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, null);

    ThreadConnectionStore connectionStore = ((EngineDatabase)theThread.getDatabase()).getConnectionStore();
    DatabaseConnection connection = connectionStore.getConnection(table.getDBName());
    try {
      String updateQuery = gRecentsUtils.getRecentsQuery(theThread);
      gRecentsUtils.updateExistingRecent(recent, theThread, updateQuery, tableName, gRecentsUtils.getColumnList(theThread, tableInfo), connection, tableInfo);
    }
    finally {
      connectionStore.returnConnection(connection, table.getDBName());
    }
  }

  /**
   * Normalizes the operator's row count to maxRecents, then writes each page over one connection,
   * which the finally block returns even if a write throws. The first failing write ends the loop
   * and propagates. An empty map still runs the normalization but borrows no connection.
   */
  public void persistRecentsForOperator(Map recents, String operatorId, int maxRecents, IPRThread theThread, DatabaseTable table, TableInformation tableInfo) throws DatabaseException {

    DatabaseConnection connection;
    List columnList = gRecentsUtils.getColumnList(theThread, tableInfo);
    if (oLog.isDebugEnabled()) {
      oLog.debug("Persisting queued recents in background for operator " + operatorId + ". No of recents is " + recents.size());
    }
    Iterator recentsIter;
    String tableName = table.getFullyQualifiedTableName();
    ClipboardPage recent;

    recentsIter = recents.keySet().iterator();

    handleExtraDeletesAndDummyInserts(theThread, operatorId, maxRecents);

    if (recents.size() > 0) {

      ThreadConnectionStore connectionStore = ((EngineDatabase)theThread.getDatabase()).getConnectionStore();
      connection = connectionStore.getConnection(table.getDBName());
      try {
        String updateQuery = gRecentsUtils.getRecentsQuery(theThread);
        recentsIter = recents.keySet().iterator();
        while (recentsIter.hasNext()) {

          recent = (ClipboardPage) recents.get((String)recentsIter.next());
          if (oLog.isDebugEnabled()) {
          oLog.debug("Updating existing recent with key " + recent.getString("pyRecordKey") + " for operator " + operatorId);
        }
          // Every page is written with the same query text and column list, both computed once
          // before the loop.
          gRecentsUtils.updateExistingRecent(recent, theThread, updateQuery, tableName, columnList, connection, tableInfo);

        }
      }
      finally {
        connectionStore.returnConnection(connection, table.getDBName());
      }
    }
  }

  /**
   * Moves the requestor's queued deletes into aRecentsToBeDeleted and clears the queue under its
   * lock, then returns the save queue for the caller to copy and clear. Pages queued by several
   * requestors are not collapsed, so one record can be deleted more than once.
   */
  private Map getRecentsToUpdate(IPRRequestor aRequestor, List aRecentsToBeDeleted) {
    List deletedRecents = aRequestor.getRecentsQueuedForDelete();
    if (deletedRecents != null) {
      synchronized (deletedRecents) {
        if (!deletedRecents.isEmpty()) {
          aRecentsToBeDeleted.addAll(deletedRecents);
        }
        deletedRecents.clear();
      }
    }
    return aRequestor.getRecentsQueuedForSave();

  }

  // Keeps the operator's record count at maxRecents: deletes extra records or inserts dummy ones
  private void handleExtraDeletesAndDummyInserts(IPRThread theThread, String operatorId, int maxRecents) throws DatabaseException {

    // Counts the operator's rows and finds the highest pzRecordNumber in one query, mapped to
    // pyCount and pyMax on the result page.
    StringBuilder query = StringBuilderFactory.acquire();
    query.append("SELECT COUNT(*) AS \"pyCount\", MAX(pzRecordNumber) AS \"pyMax\" FROM {Class:")
        .append("System-User-Recents")
        .append("} WHERE pxUpdateOpName =  {recentsCount.pyPreparedValues(1)} ");

    boolean isMT = ((IPRNode)theThread.getRequestor().getNode()).isMultiTenantEnvironment();
    if (isMT) {
      query.append(" AND pzTenantId = {recentsCount.pyPreparedValues(2)}");
    }
    ClipboardPage recentsCount = theThread.createPage("Code-Pega-List", "recentsCount");
    // Limits the list to the single aggregate row, which is read below as pxResults(1).
    recentsCount.putString("pyMaxRecords","1");
    recentsCount.putString("pyObjClass", "System-User-Recents");
    // Each <append> line creates a mapping entry, and the <last> line after it sets the class on
    // that same entry, so these lines must stay paired and in this order.
    recentsCount.putString(".pyMapping(<append>).pyPropertyName", "pyCount");
    recentsCount.putString(".pyMapping(<last>).pyClassName", "System-User-Recents");
    recentsCount.putString(".pyMapping(<append>).pyPropertyName", "pyMax");
    recentsCount.putString(".pyMapping(<last>).pyClassName", "System-User-Recents");
    recentsCount.putString(".pyPreparedValues(1)", operatorId);
    if (isMT) {
      // The tenant value is the tenant hash of the thread's requestor.
      recentsCount.putString(".pyPreparedValues(2)", theThread.getRequestor().getTenantIDHash());
    }

    try {
      theThread.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(query), recentsCount);
    }
    catch (DatabaseException dbe) {
      oLog.error("Caught db exception while trying to get no of recents ", dbe);
      throw dbe;
    }
    ClipboardProperty results = recentsCount.getProperty("pxResults");
    // If pyCount does not parse, recordsInDB stays 30 and an error is logged. maxRecordNo stays 0
    // when pyMax is not an integer.
    int recordsInDB = 30;
    int maxRecordNo = 0;
    PublicAPI tools;
    ClipboardPage dummyPage;
    try {
      recordsInDB = Integer.parseInt((results.getPropertyValue(1).getPageValue().getProperty("pyCount").getStringValue()));
    }
    catch (NumberFormatException nfe) {
      oLog.error("Caught exception while trying to get count of recents in db for operator " + operatorId);
    }
    try {
      maxRecordNo = Integer.parseInt((results.getPropertyValue(1).getPageValue().getProperty("pyMax").getStringValue()));
    }
    catch (NumberFormatException nfe) {
    }

    recentsCount.removeFromClipboard();

    // Above the cap, deleteExtraRecents trims the extra rows. Below it, dummy rows are inserted
    // until the count reaches the cap. For example, 27 rows with a cap of 30 and a highest record
    // number of 40 insert three rows numbered 41, 42 and 43.
    if (recordsInDB > maxRecents) {
      gRecentsUtils.deleteExtraRecents(theThread, operatorId, maxRecents);
    }
    else if (recordsInDB < maxRecents) {
      for (; recordsInDB != maxRecents; recordsInDB++) {
        // The public API is fetched for each dummy row, falling back to an executable instance
        // when the thread has none.
        tools = theThread.getPublicAPI();
        if (tools == null) {
          tools = PREngineProvider.getSession().getExecutableInstance(theThread);
        }
        dummyPage = theThread.createPage("System-User-Recents", "");
        // Each dummy page gets pxRecentsDefaults, then the operator and the next record number. A
        // failed save is logged only at debug level and still counts, so the loop ends after
        // exactly maxRecents minus recordsInDB attempts.
        tools.applyModel(dummyPage, null, "pxRecentsDefaults");
        dummyPage.putString("pxUpdateOpName", operatorId);
        maxRecordNo = maxRecordNo + 1;
        dummyPage.putString("pzRecordNumber", String.valueOf(maxRecordNo));
        try {
          theThread.getDatabase().save(dummyPage, true, false);
        }
        catch (DatabaseException dbe) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("caught exception whil trying to insert dummy records for operator " + operatorId);
          }
        }
      }
    }
  }

}
