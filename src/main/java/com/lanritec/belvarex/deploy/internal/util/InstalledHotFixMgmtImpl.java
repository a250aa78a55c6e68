/*
 * Manages the installed-hotfix records and their rollback data: commit marks applied hotfix rows
 * as committed, while rollback lists applied rows newest first and hands each one to
 * InstalledProdsMgmtUtils.rollbackArchive. Committing all hotfixes, rolling back hotfixes and
 * rolling back the latest ML all run under one named database lock, which is released only when
 * that same call acquired it. The save methods record a new hotfix or ML product row under a
 * generated unique id and tie each change page to it through pyParentReference. main drives a
 * batch run: it checks the argument, registers a thread in ThreadContainer for the no-argument
 * commit and rollback methods to find, and shuts the node down afterwards if this run started the
 * engine. An optional management log, held as instance state, receives progress messages when it
 * is set.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.deploy.external.util.IInstalledProdsMgmtEngine;
import com.lanritec.belvarex.deploy.external.util.NodeShutdownUtil;
import com.lanritec.belvarex.deploy.internal.log.HotfixLogReaderImpl;
import com.lanritec.belvarex.deploy.internal.log.HotfixLogger;
import com.lanritec.belvarex.deploy.internal.log.HotfixLoggerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class InstalledHotFixMgmtImpl
  implements IInstalledProdsMgmtEngine {
  private static final String VERSION = ModuleVersion.register("$Id: InstalledHotFixMgmtImpl.java 187259 2016-04-13 09:23:46Z JaneDoe $");
  static final LogHelper oLog = new LogHelper(InstalledHotFixMgmtImpl.class);

  private static final String lineBreak = System.getProperty("line.separator");
  /**
   * Static, so every instance shares the factory; getRestorableComponentFactory creates it on
   * first use.
   */
  private static IRestorableComponentFactory mFactory = null;

  /**
   * Stays null when the no-argument constructor is used; every log call checks for null, and
   * markAsCommitted falls back to the class logger in that case.
   */
  private transient IMgmtLog mMoveLog = null;

  public InstalledHotFixMgmtImpl() {
  }

  /**
   * A null log is replaced by a newly created management log, so an instance built through this
   * constructor always has a non-null mMoveLog.
   */
  public InstalledHotFixMgmtImpl(MgmtLog movelog) {
    if (movelog == null)
      mMoveLog = (IMgmtLog) PREngineProvider.getDeploy().getRuleMgmtUtils().createManagementLog(null);
    else
      mMoveLog = ((IMgmtLog) movelog);
  }

  /**
   * Commits only the hotfix rows named in ids, using the caller's thread, and takes no hotfix lock
   * itself; all rows are saved with deferred saves and written by the single commit at the end.
   */
  public void commit(Set<String> ids, PRThread thread) throws DatabaseException {

    HotfixLogger log = new HotfixLoggerImpl(thread);
    ClipboardPage page;
    try {

      for (String id : ids) {
        // Null entries in the set are skipped without being reported.
        if (null != id) {
          // The instance key is the upper-cased class name, a space and the upper-cased id, so an
          // id of "abc" opens "DATA-ADMIN-PRODUCTS-INSTALLED-HFIX ABC".
          page = thread.getDatabase().open("Data-Admin-Products-Installed-HFix".toUpperCase() + " " + id.toUpperCase(), false);

          markAsCommitted(page, thread);
          // This runs after markAsCommitted, so pxUpdateDateTime already holds the commit time
          // that was just set, not the earlier value.
          log.logCommittedDeferred(page.getString("pyProductID"), page.getString("pyLabel"), page
            .getProperty("pxUpdateDateTime").toDate());
        }

      }

      // Any failure before this point rolls back every deferred save from the loop and rethrows,
      // so no row is left half committed.
      thread.getDatabase().commit();
    } catch (DatabaseException e) {
      oLog.error("Database exception in committing the Hotfixes", e);
      thread.getDatabase().rollback();
      throw e;
    }
  }

  /**
   * Commits every hotfix that is still APPLIED. It reads the thread from ThreadContainer, so a
   * thread must already be registered there, as establishEnvironment does for main.
   */
  public void commit() throws DatabaseException {
    PRThread thread = com.lanritec.belvarex.pub.context.ThreadContainer.get();

    // Throws if another holder has the lock; the status is kept so the finally block releases the
    // lock only if this call took it.
    int lckStatus = acquireHotfixLock(thread);
    // Create List Page
    ClipboardPage listPage = thread.createPage("Code-Pega-List", "HFixItems");

    // Set list page property values
    listPage.putString("pyObjClass", "Data-Admin-Products-Installed-HFix");
    listPage.putString("pyMaxRecords", "0");

    // Only rows with APPLIED status are listed, so hotfixes that are already committed are not
    // touched again.
    addListCondition("pyStatus", "=", IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue(), listPage);
    thread.getDatabase().list(listPage, false);

    ClipboardProperty results = listPage.getProperty("pxResults");

    HotfixLogger log = new HotfixLoggerImpl(thread);

    // Output list to Log
    if (null != mMoveLog)
      if (results.size() > 0)
        mMoveLog.logMessage("Below is the list of hotfixes which will be commited");
      else
        mMoveLog.logMessage("No pending hotfixes to commit");

    try {
      // iterate through each hotfix, commit one by one
      ClipboardPage page;
      // Results are read with indices from 1 through size, so an empty result skips the loop but
      // still reaches the commit and the lock release.
      for (int i = 1; i <= results.size(); i++) {
        page = results.getPageValue(i);
        markAsCommitted(results.getPageValue(i), thread);
        log.logCommittedDeferred(page.getString("pyProductID"), page.getString("pyLabel"), page
          .getProperty("pxUpdateDateTime").toDate());

        // Log hotfix id and label
        if (null != mMoveLog) mMoveLog.logMessage("Hotfix ID : " + page.getString("pyProductID") + " Description : " + page.getString("pyLabel"));
      }

      // One commit writes all the deferred saves together; the list page is removed from the
      // clipboard only after that commit succeeds.
      thread.getDatabase().commit();
      listPage.removeFromClipboard();
    } catch (DatabaseException e) {
      oLog.error("Database exception in committing the Hotfixes", e);
      if (null != mMoveLog) mMoveLog.logError(thread.getDatabase(), "commit", "null", "Exception occured while commiting hotfixes. Rolling back the transaction");
      thread.getDatabase().rollback();
      throw e;
    } finally {
      if (lckStatus == 1) {
        releaseHotfixLock(thread);
      }
    }
  }

  /**
   * Changes the page in memory and queues a deferred save, so nothing reaches the database until
   * the caller commits.
   */
  private void markAsCommitted(ClipboardPage product, PRThread thread)
    throws DatabaseException {
    String msg = "Committing archive " + product.getString("pyProductID");
    if (null != mMoveLog) mMoveLog.logMessage(msg);
    else
      oLog.infoForced(msg);

    product.putString("pyStatus", IInstalledProdsMgmtConstants.ProductStatus.COMMITTED.getValue());
    // The operator recorded is the pxUserName from the requestor page, which main sets through
    // establishEnvironment.
    product.putString("pxUpdateOpName", thread.getRequestorPage().getString("pxUserName"));
    product.getProperty("pxUpdateDateTime").setValue(new Date());
    thread.getDatabase().saveDeferred(product, false, false);
  }

    /**
     * Rolls back every APPLIED hotfix created at or after startDate; a null date removes the lower
     * bound, so all APPLIED hotfixes are rolled back.
     */
    public void rollback(Date startDate)
                         throws DatabaseException {
        rollbackProducts(getUnCommittedHFixItems(ThreadContainer.get(), startDate));

    }

    public void rollback(String startUniqueId)
                         throws DatabaseException {
        PRThread thread = ThreadContainer.get();
        Date startTimeToUse = null;
        if (!Strings.isNullOrEmpty(startUniqueId)) {
            // If no create time is found for the id, the Optional is absent and the start time
            // stays null, so the rollback then covers all APPLIED hotfixes, not just later ones.
            Optional<Date> time = InstalledProdsMgmtUtils.getCreateTimeForHotfixProduct(startUniqueId, thread.getDatabase());
            startTimeToUse = time.orNull();
        }
        rollbackProducts(getUnCommittedHFixItems(ThreadContainer.get(), startTimeToUse));
    }

  public void rollback()
    throws DatabaseException {
        // An empty id leaves the start time null, so this rolls back every APPLIED hotfix.
        rollback("");
  }

  /**
   * Expects the list in the order it should be undone; getUnCommittedHFixItems supplies it newest
   * first, so later hotfixes are undone before the earlier ones beneath them.
   */
  private void rollbackProducts(List<ClipboardPage> productsToRollback) throws DatabaseException {
      PRThread thread = ThreadContainer.get();

      // If there are no changes to rollback log that message
      if (((null != mMoveLog) & productsToRollback.size() == 0)) {
            mMoveLog.logMessage("No pending hotfixes to rollback");
        }

      // The lock is taken even when the list is empty, after the "nothing to roll back" message
      // has been logged.
      int lckStatus = acquireHotfixLock(thread);
      try {
          for (ClipboardPage product : productsToRollback) {
              InstalledProdsMgmtUtils.rollbackArchive(product, thread, mMoveLog);
          }
      } finally {
          if (lckStatus == 1) {
              releaseHotfixLock(thread);
          }
      }
  }

    /**
     * Builds a list query for APPLIED hotfix rows, adds a lower bound on create time when
     * startDate is given, and copies the results into a plain list before removing the list page
     * from the clipboard.
     */
    private List<ClipboardPage> getUnCommittedHFixItems(PRThread aThread, Date startDate) throws DatabaseException {
    // Create List Page
    ClipboardPage listPage = aThread.createPage("Code-Pega-List", "HFixItems");

    // Set list page property values
    listPage.putString("pyObjClass", "Data-Admin-Products-Installed-HFix");
    listPage.putString("pyMaxRecords", "0");

    addListCondition("pyStatus", "=", IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue(), listPage);
    if(startDate != null) {
      // The date is turned into a timestamp string because the condition value is stored as a
      // string property.
      addListCondition("pxCreateDateTime", ">=", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(startDate), listPage);
    }
    // Newest first, so rollbackProducts undoes hotfixes in the reverse order of their
    // installation.
    addOrderCondition("pxCreateDateTime", "DESC", listPage);
    aThread.getDatabase().list(listPage, false);

    List<ClipboardPage> hFixList = new ArrayList<>();
    PXResultsIterator iter = new PXResultsIterator(listPage);

    while (iter.hasNext()) {
      hFixList.add(iter.next());
    }
    listPage.removeFromClipboard();
    return hFixList;
  }

  /**
   * Appends one condition page to pyCondition; each call adds a further condition to the same list
   * page rather than replacing the earlier ones.
   */
  private void addListCondition(String aProperty, String aOperation, String aValue, ClipboardPage aListPage) {
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue);
    conditionListProperty.add(nameConditionPage);
  }

  /**
   * Appends one ordering entry to pyOrderBy, with the column name and a direction string such as
   * "DESC".
   */
  private void addOrderCondition(String aColumnName, String aDirection, ClipboardPage aListPage) {
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyOrderBy");
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-OrderBy");
    nameConditionPage.putString("pyColumnName", aColumnName);
    nameConditionPage.putString("pyDirection", aDirection);
    conditionListProperty.add(nameConditionPage);
  }

  /**
   * Prepares a standalone run: start results of 0 or 1 are accepted and any other value throws. It
   * then borrows a batch requestor, sets its user name and registers its thread in ThreadContainer
   * so that commit() and rollback() can find it.
   */
  private void establishEnvironment() {
    int nStartResult = BelvaRex.getEngine().startEngine();
    if ((nStartResult == 1) || (nStartResult == 0)) {
    } else {
      throw new PRRuntimeError("Engine failed....");
    }

    IPRRequestor gRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor("BATCH");

    IPRThread gThread = (IPRThread) gRequestor.getOrCreateThread("STANDARD");
    gRequestor.getRequestorPage().putString("pxUserName", "PRPC Utils");
    com.lanritec.belvarex.pub.context.ThreadContainer.put(gThread);
  }

  /**
   * Returns the lock manager's status. A status of -1 throws an error naming the current holder
   * when one is known, 1 is logged as acquired, and any other value is returned as is.
   */
  private int acquireHotfixLock(PRThread gThread)
    throws DatabaseException {
    StringMap hm = new HashStringMap();
    // The map receives details about the current holder; pxUpdateOperator is read from it only
    // when the lock is refused.
    int lckStatus = gThread.getDatabase().getLockManager().acquireLock("Hotfix_Changes_Lock", false, hm);
    if (lckStatus == -1) {
      String pxUpdateOperator = hm.getString("pxUpdateOperator");
      StringBuilder sb = StringBuilderFactory.acquire();
      sb.append("Could not acquire lock to perform Hotfix Commit/Rollback. Please try after some time. ");
      if (pxUpdateOperator != null) {
        sb.append("Currently locked by: " + pxUpdateOperator);
      }
      String msg = sb.toString();
      // The pooled builder goes back to its pool before the error is thrown.
      StringBuilderFactory.release(sb);
      throw new PRRuntimeError(msg);
    }

    if (lckStatus == 1) {
      oLog.infoForced("Successfully acquired database lock for Hotfix Management.");
    }
    return lckStatus;
  }

  /**
   * Returns false rather than throwing when the unlock fails, so the finally blocks that call it
   * do not hide an earlier exception.
   */
  private boolean releaseHotfixLock(PRThread gThread) {
    boolean released = false;
    try {
      released = gThread.getDatabase().getLockManager().unlock("Hotfix_Changes_Lock", false);
    } catch (DatabaseException e) {

      String lock_Name = "Hotfixes Lock on String";

      String lockName = "Hotfix_Changes_Lock";
      oLog.error("Failed to release " + lock_Name + " : " + lockName);
    }
    return released;
  }

  /**
   * Takes "commit" or "rollback", in any letter case, as the first argument; any other value or a
   * missing argument throws before the environment is set up.
   */
  public static void main(String[] args) {
    // Read before anything starts the engine, so the finally block can tell whether this run
    // started it.
    boolean engineAlreadyStarted = PREngineProvider.getDeploy().getParUtils().isEngineStarted();
    InstalledHotFixMgmtImpl hfixMgmt = new InstalledHotFixMgmtImpl();
    String manageHotfix = null;

    if (args.length > 0) {
      manageHotfix = args[0];
    }

    if ((StringUtils.isBlank(manageHotfix)) || ((!(manageHotfix.equalsIgnoreCase("commit"))) && (!(manageHotfix.equalsIgnoreCase("rollback"))))) {
      throw new PRRuntimeException("Invalid value for manage hotfixes. Valid values are 'commit' or 'rollback'. Please set appporiate value in prpcUtils.properties file.");
    } else {
      hfixMgmt.establishEnvironment();
    }

    try {
      if (manageHotfix.equalsIgnoreCase("commit")) {

        hfixMgmt.commit();
      } else if (manageHotfix.equalsIgnoreCase("rollback")) {

        hfixMgmt.rollback();
      }
    } catch (DatabaseException de) {
      throw new PRRuntimeException(de);
    } finally {
      // Shuts the node down only when the engine was not running at entry but is running now,
      // which leaves an engine that was already running untouched.
      if ((!(engineAlreadyStarted)) && (PREngineProvider.getDeploy().getParUtils().isEngineStarted())) {

        NodeShutdownUtil shutdownUtil = new NodeShutdownUtil();
        shutdownUtil.shutdownNodeAndMarkAsSystemManagementUtility();
      }
    }
  }

  /**
   * Same as the full overload with a null parent product id.
   */
  public String saveHotFixProductRollbackInformation(String productID, boolean isCommitted, String productName, String productVersion, String description, List<ClipboardPage> changes, Database db, String currentUserID, String currentUserName) throws DatabaseException {
    return saveHotFixProductRollbackInformation(productID, isCommitted, productName, productVersion, description, changes, db, null, currentUserName, currentUserID);
  }

  /**
   * Saves a new product row under a fresh id, with status COMMITTED or APPLIED depending on
   * isCommitted, tags each change page with that id, and commits the product and the changes
   * together. The new id is returned.
   */
  public String saveHotFixProductRollbackInformation(String productID, boolean isCommitted, String productName, String productVersion, String description, List<ClipboardPage> changes, Database db, String parentProductID, String currentUserID, String currentUserName) throws DatabaseException {
    String id = getUniqueId();
    ClipboardPage productPage = getRestorableComponentFactory().getHotFixProductPage(id, productID, productName, productVersion,
      description, parentProductID, isCommitted ? IInstalledProdsMgmtConstants.ProductStatus.COMMITTED.getValue() : IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue(), currentUserName, currentUserID);
    db.saveDeferred(productPage, true, false);
    addChanges(changes, id, db);
    db.commit();
    return id;
  }

  /**
   * Synchronized lazy creation, so every later call returns the same shared factory.
   */
  public synchronized IRestorableComponentFactory getRestorableComponentFactory() {
    if (null == mFactory) mFactory = new RestorableComponentFactoryImpl();
    return mFactory;
  }

  /**
   * Sets the status of every stored ML product row through a raw update, then inserts a new
   * APPLIED ML row and its change pages through direct inserts. The update runs before the insert,
   * so the new row is not changed by it.
   */
  public void saveMLDataRollbackInformation(String mlID, String productName, String productVersion, List<ClipboardPage> changes, Database db, String currentUserID, String currentUserName) throws DatabaseException {
    oLog.infoForced("Saving rollback information for " + mlID);
    ClipboardPage listPage = ClipboardPageFactory.acquire();
    db.executeRDB("update {class:Data-Admin-Products-Installed-ML} set pyStatus = '" + IInstalledProdsMgmtConstants.ProductStatus.COMMITTED + "' where pxObjClass = 'Data-Admin-Products-Installed-ML'", listPage);
    String id = getUniqueId();
    ClipboardPage productPage = getRestorableComponentFactory().getMLProductPage(id, mlID, productName, productVersion,
      IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue(), currentUserID, currentUserName);

    // Inserted on a connection obtained by the method itself, so it is committed apart from any
    // transaction still open on db.
    saveProductPageWithoutSaver(productPage, db);

    for (ClipboardPage change : changes) {
      change.putString("pyParentReference", id);
    }

    // Runs after the loop above, so every change page already carries the new product id as its
    // parent reference when it is inserted.
    saveRollbackPagesWithoutSaver(changes, (EngineDatabase) db);
  }

  /**
   * Returns the decimal form of the random UUID's 32-bit hash, so the id can carry a leading minus
   * sign, for example "-1207438921".
   */
  public static String getUniqueId() {
    return Integer.toString(UUID.randomUUID().hashCode());
  }

  /**
   * Fills the audit properties, prepares the class's insert statement, binds the page's columns
   * without a stream form and runs it. It commits only when auto-commit is off and always closes
   * the statement and returns the connection.
   */
  private void saveProductPageWithoutSaver(ClipboardPage productPage, Database db) throws DatabaseException {

    ConnectionManager manager = PREngineProvider.getData().getConnectionManager();
    DatabaseConnection conn = null;
    DatabasePreparedStatement stmt = null;

    ClassSQL sql = PREngineProvider.getData().getClassMap().getSQL("Data-Admin-Products-Installed-ML", null);
    try {
      PREngineProvider.getData().getDatabaseUtilsCommon().setPropertiesOnSave(PREngineProvider.getData().getClass("Data-Admin-Products-Installed-ML"), productPage,
        true, true, (EngineDatabase) db);

      conn = manager.getConnection("BelvaRex", null, false);

      stmt = conn.prepareStatement(sql.getInsertStatement(), "Data-Admin-Products-Installed-ML", "INSERT", null);

      PREngineProvider.getData().getPageDatabaseMapper().fillInSaveStatementWithoutStream(productPage, sql.getInsertColumnList(),
        stmt, false, new DatabaseTableKey(PREngineProvider.getData().getClassMap().getTableName("Data-Admin-Products-Installed-ML", null)), sql, null);

      stmt.execute();

      if (!(conn.getAutoCommit()))
        conn.commit();
    } catch (SQLException e) {
      // The SQLException is wrapped so that callers only have to deal with DatabaseException.
      throw new DatabaseException(e, e.getMessage());
    } finally {
      PRIOUtils.close(stmt);
      PRIOUtils.returnConnection(conn);

    }

  }

  /**
   * Inserts each change page on one shared connection, binding both its columns and its stream
   * form. When auto-commit is off, a single commit at the end writes all of the rows together.
   */
  private void saveRollbackPagesWithoutSaver(List<ClipboardPage> changes, EngineDatabase db)
    throws DatabaseException {
    ConnectionManager manager = PREngineProvider.getData().getConnectionManager();
    DatabaseConnection conn = null;
    DatabasePreparedStatement stmt = null;

    ClassSQL sql = PREngineProvider.getData().getClassMap().getSQL("Data-Admin-Products-Restore-Rule", null);
    DatabaseTableKey key = new DatabaseTableKey(PREngineProvider.getData().getClassMap().getTableName("Data-Admin-Products-Restore-Rule", null));
    TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(key, db);
    try {
      conn = manager.getConnection("BelvaRex", null, false);

      for (ClipboardPage change : changes) {
        PREngineProvider.getData().getDatabaseUtilsCommon().setPropertiesOnSave(PREngineProvider.getData().getClass("Data-Admin-Products-Restore-Rule"), change,
          true, true, db);

        stmt = conn.prepareStatement(sql.getInsertStatement(), "Data-Admin-Products-Restore-Rule", "INSERT", null);

        PREngineProvider.getData().getPageDatabaseMapper().fillInStatementFromPageWithStream(change,
          PREngineProvider.getData().getDatabaseUtilsCommon().getStreamFormOfPage(change, false, null), null, sql.getInsertColumnList(), tableInfo, stmt, null);

        stmt.execute();
        PRIOUtils.close(stmt);
        // Cleared after closing so the finally block does not close the same statement a second
        // time; on a failure there it closes only the statement still open.
        stmt = null;
      }

      if (!(conn.getAutoCommit()))
        conn.commit();
    } catch (SQLException e) {
      throw new DatabaseException(e, e.getMessage());
    } catch (InvalidStreamError e) {
      throw new DatabaseException(e, e.getMessage());
    } finally {
      PRIOUtils.close(stmt);
      PRIOUtils.returnConnection(conn);
    }
  }

  /**
   * Finds the most recent ML product and throws IllegalStateException when there is none.
   * Otherwise it rolls that product back while holding the hotfix lock, without the management
   * log.
   */
  public void rollbackLatestML(PRThread thread) throws DatabaseException {
    oLog.infoForced("Rolling back data changes from the most recent ML");
    ClipboardPage latest = InstalledProdsMgmtUtils.getLatestMLProduct(thread.getDatabase());
    if (null == latest) throw new IllegalStateException("Could not find a recent ML to rollback");
    oLog.infoForced("Will rollback " + latest.getString("pyProductID") + " which was installed on " + latest.getDate("pxCreateDateTime"));
    int lckStatus = acquireHotfixLock(thread);
    try {
      InstalledProdsMgmtUtils.rollbackArchive(latest, thread);
      oLog.infoForced("Data rollback complete");
    } finally {
      if (lckStatus == 1) {
        releaseHotfixLock(thread);
      }
    }
  }

  /**
   * Returns one history entry per hotfix id. Rows are ordered by save time with the newest first
   * and only the first row seen for each id is kept, so each entry reflects that hotfix's latest
   * save.
   */
  public List<HotfixHistory> getHotfixStatuses(Database db) throws DatabaseException {
    List<HotfixHistory> history = new ArrayList<HotfixHistory>();

    ClipboardPage listPage = ClipboardPageFactory.acquire();
    listPage.putString("pyMaxRecords", "0");

    StringBuilder sb = StringBuilderFactory.acquire();
    sb.append("select ").append("pyProductID").append(" as \"ID\", ").append("pyLabel").append(" as \"DESCRIPTION\", ").append("pyStatus").append(" as \"STATUS\", ").append("pxCreateOpName").append(" as \"USER\", ").append("pxSaveDateTime").append(" as \"SAVE\", ").append("pxCreateDateTime").append(" as \"TIME\" from {class:").append("Data-Admin-Products-Installed-HFix").append("} order by ").append("pxSaveDateTime").append(" desc");

    db.executeRDB(StringBuilderFactory.exchangeForString(sb), listPage);

    Iterator it = listPage.getProperty("pxResults").iterator();
    Set<String> ids = new HashSet<>();

    while (it.hasNext()) {
      ClipboardProperty rp = (ClipboardProperty) it.next();
      ClipboardPage result = rp.getPageValue();
      String id = result.getString("ID");
      // Example: rows A saved at 10:05 as COMMITTED and A saved at 09:00 as APPLIED give a single
      // entry for A, with status COMMITTED.
      if (!(ids.contains(id))) {
        history.add(new HotfixHistoryImpl(id, result.getString("DESCRIPTION"), result.getString("STATUS"), result.getString("USER"), result.getDate("TIME"), result.getDate("SAVE")));
      }
      ids.add(id);
    }
    return history;
  }

  /**
   * Takes the create time of the first INSTALLED entry in the order that getHistory returns them,
   * or the epoch Date(0) when there is none.
   */
  public Date getMostRecentHotfixInstallDateFromHistory(Database db) throws DatabaseException {
    return new HotfixLogReaderImpl(db).getHistory().stream()
            .filter(history -> HotfixHistory.HotfixAction.INSTALLED.toString().equals(history.getAction()))
            .map(HotfixHistory::getCreatedDateTime)
            .findFirst()
            .orElse(new Date(0));
  }

  /**
   * Looks for an existing hotfix row with the same name, version and id. If that row has a unique
   * id, the changes are attached to it and committed; otherwise a new product row is saved through
   * saveHotFixProductRollbackInformation.
   */
  public String findLegacyHotFixProductRollbackInformation(String hotfixID, boolean isCommitted, String productName, String productVersion, String description, List<ClipboardPage> changes, Database db, String currentUserID, String currentUserName) throws DatabaseException {
    ClipboardPage productPage = null;
    ClipboardPage listPage = ClipboardPageFactory.acquire();
    listPage.putString("pyMaxRecords", "0");

    StringBuilder sb = StringBuilderFactory.acquire();
    // Each value is passed through escapeSqlLiteral before being placed inside quotes, so a name
    // such as O'Brien becomes 'O''Brien' in the query.
    sb.append("select ").append("pzInsKey").append(" as \"KEY\"").append(" from {class:").append("Data-Admin-Products-Installed-HFix").append("} where ").append("pyProductName").append(" = ").append("'" + escapeSqlLiteral(productName) + "'").append(" and pyProductVersion").append(" = ").append("'" + escapeSqlLiteral(productVersion) + "'").append(" and pyProductID").append(" = ").append("'" + escapeSqlLiteral(hotfixID) + "'");

    db.executeRDB(StringBuilderFactory.exchangeForString(sb), listPage);

    Iterator it = listPage.getProperty("pxResults").iterator();

    while (it.hasNext()) {
      ClipboardProperty rp = (ClipboardProperty) it.next();
      ClipboardPage result = rp.getPageValue();
      String key = result.getString("KEY");
      if (!(Strings.isNullOrEmpty(key))) {
              // When several rows match, each one is opened and the last one replaces the earlier
              // ones, so only the final match is used.
              productPage = db.open(key, false);
          }
      }

    String uniqueId = null;
    if (productPage != null) {
      uniqueId = productPage.getString("pyUniqueID");
    }
    // A matching row with no pyUniqueID is treated the same as no match, and a new product row is
    // created.
    if (!(Strings.isNullOrEmpty(uniqueId))) {
      addChanges(changes, uniqueId, db);
      db.commit();
      return uniqueId;
    }
    return saveHotFixProductRollbackInformation(hotfixID, isCommitted, productName, productVersion, description, changes, db, currentUserID, currentUserName);
  }

  // Doubles single quotes so a value can sit inside a quoted SQL literal
  private static String escapeSqlLiteral(String value) {
    // A null value is returned as null, without any escaping.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Only tags each page with its parent id and queues a deferred save; the caller must commit
   * afterwards for the rows to be written.
   */
  private void addChanges(List<ClipboardPage> changes, String id, Database db)
    throws DatabaseException {
    for (ClipboardPage change : changes) {
      change.putString("pyParentReference", id);
      db.saveDeferred(change, true, false);
    }
  }

}
