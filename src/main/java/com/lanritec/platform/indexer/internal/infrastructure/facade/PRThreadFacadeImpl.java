/*
 * Forwards each call to one PRThread given at construction, so callers reach its clipboard,
 * database, public API and requestor through a single interface. Several methods cast the thread
 * or its parts to engine types (IPRThread, EngineDatabase, PegaNode, PegaRequestor, PegaAPI), so
 * they rely on the runtime objects having those types. fetchInstancesForClass builds a list
 * specification and runs it against the thread's database. It then drains the results through
 * getClipboardPages, which closes the result packager whether or not iteration succeeds. Only
 * manageQueueProcessor checks for a missing thread; every other method dereferences it directly.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Facade over PRThread.
 */
public class PRThreadFacadeImpl implements PRThreadFacade {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  /**
   * The wrapped thread; it is null only when the no-argument constructor is used.
   */
  private final PRThread prThread;

  /**
   * Constructor.
   *
   * @param prThread thread
   */
  public PRThreadFacadeImpl(PRThread prThread) {
    this.prThread = prThread;
  }

  /**
   * Testing constructor.
   */
  @VisibleForTesting
  PRThreadFacadeImpl() {
    // With no thread, manageQueueProcessor throws IllegalStateException, while the other methods
    // would fail with NullPointerException on first use.
    this.prThread = null;
  }

  /**
   * @return PRThread.
   */
  @Override
  public PRThread getThread() {
    return this.prThread;
  }


  /**
   * @return node id.
   */
  @Override
  public String getNodeId() {
    return this.prThread.getNodePage().getStringIfPresent("pxSystemNodeID");
  }

  /**
   * @param queueProcessorAction action to execute
   * @param <R> the class of the result which is returned by the manageQueueProcessor method
   * @return result received within the queueProcessorAction.
   * @throws QueueProcessorManagementOperationsException is thrown while an operation on queue processor management.
   */
  @Override
  public <R> R manageQueueProcessor(PRThreadFacade.QueueProcessorAction<R> queueProcessorAction)
      throws QueueProcessorManagementOperationsException {
    // Guards first so an instance without a thread fails with a clear message rather than a
    // NullPointerException further down.
    if (null == this.prThread) {
      throw new IllegalStateException("Cannot fetch Pega public API: PRThread missing");
    }

    PublicAPI api = this.prThread.getPublicAPI();

    if (null == api) {
      throw new IllegalStateException("Cannot fetch Pega public API: not found");
    }

    // The public API is cast to PegaAPI to reach the queue processor management API; the action
    // gets both that API and the PegaAPI, and its result or exception passes straight back to the
    // caller.
    return queueProcessorAction.execute(
        ((PegaAPI)api).getSystemOperationsProvider().getQueueProcessorManagementAPI(), (PegaAPI)api
    );
  }

  @Override
  public ClipboardPage createPage(String pageClass, String pageName) {
    return this.prThread.createPage(pageClass, pageName);
  }

  @Override
  public ClipboardPage findPage(String pageClass, ParameterPage parameterPage) {
    return this.prThread.getPublicAPI().findPage(pageClass, parameterPage);
  }

  @Override
  public void savePage(ClipboardPage page) throws DatabaseException {
    this.prThread.getDatabase().save(page, false, false);
  }

  @Override
  public ClassDefinition getClassDefinition(String className) {
    return this.prThread.getDatabase().getClassDef(className);
  }

  @Override
  public DatabaseInformation getDBInfo(String aDBName) throws DatabaseException {
    return this.prThread.getDatabase().getDBInfo(aDBName);
  }

  @Override
  public void deletePage(ClipboardPage page) throws DatabaseException {
    this.prThread.getDatabase().delete(page, false);
  }

  @Override
  public String getTenantId() {
    // The node and the requestor are cast to engine types because only those expose the
    // multi-tenant check and the tenant hash.
    PegaNode pegaNode = (PegaNode) this.prThread.getRequestor().getNode();
    // Stays null outside a multi-tenant environment, so callers must accept a null tenant ID.
    String tenantId = null;
    if (pegaNode.isMultiTenantEnvironment()) {
      tenantId = ((PegaRequestor) this.prThread.getRequestor()).getTenantIDHash();
    }
    return tenantId;
  }

  @Override
  public void executeQuery(ISQLSelectQuery aSQLObject, ClipboardPage aListPage) throws DatabaseException {
    this.prThread.getDatabase().executeRDB(aSQLObject, aListPage);
  }

  /**
   * Unlike the ISQLSelectQuery overload, this raw-string form needs the EngineDatabase cast to
   * reach its executeRDB variant; results are written into resultPage.
   */
  @Override
  public void executeQuery(String query, ClipboardPage resultPage) throws DatabaseException {
    ((EngineDatabase) this.prThread.getDatabase()).executeRDB(query, resultPage, false, true);
  }

  @Override
  public void runActivity(StringMap keys, ClipboardPage myStepPage, ParameterPage parameterPage) {
    this.prThread.getPublicAPI().doActivity(keys, myStepPage, parameterPage);
  }

  @Override
  public void populateChangeInformation(ClipboardPage page) {
    // Stamps four audit properties: current timestamp, operator ID and name from the requestor
    // page, and system name from the pxProcess page; SystemFacadeImpl applies the same set.
    String currentTimeStamp = this.prThread.getDateTimeUtils().getCurrentTimeStamp();
    page.putString("pxUpdateDateTime", currentTimeStamp);
    page.putString("pxUpdateOperator", this.prThread.getRequestorPage().getString("pyUserIdentifier"));
    page.putString("pxUpdateOpName", this.prThread.getRequestorPage().getString("pyUserName"));
    page.putString("pxUpdateSystemID", this.prThread.getPage("pxProcess").getString("pxSystemName"));
  }

  @Override
  public List<ClipboardPage> fetchInstancesForClass(PRDataProviderForModules pegaDataProvider,
      String className,
      String columnName,
      List<String> values) throws DatabaseException {
    EngineDatabase engineDatabase = (EngineDatabase) this.prThread.getDatabase();

    // The specification is built through the data provider against this thread's database, so the
    // later list call and the packager share it.
    BasicListSpecification basicListSpecification = pegaDataProvider.ctorBasicListSpecification(className, null,
        false, false, engineDatabase);
    basicListSpecification.disableTenantQualifier();
    // Rows match when columnName equals any of the given values; an empty list becomes a
    // zero-length array argument.
    basicListSpecification.addInCondition(columnName, values.toArray(new String[0]));
    basicListSpecification.setListEntireClassGroup(false);

    // The packager is taken before listing so engineDatabase.list can fill it; getClipboardPages
    // then reads and closes it.
    ResultIteratorResultPackager iteratorPackager = basicListSpecification.getResultIteratorPackager();
    engineDatabase.list(basicListSpecification, iteratorPackager);

    return getClipboardPages(iteratorPackager);
  }
  
  /**
   * Casts to IPRThread; this is the counterpart of disableClipboardDeclarativeProcessing.
   */
  @Override
  public void restoreClipboardDeclarativeProcessing() {
    ((IPRThread)prThread).restoreClipboardDeclarativeProcessing();
  }
  
  @Override
  public void disableClipboardDeclarativeProcessing() {
    ((IPRThread)prThread).disableClipboardDeclarativeProcessing();
  }

  /**
   * Unlike deletePage(ClipboardPage), which deletes a database instance, this overload removes a
   * data page by ID through the public API.
   */
  @Override
  public void deletePage(String pageId, ParameterPage parameterPage) {
    prThread.getPublicAPI()
            .removeDataPage(pageId, parameterPage);
  }


  @Override
  public DatabaseConnection getDatabaseConnection(PRDataProviderForModules dataProvider) throws DatabaseException {
    ConnectionManager connectionManager = dataProvider.getConnectionManager();
    // Opens a connection to the connection manager's base database on behalf of this thread, which
    // must be an IPRThread.
    return connectionManager.getConnection(connectionManager.getBaseDBName(), (IPRThread)prThread, false);
  }

  @Override
  public void removeMostSevereStatusMessage() {
    // backoutWorst drops the most severe message from the thread's step status.
    prThread.getStepStatus().backoutWorst();
  }

  @Override
  public Dictionary getDictionary() {
    return prThread.getDictionary();
  }

  @Override
  public DeclarativeContext getDeclarativeContext() {
    return ((IPRThread)prThread).getDeclarativeContext();
  }

  @Override
  public ClipboardPage openByKeys(StringMap keys) throws DatabaseException {
    // The JobScheduler facade treats a null result from this lookup as "no matching instance".
    return prThread.getDatabase().open(keys, false);
  }

  private List<ClipboardPage> getClipboardPages(final ResultIteratorResultPackager iteratorResultPackager)
      throws DatabaseException {
    // Builds an immutable list, so callers cannot change the returned pages list; Guava's builder
    // rejects null elements.
    ImmutableList.Builder<ClipboardPage> builder = ImmutableList.builder();
    try {
      ResultPageIterator resultIter = iteratorResultPackager.getResultIter();
      while (resultIter.hasNext()) {
        builder.add((ClipboardPage) resultIter.next());
      }
    } finally {
      // Closing in finally releases the packager even when hasNext or next throws.
      iteratorResultPackager.close();
    }
    return builder.build();
  }

}
