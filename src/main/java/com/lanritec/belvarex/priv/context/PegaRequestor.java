package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.ClientPageLoadTracker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PegaRequestor extends PRRequestor
{
     /**
      * Registers this interface's source identifier with ModuleVersion when the interface is first
      * initialized; nothing in this file reads the value back.
      */
     final static String VERSION = ModuleVersion.register("$Id: PegaRequestor.java 184206 2016-03-29 08:56:09Z jdoe $");

     /**
      * Property name used as the key for the "use current access group for child" option; kept as
      * a constant so callers share one spelling.
      */
     static final String sUseCurrentAccessGroupForChild = "pzUseCurrentAccessGroupForChild";


    public  boolean  hasRecoverableRequestor();

    /**
     * The transaction ID form exists so a saved object can later be found again through
     * recoverWorkInProgress.
     */
    public  void      saveWorkInProgress(ClipboardPage aFailObject);

    public  void      saveWorkInProgress(ClipboardPage aFailObject, String aTransactionId);

    public  ClipboardPage recoverWorkInProgress(String aTransactionId);
    
    public  void removeInactiveThread(String aThread);
    
    public int getThreadCount();
    
    /** Set the mode to enable/disable the "show me insert" daemon for this
     *  requestor. When the argument is true, it means that the daemon is
     *  on; when it is false, the daemon is off. This method returns the
     *  previous enablement mode.
     */
    public boolean setShowMeInsertEnabled(boolean aMode);
    
    /** Get the current setting of the "Show me insert" enablement. A true
     *  return means that the daemon is on; a false return means that the
     *  daemon is off.
     */
    public  boolean isShowMeInsertEnabled();
    
    
    /** Set the mode to enable/disable the "show me property" daemon for this
     *  requestor. When the argument is true, it means that the daemon is
     *  on; when it is false, the daemon is off. This method returns the
     *  previous enablement mode.
     */
    public boolean setShowMePropertyEnabled(boolean aMode);
    
    /** Get the current setting of the "Show me property" enablement. A true
     *  return means that the daemon is on; a false return means that the
     *  daemon is off.
     */
    public  boolean isShowMePropertyEnabled();

    /** Set the mode to enable/disable the "show me declarative" daemon for this
     *  requestor. When the argument is true, it means that the daemon is
     *  on; when it is false, the daemon is off. This method returns the
     *  previous enablement mode.
     */
    public boolean setShowMeDeclarativeEnabled(boolean aMode);
    
    /** Get the current setting of the "Show me declarative" enablement. A true
     *  return means that the daemon is on; a false return means that the
     *  daemon is off.
     */
    public  boolean isShowMeDeclarativeEnabled();

    /** Set the mode to enable/disable the "show me field value " daemon for this
     *  requestor. When the argument is true, it means that the daemon is
     *  on; when it is false, the daemon is off. This method returns the
     *  previous enablement mode.
     */
    public boolean setShowMeFieldValueEnabled(boolean aMode);
    
    /** Get the current setting of the "Show me field value" enablement. A true
     *  return means that the daemon is on; a false return means that the
     *  daemon is off.
     */
    public  boolean isShowMeFieldValueEnabled();

    public void setFlowDebuggerEnabled(boolean flag);
    
    public boolean isFlowDebuggerEnabled();

    public boolean getProfileThisRequestor();
    
    public void setProfileThisRequestor(boolean enabled);


    /**
     * Support for diagnostic fields:
     */
    public Map getDiagnosticMap();

    public String getLastInputForDiagnostic();

    public String getLastActivityStepForDiagnostic();

    public List getTraceList();

    /**
     * When includeUnchanged is false, callers can expect entries without changes to be left out.
     */
    public HashMap getDiffStatistics(boolean includeUnchanged);
    
    public  void startRecording(ClipboardPage obj1);
    
    public  ClipboardPage getSnapshot(ClipboardPage obj1);
    
    public  ClipboardPage stopRecording();

    public boolean  isRecording();
    
    /**
     * Expected to return a time value distinct from earlier calls on this requestor, so it can
     * serve as a unique key.
     */
    public long currentTimeUnique();

    /** Set if the show me validation is enabled.
     *  An enablement value of "true" means that validation of inputs
     *  is turned on. A value of "false" means that validation of
     *  inputs is turned off.
     */
    public  void setShowMeValidationEnabled(boolean aMode);

    /** Check if the show me validation is enabled.
     * @return true means that validation of inputs is turned on for all pages.
     * <p>
     * False means that validation of inputs is turned off.
     */
    public boolean isShowMeValidationEnabled();

    /**
     * Builds a page of the given class for this requestor; aAccessGroup and aUseCurrentAccessGroup
     * choose which access group the page is created under.
     */
    public ClipboardPage createRequestorPage(String aClassName,
                                             String aAccessGroup,
                                             boolean aUseCurrentAccessGroup);
    /**
     *  Determine if a requestor is a child requestor.
     */
    public boolean isChildRequestor();

    /** setTableCreationDisabled
     *  Set to true if creation of tables used to hold secondary pages of clipboard
     *  properties is not acceptable to this requestor.
     */
    public void setTableCreationDisabled( boolean flag );

    public boolean isTableCreationDisabled();
    
    /*
     * @see com.lanritec.belvarex.pub.context.PRRequestor#removeDeclarativePage(String)
     * 
     */
    @Override
    public boolean removeDeclarativePage(String pageName);

    /*
     * Removes Declare_ThreadFamilyReadOnly data pages from the cache
     */
    public boolean removeThreadFamilyReadOnlyDataPage(String pageName);
    
    /*
     * Removes Declare_ThreadFamilyLoadOnly data pages from the cache
     */
    public boolean removeThreadFamilyLoadOnlyDataPage(String pageName);

    /*
     * Removes Node Declare data pages from the cache
     */
    public boolean removeNodeDeclarePage(String pageName);
    
    /**
     * GetBackgroundPAL : get a background pal.
     * PAL can be exercised outside activity
     */
    public PAL getBackgroundPAL();

    /**
     * Queues an activity to run in the background for this requestor and returns an opaque handle;
     * IncompatibleClassException signals that the primary page does not fit the activity's class.
     */
    public Object queueBatchActivity(String actName, String aInitMethod,
                                     ParameterPage params, ClipboardPage primaryPageIn, List paramPages,
                                     boolean bSharePrivilege,
                                     String aAppHash, String aHomeContext)
                                     throws IncompatibleClassException;

    /**
     * Blocking form of queueBatchActivity; it takes no application hash or home context, so
     * callers that need those must use the non-blocking form.
     */
    public Object queueBatchActivityBlocking(String actName, String aInitMethod,
                                             ParameterPage params, ClipboardPage primaryPageIn, List paramPages,
                                             boolean bSharePrivilege)
                                             throws IncompatibleClassException;


    public String getTenantIDHash();
    
    public String getTenantName();
    
    /**
     * 
     * @return encoded Hashed application ID 
     */
    public String getSharedTenantIDHash();

    /**
     * Node-scoped removal that also names the node; the single-argument form is declared
     * separately.
     */
    public boolean removeNodeDeclarePage(String pageName, String aNodeName);

    /**
     * GetAlertSessionCount - get alert session count
     */
    public int getAlertSessionCount();
    
    /**
     * GetAlertSessionReported - get alert reported
     */
    public int getAlertSessionReported();
    
    public int getServiceRequestorCount();

    public int getSnapshotIndex();
    
    /**
     * IncrementAlertSessionCount - increment alert session count
     * return the session count number
     */
    public int incrementAlertSessionCount();
    
    /**
     * HasNewAlerts - check if there are alerts not yet displayed
     */
    public int hasNewAlerts();
    
    /**
     * QueueRecentsForSave - queue recents for saving
     */
    public void queueRecentsForSave(String obj1, ClipboardPage obj2);
    
    /**
     * QueueRecentsForDelete - queue recents for deleting
     */
    public void queueRecentsForDelete(ClipboardPage obj1);

    /**
     * GetRecentsQueuedForSave - get recents queued for saving
     */    
    public Map getRecentsQueuedForSave();
    
    /**
     * GetRecentsQueuedForDelete - get recents queued for deleting
     */  
    public List getRecentsQueuedForDelete();
    
    /**
     * cleanUpAllThreads
     */
    public void cleanUpAllThreads(String... commonTranslatorId);
    
    /**
     * getThreadFamilyPageNames
     */
    public Set getThreadFamilyPageNames(String aThreadFamilyName);
     
     /**
      * getAndResetQueryStringForRedirect()
      */
     String getAndResetQueryStringForRedirect();
     
     /**
      * processClientPerformanceStats()
      */
     void processClientPerformanceStats(int iPageLoadTime, String aProcessedStatsData);
     
     /**
      * incrementClientPerformanceStats()
      */
     void incrementClientPerformanceStats();
     
     /**
      * 
      * @return client page load tracker
      */
     ClientPageLoadTracker getClientPageLoadTracker();

     /**
      * Distinguishes associate requestors from ordinary ones; isChildRequestor covers a separate
      * distinction.
      */
     boolean isAssociateRequestor();
     
     /**
      * 
      * @param dpName  data page name
      * @param pyAppName app name
      * @param sParam secret
      * @return is dpName registered in pyAppName
      */
     boolean isStreamRegisteredForTamperingMitigation(String dpName, String pyAppName, String sParam);

     /**
      * 
      * @param aPublicApi 
      * @return true if stream registered
      */
     boolean extractStreamParamsAndValidateIfStreamRegistered(PublicAPI aPublicApi);

	/**
	 * This methods will be used to set the requestor tenantName
	 * @param tenentName as String
	 */
	void setTenantName(String tenentName);
	
    
    /**
     * This method returns all the registered keys, stream names and classes
     * @param aApi PublicApi
     * @return registered keys, stream names and classes as a string
    */
	public String getQueryParamRegistryDump(PublicAPI aApi);
}
