package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This is the fundamental data holder for a "user" of the API Every PRRequestor
 * is capable of owning one or more PRThreads which actually performs the normal
 * work.
 * 
 * @see PRNode
 * @see PRThread
 */

public interface PRRequestor extends PageDirectory {
	
	@SuppressWarnings("hiding")
	static final String VERSION = ModuleVersion.register("$Id: PRRequestor.java 136454 2015-05-15 16:04:59Z RileyHart $");

    /**
     * Name of the thread a requestor uses when no other thread is named.
     */
    static final String sDefaultThread = "STANDARD";
    static final String sTypeApplication = "APP";
    static final String sTypeBatch = "BATCH";
    static final String sTypeBrowser = "BROWSER";
    static final String sTypePortal = "PORTAL";
    static final String sTypeAsyncProcessor = "ASYNCPROCESSOR";
    // magic tag to indicate new thread to be created
    static final String sNewThread = "_new";
    
    /**
     * Enumeration of requestor types: {@link RequestorType#APP}, {@link RequestorType#BATCH},
     * {@link RequestorType#PORTAL}, {@link RequestorType#BROWSER} and {@link RequestorType#ASYNCPROCESSOR}.
     * {@link RequestorType#toEnum(java.lang.String)} converts a string value into an enum item.
     */
    public enum RequestorType {
    	/**
    	 * Each display value equals the constant's own name, so toEnum, which uses valueOf on the
    	 * constant name, accepts the same strings that getDisplayValue returns.
    	 */
    	APP(sTypeApplication),
    	BATCH(sTypeBatch),
    	BROWSER(sTypeBrowser),
    	PORTAL(sTypePortal),
    	ASYNCPROCESSOR(sTypeAsyncProcessor);
    	
    	private String displayValue;
    	
    	private RequestorType(String strValue) {
    		this.displayValue = strValue;
    	}
    	
    	/**
    	 * Converts string into a requestor type enum instance.
    	 * @param strValue - value to convert. If null or blank, null is returned, otherwise the strValue is passed to valueOf to convert
    	 * to enum
    	 * @return requestor type enum instance with given value. May be null.
    	 * @throws IllegalArgumentException - if the value matches no requestor type
    	 * 
    	 */
    	public static RequestorType toEnum(String strValue){
    		// Null, empty and whitespace-only input all map to null rather than throwing.
    		if(StringUtils.isBlank(strValue)){
    			return null;
    		} else {
    			// valueOf is case-sensitive and exact, so "batch" or " BATCH" with padding throws
    			// IllegalArgumentException; only blank strings are filtered out first.
    			return RequestorType.valueOf(strValue);
    		}
    	}
    	
    	public String getDisplayValue(){
    		return displayValue;
    	}
    }


    /**
     * These values are the only results getTextOrientation is documented to return; callers may
     * switch on them, so renumbering changes their meaning.
     */
    static final int ORIENTATION_LEFT_TO_RIGHT = 0;
    static final int ORIENTATION_RIGHT_TO_LEFT = 1;
    static final int ORIENTATION_UNKNOWN = 2;

    /**
     * Get the PRThread belonging to this PRRequestor, matching the passed thread
     * id, or null.
     * 
     * @param threadName
     *            the name of the thread to look for
     * @return the matching thread, or null
     */
    public PRThread getThread(String threadName);

    /**
     * return the clipboard page representing this requestor
     * 
     * @return The requestor clipboard page
     */
    public ClipboardPage getRequestorPage();

    /**
     * Return the "authorization handle" for the operator associated with this
     * requestor
     * 
     * @return The operator-specific authorization handle
     */
    public PRAuthorization getAuthorizationHandle();


    /**
     * Queue up a batch activity. Do not assign any child pages to it - just
     * start and go.
     * 
     * @param aActivityClass
     *            The name of the new activity to run
     * @param aActivityName
     *            Optional name of the new activity. If null, name will be
     *            derived from class.
     * @param aParameters
     *            Any parameters for the new activity (or null)
     */
    public void queueBatchActivity(String aActivityClass, String aActivityName, ParameterPage aParameters);

    /**
     * Queue up a batch activity. Copy indicated source pages to the new
     * activity and then come back and copy them back when done
     * 
     * @param aActivityClass
     *            The name of the new activity to run
     * @param aActivityName
     *            Optional name of the new activity. If null, name will be
     *            derived from class.
     * @param aParmMap
     *            Any parameters for the new activity (or null)
     * @param aIncomingPages
     *            Any incoming pages to be copied to the child requestor
     * @return Object representing the running activity. This parameter can be
     *         used to wait for completion or to force an abort.
     */
    public Object queueBatchActivity(String aActivityClass, String aActivityName, ParameterPage aParmMap,
            ClipboardPage aIncomingPages);

    /**
     * Queue up a batch activity. Copy indicated source pages to the new
     * activity and then come back and copy them back when done
     * 
     * @param aActivityClass
     *            The name of the new activity to run
     * @param aActivityName
     *            Optional name of the new activity. If null, name will be
     *            derived from class.
     * @param aParmMap
     *            Any parameters for the new activity (or null)
     * @param aIncomingPages
     *            Any incoming pages to be copied to the child requestor
     * @param aOutgoingPageNames
     *            List of outgoing pages to be copied from the child requestor
     *            upon completion
     * @param aRunInParent
     *            Whether the batch activity is run in the parent requestor
     * 
     * @return Object representing the running activity. This parameter can be
     *         used to wait for completion or to force an abort.
     * 
     * @throws IncompatibleClassException
     */
    public Object queueBatchActivity(String aActivityClass, String aActivityName, ParameterPage aParmMap,
            ClipboardPage aIncomingPages, List aOutgoingPageNames, boolean aRunInParent)
            throws IncompatibleClassException;

    /**
     * Stop a running batch activity.
     * 
     * @param aTask
     *            The running activity to stop. This should be a task reference
     *            returned when the activity was queued by queueBatchActivity.
     */
    public void stopBatchActivity(Object aTask) throws PRNoSuchChildException;

    /**
     * Stop all running batch activities.
     */
    public void stopBatchActivities();

    /**
     * Wait for a queued activity to complete.
     * 
     * @param aTask
     *            The task returned when the activity was queued
     */
    public void waitOnBatchActivity(Object aTask) throws PRNoSuchChildException;

    /**
     * Wait for a queued activity to complete.
     * 
     * @param aTask
     *            The task returned when the activity was queued
     * @param timeoutValue
     *            amount of time to wait before assuming timeout
     * @throws PRNoSuchChildException
     * @throws PRTimeoutExpiredException
     */
    public void waitOnBatchActivity(Object aTask, long timeoutValue) throws PRNoSuchChildException,
            PRTimeoutExpiredException;

    /**
     * Waits for all batch activities queued by this requestor to complete
     */
    public void waitOnAllBatchActivities();

    /**
     * Waits for all batch activities queued by this requestor to complete
     */
    public void waitOnAllBatchActivities(long timeoutValue) throws PRTimeoutExpiredException;

    /**
     * Stop a running asynchronous thread activity.
     * 
     * @param aTask
     *            The running activity to stop. This should be a task reference
     *            returned when the activity was queued by
     *            queueAsyncActivityOnThread.
     */
    public void stopAsyncThreadActivity(Object aTask) throws PRNoSuchChildException;

    /**
     * Stop all running asynchronous thread activities.
     */
    public void stopAsyncThreadActivities();

    /**
     * Wait for a queued activity to complete.
     * 
     * @param aTask
     *            The task returned when the activity was queued
     */
    public void waitOnAsyncThreadActivity(Object aTask) throws PRNoSuchChildException;

    /**
     * Wait for a queued activity to complete.
     * 
     * @param timeoutValue
     *            Time to wait before timeout
     * @param aTask
     *            The task returned when the activity was queued
     * @throws PRNoSuchChildException
     * @throws PRTimeoutExpiredException
     */
    public void waitOnAsyncThreadActivity(Object aTask, long timeoutValue) throws PRNoSuchChildException,
            PRTimeoutExpiredException;

    /**
     * Waits for all asynchronous thread activities queued by this requestor to
     * complete
     */
    public void waitOnAllAsyncThreadActivities();

    /**
     * Waits for all asynchronous thread activities queued by this requestor to
     * complete
     */
    public void waitOnAllAsyncThreadActivities(long timeoutValue) throws PRTimeoutExpiredException;

    /**
     * Removes specified list of pages from the requestor.
     * 
     * @param pagesToCopy
     *            the pages to remove
     */
    public void removeAllPages(Vector pagesToCopy);

    /**
     * Get the diagnostic ID for this requestor
     */
    public String getDiagID();

    /**
     * Get the id of this requestor
     * 
     * @return requestor id
     */
    public String getId();

    /**
     * Get the type of this requestor.
     * 
     * @return The type, such as sTypeApplication, sTypeBatch,
     *         sTypeBrowser, sTypePortal or sTypeAsyncProcessor.
     */
    public String getTypeName();

    /**
     * Get whether or not this is a batch type requestor.
     * 
     * @return Return true if this is a batch requestor; false otherwise.
     */
    public boolean isBatchType();

    /**
     * Get whether or not SHOW methods are suppressed.
     * 
     * @return The (internal) state of the Suppress flag
     * 
     */
    public boolean getSuppressShowMethod();

    /**
     * Set whether or not to suppress SHOW methods
     * 
     */
    public void setSuppressShowMethod(boolean aSuppressFlag);

    /**
     * Get the node object that this requestor is attached to.
     * 
     * @return the node object
     */
    public PRNode getNode();

    /**
     * Get the PAL instance that this requester is using
     * 
     * @return PAL object for this requester
     */
    public PAL getPAL();

    /**
     * Get the set of thread names for threads belonging to this requestor
     * 
     * @return The Set (of String) naming the threads
     */
    public Set getThreadNames();

    /**
     * Determines whether a personal RuleSet is currently in use by this
     * requestor.
     */
    public boolean hasPersonalRuleset();

    /**
     * This method returns the encoded user id
     */
    public String getEncodedUserId();

    /**
     * Get String signifying the RuleSet list that this requestor is using.
     * 
     * @return String containing encoded RuleSet List
     */
    public String getEncodedRuleSetList();

    /**
     * Returns the RuleSet list in processed form, as opposed to the encoded form from
     * getEncodedRuleSetList.
     */
    public String getProcessedRuleSetList();

    /**
     * Get indication of text orientation this requestor is using. The
     * constants indicate the direction that text is normally written.
     * 
     * @return an ORIENTATION_* constant
     */
    public int getTextOrientation();

    /**
     * Set whether the database byte governor is ignored
     * 
     * @param aFlag
     *            Whether to ignore the database byte governor
     * 
     */
    public void setIgnoreDBByteGovernor(boolean aFlag);

    /**
     * Return whether the database byte governor is ignored
     * 
     * @return true if the database byte governor is ignored
     */
    public boolean isIgnoreDBByteGovernor();

   
    /**
     * recover the current user selected locale
     * 
     * @return The locale name
     */
    public String getLocale();

    /**
     * Removes the action request registrar registered under the given key.
     */
    public void removeActionRequestRegistrar(String aString);

    /**
     * Queues an asynchronous activity on the named thread.
     * 
     * @param threadName
     *            -- The name of the thread on which to queue the asynchronous
     *            activity
     * @param activityName
     *            -- The name of the activity to be run.
     * @param parmMap
     *            -- The parameter page to be associated with the activity
     *            to be run.
     * @param aIncomingPages
     *            -- Incoming pages for the activity.
     * @param aSourcePageList
     *            -- A list of the pages to be copied to the child
     *            thread context.
     * @return -- The proxy object representing the asynchronously running
     *         activity.
     **/
    public Object queueAsyncActivityOnThread(String threadName, String activityName, ParameterPage parmMap,
            ClipboardPage aIncomingPages, List aSourcePageList);

    /**
     * Performs an on-demand quiesce.
     */
    public void performOnDemandQuiesce();

    /**
     * Returns the number of shared page locks held by the requestor
     * 
     * @return number of locks held
     */
    public int getSharedPageLocksHeld();

    /**
     * Returns whether this is a multi-thread requestor
     */
    public boolean isMultiThreadRequestor();

    /**
     * 
     * Returns correlation id.
     * 
     * @return correlation id.
     */
   public String getCorrelationId();

    /**
     * Sets correlation id.
     */
   public void setCorrelationId(String id);
   
   /**
    * Resets correlation id.
    * 
    */
   void resetCorrelationId();
   
   /**
       * This method registers the String types streams that need to be considered for XSS validation when they are
       * returned to the presentation tier.
       * @param stream
       * @param params
       */
    void registerStreamForTamperingMitigation(String stream, StringMap params);
}
