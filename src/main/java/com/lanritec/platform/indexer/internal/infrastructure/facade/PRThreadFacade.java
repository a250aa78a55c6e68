package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.priv.management.api.IQueueProcessorManagementAPI;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * A testable facade over the current {@link PRThread}.
 */
public interface PRThreadFacade {
  /**
   * @return the thread
   */
  PRThread getThread();

  /**
   * Attempts to apply an action to the queue processor framework according to the queue state. This
   * interface is for custom processors to manage a single queue item.
   *
   * @param action what to do
   * @param <R> a return type
   * @return the result from the action
   */
  <R> R manageQueueProcessor(QueueProcessorAction<R> action)
      throws QueueProcessorManagementOperationsException;

  /**
   * Creates a clipboard page with the given name.
   *
   * @param pageClass the class of the page
   * @param pageName the name of the page
   * @return a new clipboard page
   */
  ClipboardPage createPage(String pageClass, String pageName);

  /**
   * Finds a page in the activity's thread. Finds the page that is named <code>pageName</code>,
   * residing at the node level. When the page is not found by the page name, searches for the page
   * using the current queue processor class name and ParameterPage.
   *
   * @param pageName the page name to find
   * @param params the parameter page to search from if page not found by name.
   * @return the cloned page extracted from the parameter page.
   */
  ClipboardPage findPage(String pageName, ParameterPage params);

  /**
   * Saves the page in the activity's thread.
   *
   * @param page page that is save
   */
  void savePage(ClipboardPage page) throws DatabaseException;

  /**
   * Gets a class definition from the Dictionary for named class.
   *
   * @param className the name of the class
   * @return the class definition for the given class or null if it cannot be found.
   */
  ClassDefinition getClassDefinition(String className);

  /**
   * Gets the database access information for the database underneath the Dictionary instance for the
   * named class.
   *
   * @param className the name of the class
   * @return the distilled database access information or null if the class is not found.
   */
  DatabaseInformation getDBInfo(String className) throws DatabaseException;

  /**
   * Deletes the page's persisted instance through the thread's database and reports failures as
   * DatabaseException.
   */
  void deletePage(ClipboardPage page) throws DatabaseException;

  /**
   * Returns Tenant Id
   *
   * @return Tenant Id
   */
  String getTenantId();

  /**
   * This executes a sql query and places the result in a clipboard page
   *
   * @param query sql query whose results are to be placed in the results page
   * @param resultsPage clipboard page to store the result
   */
  void executeQuery(ISQLSelectQuery query, ClipboardPage resultsPage) throws DatabaseException;

  /**
   * This executes a sql query and places the result in a clipboard page
   *
   * @param sql sql query whose results are to be placed in the results page
   * @param resultsPage clipboard page to store the result
   */
  void executeQuery(String sql, ClipboardPage resultsPage) throws DatabaseException;

  /**
   * Runs an activity.
   *
   * @param params input parameters for the activity
   * @param accessPage redirector page
   * @param outputParams output parameters for the activity
   */
  void runActivity(StringMap params, ClipboardPage accessPage, ParameterPage outputParams);

  /**
   * Populates the page with change information.
   *
   * @param page page to update with information
   */
  void populateChangeInformation(ClipboardPage page);

  /**
   * Fetches list of instances for multiple keys on a specified table
   *
   * @param dataProvider data provider
   * @param tableClass table for which list of instances needs to be fetched
   * @param keyName key name
   * @param keys list of keys to be fetched
   * @return list of the pages for affected instances
   */
  List<ClipboardPage> fetchInstancesForClass(
      PRDataProviderForModules dataProvider, String tableClass, String keyName, List<String> keys)
      throws DatabaseException;

  /** Restores clipboard declarative processing for the current thread's declarative network, if present. */
  void restoreClipboardDeclarativeProcessing();

  /** Disables clipboard declarative processing for the current thread's declarative network, if present. */
  void disableClipboardDeclarativeProcessing();

  /**
   * Delete the named page from the clipboard, if it exists.
   *
   * @param pageName The name of the page to delete.
   * @param loc An indication where to look for the page.
   */
  void deletePage(String pageName, ParameterPage loc);

  /**
   * Searches through the multi-system configuration for the database connection info corresponding
   * to the passed dataprovider.
   *
   * <p>WARNING: ONLY USE THIS METHOD IF YOU ARE FULLY AWARE THAT YOU CAN DO ONLY NATIVE QUERIES
   * WITH THE CONNECTION AND NOT PEGA ORM. MAY BREAK AT ANY POINT OF TIME WITHOUT PRIOR NOTICE.
   *
   * @param dataProvider dataprovider for which connection info needs to be fetched
   * @return returns the java.sql.Connection object encapsulated in a Pega abstraction
   * @throws DatabaseException
   */
  DatabaseConnection getDatabaseConnection(PRDataProviderForModules dataProvider)
      throws DatabaseException;

  /**
   * Removes only the single most severe status message, leaving any others in place.
   */
  void removeMostSevereStatusMessage();

  /**
   * Returns this thread's dictionary.
   *
   * <p>WARNING: ONLY USE THIS METHOD IF YOU ARE FULLY AWARE BEFOREHAND OF ITS POSSIBLE DANGERS.
   * MAY BREAK AT ANY POINT OF TIME WITHOUT PRIOR NOTICE.
   */
  Dictionary getDictionary();

  /**
   * @return DeclarativeContext
   */
  DeclarativeContext getDeclarativeContext();
  
  /**
   * Opens one instance identified by the key values in the map, reporting failures as
   * DatabaseException.
   */
  public ClipboardPage openByKeys(StringMap keyMap) throws DatabaseException;
  
  /**
   * @return Node Id
   */
  String getNodeId();

  /**
   * What {@link #manageQueueProcessor} does with the thread's queue processor management API.
   *
   * @param <R> the result type
   */
  @FunctionalInterface
  interface QueueProcessorAction<R> {
    R execute(IQueueProcessorManagementAPI api, PegaAPI pega) throws QueueProcessorManagementOperationsException;
  }
}
