package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Defines the contract that has the utility methods that help in offline wrap.
 */
public interface IOfflineUtils
{
  /**
   * Fields declared in an interface are implicitly public, static and final, so this is a constant
   * like the explicit ones elsewhere.
   */
  String VERSION = ModuleVersion.register("$Id: IOfflineUtils.java 0 2019-10-10 14:59:49Z - $");

  /**
   * @return true if signature can be packaged offline
   */
  boolean canPackageSignatures();
  /**
   * Makes a database call to the client store and retrieves the all the Assignments, WorkItems, Signatures,
   * CaseTypes and Flows that are stored in the client-side store.
   */
  public void populateClientStoreSIIPs();
  
  /**
   * @return the name of the worklist page that should be used
   */
  public String getWorkListPageName();

  /**
   * Returns the single instance of a map containing assignments from the put in client-store run time configuration.
   *
   * @return a map containing assignments existing in client-store. The keys of the map are the assignmentKeys'.
   */
  public Map<String, ClipboardPage> getAssignmentSIIPs();

  /**
   * Returns the single instance of a map containing work items from the put in client-store run time configuration.
   *
   * @return a map containing work items existing in client-store. The keys of the map are the workItemKeys'.
   */
  public Map<String, ClipboardPage> getWorkItemSIIPs();

  /**
   * Returns the single instance of a map containing signatures from the put in client-store run time configuration.
   *
   * @return a map containing signatures existing in client-store. The keys of the map are the signatureKeys'.
   */
  public Map<String, ClipboardPage> getSignatureSIIPs();

  /**
   * Returns the single instance of a map containing case types from the put in client-store run time configuration.
   *
   * @return a map containing case types existing in client-store. The keys of the map are the case type names.
   */
  public Map<String, ClipboardPage> getCaseTypeSIIPs();

  /**
   * Returns the single instance of a map containing flows from the put in client-store run time configuration.
   *
   * @return a map containing flows existing in client-store. The keys of the map are the flows names.
   */
  public Map<String, ClipboardPage> getFlowSIIPs();

  /*
   * Makes a database call the client store to check if any starting flows exist, if so populates them.
   */
  public void populateStartingFlows();

  /*
   * If true at least one case type has Process Attachments Offline enabled.
   */
  public boolean hasProcessAttachmentsOfflineCases();

  /**
   * Handles the following two cases:
   * <p/>
   * a. Consider that there are no details on the client store so we will return true.
   * <p/>
   * b. If there are cases that need to be handled in the offline, (case type, level) found in the call to client store
   * will be populated into the State Instance Information Page(SIIP), and checked as per the information in SIIP.
   *
   * @return True if any class group is enabled offline else false.
   */
  public boolean hasOfflineEnabledCases();

  /**
   * Offline check for the optimistic mode, the counterpart of hasOfflineEnabledCases.
   */
  public boolean hasOptimisticOfflineEnabledCases();

  /**
   * Checks if cases can be processed offline.
   *
   * @return {@code true} if there are any offline cases, {@code false} otherwise.
   */
  public boolean hasOfflineAttachmentCases();

  /**
   * Handles the same functionality as hasProcessAttachmentsOfflineCases but also handles
   * the fact that cases can be set up to ONLY process attachments offline
   * @return True if attachments can be processed offline else false.
   */
  public boolean canProcessAttachments(String className);

  /*
   * Basically calls {@code hasOfflineEnabledCases} to check if the class group can be handled offline but excludes the
   * cases of PXP. This is used to check before doing the post processing weather to create an action record in Actions
   * table.
   *
   * @param className {@link String} representing the class name
   *
   * @return : checks the {@link Boolean} flag isOfflineEnabled in hasOfflineEnabledCases but ignores if the casetype
   * has ProcessPublicAttachments as true.
   */
  public boolean isOfflineEnabled(String className);

  /**
   * Per-class check for the optimistic mode, the counterpart of isOfflineEnabled.
   */
  public boolean isOptimisticOfflineEnabled(String className);

  /**
   * Returns a boolean flag to indicate if attachments are handled in offline
   *
   * @param className {@link String} representing the class name
   *
   * @return : the value of the {@link Boolean} flag is populated in {@link IOfflineUtils#hasOfflineEnabledCases} with a
   * check on isOfflineEnabled flag.
   */
  public Boolean isOfflineAttachmentEnabled(String className);

  /**
   * This method will check for OnlyPostprocessOnClient flag value from PreferenceInfo and return
   *
   * @return boolean OnlyPostprocessOnClient flag value
   */
  public Boolean isOnlyPostProcessOnClient(String className);

  /**
   * Marks that there are actions that happened wrt the list types.
   */
  public void setHasActions();

  /**
   * Calculates size of AppLaunch and DataSync call in bytes
   * @return
   *        long
   */
  public long getEstimatedFullSyncSize();

  /**
   * Populates the pages of DataSyncData with the appLaunch size, case size, maxcases and also with default values of
   * networkCallsCount, dataSyncCasesCount having values as 0 
   * @param resultPage
   * @param activityName
   * @param caseSize
   * @param maxCases
   */
  public void insertFullSyncSizeData(ClipboardPage resultPage,String activityName,int caseSize,long maxCases);

  /**
   * Helps to identify whether action happened on a list Type.
   */
  public boolean hasActions();
}
