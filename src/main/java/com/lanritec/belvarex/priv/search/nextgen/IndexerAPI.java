package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * <p>
 * This interface exposes APIs for interacting with the indexing system.
 * </p>
 */
public interface IndexerAPI {

  /** The version. */
  public static final String VERSION = ModuleVersion.register("$Id: IndexerAPI.java 145635 2015-07-27 06:15:19Z TaylorReed $");

  /**
   * <p>
   * This will build the default index. See {@link GlobalPath#getDefaultIndex()}
   * for information on default index.
   * </p>
   *
   * @param force
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   */
  void buildIndex(boolean force);

  /**
   * <p>
   * This will build the default index. See {@link GlobalPath#getDefaultIndex()}
   * for information on default index. This is the method that should be used
   * when we need to specify 'mode' as well as a list of classes.
   * </p>
   *
   * @param force
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   * @param oMode
   *          Specify how to handle list of classes say 'all' of them or
   *          'include' these 'in the list'.
   * @param composedClassList
   *          The class list. IAC on Work cannot be combined with other IACs
   *          '!'.
   */
  void buildIndex(boolean force, IndexMode oMode, List<String> composedClassList);

  /**
   * Entry point that takes its arguments from a parameter page rather than typed arguments.
   */
  @SuppressWarnings("javadoc")
  void _buildIndex(ParameterPage parameters);
  
  /**
   * Parameter-page counterpart of syncIndex.
   */
  @SuppressWarnings("javadoc")
  void _syncIndex(ParameterPage parameters);

  /**
   * <p>
   * Creates or updates the default index. See
   * {@link GlobalPath#getDefaultIndex()} for information on default index.
   * </p>
   *
   * @param reindex
   *          The reindex flag
   */
  void syncIndex(boolean reindex);

  /**
   * Cancel the default indexing process.
   *
   * @param block
   *          Block on this cancel operation.
   */
  void cancel(boolean block);

  /**
   * Wait for the indexing operation to finish.
   *
   * @param reset
   *          if true, will call reset() on latch till completion.
   * @throws InterruptedException
   *           the interrupted exception
   */
  void waitTillCompletion(boolean reset) throws InterruptedException;

  
 

  /**
   * Wait for the indexing operation to finish without resetting.
   *
   * @throws InterruptedException
   *           the interrupted exception
   */
  void waitTillCompletion() throws InterruptedException;

  /**
   * Get the default request status.
   *
   * @return The request status
   */
  RequestStatus getRequestStatus();

  
  /**
   * Updates the default index using the given action page.
   *
   * @param oActionPage
   *          The action page
   */
  
  void updateIndex(ClipboardPage oActionPage);  
  
  
  /**
   * Get the default index status.
   *
   * @return The default index status
   */
  IndexStatus getIndexStatus();
  

  /**
   * Retrieves the last sync request status, if it exists
   *
   * @return The request status
   */
  RequestStatus getSyncRequestStatus();

  /**
   * <p>
   * This will build the indicated index.
   * </p>
   *
   * @param indexDetails
   *          Provides detail of the index to be built
   * @param force
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   */
  void buildIndex(IndexDetails indexDetails, boolean force);

  /**
   * <p>
   * This will build the indicated index.
   * </p>
   *
   * @param indexDetails
   *          Provides detail of the index to be built. If the indices are null,
   *          then this implies the default index is to be built.
   * @param force
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   * @param oMode
   *          Specify how to handle list of classes say 'all' of them or
   *          'include' these 'in the list'.
   * @param composedClassList
   *          The class list. IAC on Work cannot be combined with other IACs
   *          '!'.
   */
  void buildIndex(IndexDetails indexDetails, boolean force, IndexMode oMode, List<String> composedClassList);

  /**
   * <p>
   * This will build the indicated index.
   * </p>
   *
   * @param indexDetails
   *          Provides detail of the index to be built. If the indices are null,
   *          then this implies the default index is to be built.
   * @param force
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   * @param oMode
   *          Specify how to handle list of classes say 'all' of them or
   *          'include' these 'in the list'.
   * @param composedClassList
   *          The class list. IAC on Work cannot be combined with other IACs
   *          '!'.
   * @param subclassIndexMode
   *          True or False based on drop-down value
   */
  void buildIndex(IndexDetails indexDetails, boolean force, IndexMode oMode, List<String> composedClassList, boolean subclassIndexMode);

  /**
   * <p>
   * Creates or update the indicated index.
   * </p>
   *
   * @param indexDetails
   *          Provides detail of the index to be built
   * @param reindex
   *          Delete index if it exists prior to creation. Also, ignore any
   *          state issues such as running or stopped.
   */
  void syncIndex(IndexDetails indexDetails, boolean reindex);

  /**
   * Cancel the indicated index process.
   *
   * @param indexDetails
   *          Provides detail of the index to be built
   * @param block
   *          Whether or not to wait for cancel to finish
   */
  void cancel(IndexDetails indexDetails, boolean block);

  /**
   * Get the indicated index status.
   *
   * @param indexDetails
   *          Provides detail of the index requested
   * @return the indicated index status
   */
  IndexStatus getIndexStatus(IndexDetails indexDetails);

  /**
   * Updates the indicated index using the given action page.
   *
   * @param indexDetails
   *          Provides detail of the index to be updated
   * @param oActionPage
   *          The action page
   */
  void updateIndex(IndexDetails indexDetails, ClipboardPage oActionPage); 
  
  /**
   * Processes a page of index entries. This will either reside in a Java page
   * list property, or in the workpagelist on the clipboard.
   *
   * @param requestPage
   *          The request page
   */
  void processBatchIndexRequestFromPage(ClipboardPage requestPage);

  /**
   * Processes the reindexing message
   */
  void processReindexMessage(ClipboardPage requestPage);

  /**
   * Processes given class for reindexing
   * @param requestPage
   *          The request page
   */
  void processClassForReindexing(ClipboardPage requestPage);
}
