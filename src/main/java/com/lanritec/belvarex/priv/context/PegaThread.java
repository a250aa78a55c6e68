package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface PegaThread extends PRThread
{
  final static String VERSION = ModuleVersion.register("$Id: PegaThread.java 192150 2016-05-11 08:44:27Z asmith $");

  /**
   * Copies the named page into the destination thread, which is identified by its name.
   */
  public void copyPageToAnotherThread(String theCopyPage, String aDestThread);

  public void copyPageFromAnotherThread(String theCopyPage, String aSrcThread);

  public Set getPassivatedPageNames();

  /**
   * Looks up a data page only if it is already present, without triggering a load; the
   * ParameterPage form selects a parameterized instance.
   */
  public ClipboardPage findDataPageWithoutLoading(String aTargetName);
  
  public ClipboardPage findDataPageWithoutLoading(String aTargetName,ParameterPage aRefetch);
  
  public Set getThreadDeclarativePageNames();
  
  public Set getNodeDeclarativePageNames();
  
  public Set getRequestorDeclarativePageNames();
  
  public Set getThreadLoadOnlyDeclarativePageNames();
  
  public Set getRequestorLoadOnlyDeclarativePageNames();

  public boolean isDestroyed();

  /** Determines if the "show me insert" daemon is blocked for this thread.
   */
  public  boolean  isShowMeInsertBlocked();

  /** Determines if the "show me property" daemon is blocked for this thread.
   */
  public  boolean  isShowMePropertyBlocked();

  /** Determines if the "show me declarative" daemon is blocked for this thread.
   */
  public  boolean  isShowMeDeclarativeBlocked();

  /** Determines if the "show me field value" daemon is blocked for this thread.
   */
  public  boolean  isShowMeFieldValueBlocked();

  /** Enable or disable the "show me insert" daemon for this thread.
   *  @return the daemon state before the change was made.
   *          true if the daemon was previously blocked
   *          false if the daemon was previously unblocked
   */
  public  boolean blockShowMeInsert(boolean aMode);

  /** Enable or disable the "show me property" daemon for this thread.
   *  @return the daemon state before the change was made.
   *          true if the daemon was previously blocked
   *          false if the daemon was previously unblocked
   */
  public  boolean blockShowMeProperty(boolean aMode);

  /** Enable or disable the "show me declarative" daemon for this thread.
   *  @return the daemon state before the change was made.
   *          true if the daemon was previously blocked
   *          false if the daemon was previously unblocked
   */
  public  boolean blockShowMeDeclarative(boolean aMode);

  /** Enable or disable the "show me field value" daemon for this thread.
   *  @return the daemon state before the change was made.
   *          true if the daemon was previously blocked
   *          false if the daemon was previously unblocked
   */
  public  boolean blockShowMeFieldValue(boolean aMode);


  public  Date getRuleDateOverride();


  @Override
  public Map getStepChangeList();


  /** Validate that the specified transaction ID (TID) is valid.
   *
   *  @param aTID      the transaction ID to validate.
   *  @param aURLPath  the URL path in which the validation is occurring;
   *                   this param is only used for debug output.
   *
   *  @return true if valid; false if not.
   */
  public boolean validateTransactionId(String aTID, String aURLPath);


  // for ClipboardPage to let the thread know when an input ref is inserted,
  // so that we can check it against the input list while validating the TID.
  public void noteInputProperty(String aInput);

  public void clearAuthorizedInputRefsForPage(String aPageName);


  /* Support for interactive test mode.
   *
   *  1) Request generation of simplified page metadata for pages.
   *  2) See if such simplified page metadata is desired.
   */
  public boolean setPageMetaDataCollection(boolean enabled);
  public boolean pageMetaDataCollectionEnabled();


  /*
   * Allow the current thread to be associated with a thread family that is
   * identified by a thread family name.
   */
  public String getThreadFamilyName();

  /**
   * Joins this thread to the family named aNewName; removeFromThreadFamily undoes the membership.
   */
  public void   promoteToThreadFamily(String aNewName);

  public void   removeFromThreadFamily();
  
  /*
   * this thread committed
   */
  public void noteThreadCommitted();
  
  /**
   * The parsedPageNames form accepts page names that the caller has already split up, so they need
   * not be parsed again.
   */
  public ClipboardPage getGatewayPage(String gatewayForPage, Map inputMap);
  public ClipboardPage getGatewayPage(String gatewayForPage, Map inputMap, String[] parsedPageNames);
  public String getGatewayPageName(String gatewayForPage, Map inputMap);
  public boolean isPageInGatewayCache(ClipboardPage aPage);

  public boolean isTrackingActivatedPages();
  public void setTrackActivatedPages(boolean isTracting);
  public void handleActivatedPagesDuringPassivation();

  @Override
  public ClipboardPage createPageForPageNew(String className, String pageName);
  /**
   * skipValidate lets the caller create the page without running the usual validation step.
   */
  public ClipboardPage createPageForPageNew(String className, String pageName, boolean skipValidate);

  /**
   * Is declarative page ready to use in thread ?
   */
  public boolean isDeclarePageReady(String aDPName, boolean forceAsyncExec);

  /**
   * ParameterPage form of the readiness check, for parameterized declarative pages.
   */
  public boolean isDeclarePageReady(String aDPName, ParameterPage params);

    /**
     * Is the given page name a declarative page.
     *
     * @param aPageName for querying
     * @return true if given page is declarative
     */
  public boolean isDeclarativePageName(String aPageName);


    /**
     * Is the given page name asynchronous declarative page.
     *
     * @param aPageName for querying
     * @return true if given page is asynchronous declarative page
     */
    @Deprecated
    public boolean isAsyncDeclarativePageName(String aPageName);

  public int getSizeOfDeclarePageCache();

  public void setDisableDataPageLoading(boolean aDisable);

  public boolean getDisableDataPageLoading();
  
  //depreciated -- disabling data page re-loading now disables all types of data pages
  @Deprecated
  public void setDisableDataPageReLoading(boolean aDisable);

  //depreciated --  disabling data page re-loading now disables all types of data pages
  @Deprecated
  public boolean getDisableDataPageReLoading();

  //depreciated -- this was DP specific connections
  @Deprecated
  public void clearSavedConnections();

  public boolean getDisableAutoChaining();
  public void setDisableAutoChaining(boolean aAutoChaining);

  /**
   * "dataPageExtension" used in Activity to prohibit clipboard or other activities 
   * to execute and deadlock during processing.
   */
  public void disableClipboardDeclarativeProcessing();
  /**
   * Paired with isBACValidationDisabled; whether restoreClipboardDeclarativeProcessing also
   * re-enables it is not stated here.
   */
  public void disableBACValidation();
  public boolean isBACValidationDisabled();
  public void restoreClipboardDeclarativeProcessing();

  /**
   * The booleans returned by start and stop are expected to report the recording state, so nested
   * callers can tell whether they began the recording.
   */
  public boolean startRecordingDataPageAccess();
  public boolean stopRecordingDataPageAccess();
  public Set<DataPageAccessDetail> getRecordedDataPagesDetails();


  /**
   * Critical area synchronization
   *
   *  Step 1: declare area -> begin critical area:
   *
   *    int id = thrd.beginCriticalArea(true);
   *
   *  Step 2: release critical area
   *
   *    thrd.endCriticalArea(true, id);
   *
   *  Remarks - don't use try/finally block
   *
   */
  public int beginCriticalArea(boolean onBROD);

  /**
   * The id passed here must be the one returned by the matching beginCriticalArea call, with the
   * same onBROD value.
   */
  public void endCriticalArea(boolean onBROD, int id);

  public DeclarativeMetadataUtil getDeclarativeMetadataUtil();

  /**
   * @param aQueryStringRegistry map of query string
   */
  public void registerQueryString(Map<String, String> aQueryStringRegistry);

  /**
   * @param aDataPageName DataPageName
   * @param aQueryStringRegistry map of query string
   */
  public void registerQueryString(String aDataPageName, Map<String, String> aQueryStringRegistry);
  
  /**
   * This method will validate the queryString with the registered query string
   * @param anActualEscapedMap ActualEscaped query string
   * @param aIsAddInternalQueryParamToUnRegistrySection boolean to decide to use internal query param to anActualEscaped Map or not
   * @return is queryStringRegistered or not
   */
  public boolean isQueryStringRegistered(Map<String, String> anActualEscapedMap, boolean aIsAddInternalQueryParamToUnRegistrySection);
  
/**
 * This method will reset the QueryStringRegistration flag to false.
*/
public void resetQueryStringRegistration();
}
