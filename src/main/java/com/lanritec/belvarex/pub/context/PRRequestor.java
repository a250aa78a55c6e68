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
 * The essential execution environment for a thread.  A requestor contains
 * all of the thread's environment data, such as threads, the authorization,
 * and the node.
 *<p>
 * A thread's Requestor instance is most commonly retrieved as follows:
 *<pre><code>
 * PRRequestor requestor = thread.getRequestor();
 *</code></pre>
 * If this technique is used to retrieve the Requestor object, and the thread
 * happens to be a Standard thread, then the requestor returned is also known
 * as a Highlander Requestor.
 *
 * @see com.lanritec.belvarex.pub.context.PRAuthorization
 * @see com.lanritec.belvarex.pub.context.PRThread
 *
 */

public interface PRRequestor extends PageDirectory
{
    /**
     * Registered when the interface is initialised, recording this module's version.
     */
    String VERSION = ModuleVersion.register("$Id: PRRequestor.java 0 2019-10-10 14:59:54Z - $");

    /**
     * Held as a constant so it is present in the compiled class.
     */
    static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    // used by requestor initialization that provides different thread names
    final static String sDefaultThread = "STANDARD";

    // Possible types for the getTypeName() method
    static final String sTypeApplication  ="APP";
    /**
     * These values are what getTypeName returns and what RequestorType carries as display values.
     * Renaming one changes the stored and compared text.
     */
    static final String sTypeBatch        ="BATCH";
    /**
     * Matches the BROWSER constant of RequestorType.
     */
    static final String sTypeBrowser      ="BROWSER";
    /**
     * Matches the PORTAL constant of RequestorType.
     */
    static final String sTypePortal       = "PORTAL";
    /**
     * Matches the ASYNCPROCESSOR constant of RequestorType.
     */
    static final String sTypeAsyncProcessor = "ASYNCPROCESSOR";       // For Async Activities run on a separate dedicated "AsyncProcessor" requestor

    /** New thread - Create a new thread and pass a reference to it back to caller (usesd by queueBatchActivity and queueAsyncActivity)*/
    static final String sNewThread        ="_new";

    // Possible values returned by getTextOrientation()
    static final int ORIENTATION_LEFT_TO_RIGHT = 0;
    /**
     * Codes returned by getTextOrientation. A caller should treat UNKNOWN as its own case and not
     * assume left to right.
     */
    static final int ORIENTATION_RIGHT_TO_LEFT = 1;
    /**
     * UNKNOWN is 2, so a test such as "value != 0" counts it as right to left.
     */
    static final int ORIENTATION_UNKNOWN       = 2;

    /**
     * Each enum name equals its display value except APP, whose display value is the string held
     * in sTypeApplication.
     */
    static enum RequestorType {
        APP(sTypeApplication), BATCH(sTypeBatch), BROWSER(sTypeBrowser), PORTAL(sTypePortal), ASYNCPROCESSOR(sTypeAsyncProcessor);

        /**
         * Set only by the constructor and never changed afterwards.
         */
        private String displayValue;

        /**
         * Takes the display text from one of the sType constants above.
         */
        RequestorType(String text) {
        	this.displayValue = text;
        }

        /**
         * Converts a string to a RequestorType by matching the enum constant name, not the display
         * value.
         */
        public static RequestorType toEnum(String stringValue) {
			// A null, empty or blank input gives null, not an exception.
			if (StringUtils.isBlank(stringValue)) {
				// Callers must handle a null return when the input is blank.
				return null;
			}
			// valueOf matches case-sensitively on the name. Any other non-blank string, such as
			// "app", throws IllegalArgumentException.
			return RequestorType.valueOf(stringValue);
		}

        /**
         * Returns the string matching the sType constant, for example "BATCH" for BATCH.
         */
        public String getDisplayValue() {
			return this.displayValue;
		}        
    }

    /**
     * Looks up a registered thread by name. The available names come from getThreadNames.
     */
    public PRThread getThread(String aName);

    /**
     * The clipboard page that holds this requestor's data, including pxRequestorID.
     */
    public ClipboardPage getRequestorPage();

    /**
     * The authorization state of this requestor.
     */
    public PRAuthorization getAuthorizationHandle();


    /**
     * Run a single thread.  Threads entered via this facilitates a one to many
     * relationship between the thread being queued and the threads from which it is
     * spawned ("parents").  Any arguments coming from the rule which is
     * invoking this method is carried over to the thread being dispatched.
     * Essentially, arguments are passed by value.
     *<p>
     * A key method for adding activities to a multi-threaded TrueBatchRequestor for
     * execution
     */
    public void queueBatchActivity(String aDatabaseKey,
                                   String aMethod,
                                   ParameterPage aPropertyList);
    /**
     * If the thread name is null or blank, then use the default
     * (see queueBatchActivity(String, String, ParameterPage))
     * @return a handle to the queued activity
     */
    public Object queueBatchActivity(String aDatabaseKey,
                                     String aMethod,
                                     ParameterPage aPropertyList,
                                     ClipboardPage aTransactionalVariables);
    /**
     * If the thread name is null or blank, then use the default
     * (see queueBatchActivity(String, String, ParameterPage))
     * @return a handle to the queued activity
     * @throws           IncompatibleClassException
     */
    public Object queueBatchActivity(String aDatabaseKey,
                                     String aMethod,
                                     ParameterPage aPropertyList,
                                     ClipboardPage aTransactionalVariables,
                                     List aPageList,
                                     boolean aReadAccessVerified) throws IncompatibleClassException;


    /**
     * This method causes all the subthreads to stop/abort. The method signature
     * is similar to waitOnBatchActivity. It returns immediately and there is no
     * timeout
     *
     */
    public void stopBatchActivity(Object aThreadHandle) throws PRNoSuchChildException;

    /**
     * Terminate all subthreads.
     */
    public void stopBatchActivities();

    /**
     * This method waits for the subthread to finish. The parent thread is
     * suspended indefinitely until the thread finishes and will be awakened by
     * the ending of the thread.
     *<p>
     * For a multi-thread capable or parallel background processor, whose
     * sub-threads operate on a PageList,
     * BatchActivityEventNotice.onBatchActivityComplete will be called on the
     * parent thread after the thermo monitor for the subthread is advanced.  If
     * the sub-thread throws an exception, BatchActivityEventNotice.onException
     * will be called on the parent thread.
     *<br>The calling mode is like this:</br>
     * arg1 is an Object, where arg2 is an ParameterPage:
     *<pre><code>
     *   <br>if the parameter is BatchException
     * onException( Object, BatchException arg2 )
     * if the parameter is Object
     * onBatchActivityComplete(Object, Object arg2)
     *</code></pre>
     *
     * The handle for this thread is also passed to this callback, as the first
     * argument.
     * This method returns after the process thread has finished running and
     * has awaken all parent threads.
     */
    public void waitOnBatchActivity(Object aThreadHandle) throws PRNoSuchChildException;


    /**
     * This method waits for the subthread to finish or the timeout setting to expire.
     * The method returns immediately if there is no such child. An exception is
     * generated if the awaken thread has to run under the name of
     * non-registered thread
     *
     * The parent thread is suspended until the notification that said thread is finished,
     * or the timeout has expired.
     *<p>
     * For a multi-thread capable or parallel background processor, whose
     * sub-threads operate on a PageList,
     * BatchActivityEventNotice.onBatchActivityComplete will be called on the parent thread
     * after the thermo monitor for the subthread is advanced.  If the sub-thread throws
     * an exception, BatchActivityEventNotice.onException will be called on the parent thread.
     *<br>The calling mode is like this:</br>
     * arg1 is an Object, where arg2 is an ParameterPage:
     *<pre><code>
     * if the parameter is BatchException
     * onException( Object, BatchException arg2 )
     * if the parameter is Object
     * onBatchActivityComplete(Object, Object arg2)
     *</code></pre>
     *
     * The handle for this thread is also passed to these callbacks, as the first argument.
     */
    public void waitOnBatchActivity(Object aThreadHandle, long nTimeOut) throws PRNoSuchChildException,PRTimeoutExpiredException;


    /**
     * Wait for all child threads to terminate before returning or fail if one
     * of them fails.  This has the same effect as the waitOnBatchActivity with an indefinite
     * timeout using a list of handles.  In fact, the handles are accumulated
     * for the calling thread internally.
     */
    public void waitOnAllBatchActivities();


    /**
     * Wait for all child threads to terminate before returning or fail if one
     * of them fails.  This has the same effect as the waitOnBatchActivity with an indefinite
     * timeout using a list of handles.  In fact, the handles are accumulated
     * for the calling thread internally.
     * @throws           PRTimeoutExpiredException
     */
    public void waitOnAllBatchActivities(long nTimeOut) throws PRTimeoutExpiredException;


    /**
     * Like stopBatchActivity but specific to a queued async activity.
     */
    public void stopAsyncThreadActivity(Object aThreadHandle) throws PRNoSuchChildException;

    /**
     * Like stopBatchActivities but specific to a queued async activity.
     */
    public void stopAsyncThreadActivities();

    /**
     * Like the waitOnBatchActivity but specific to a queued async activity.
     */
    public void waitOnAsyncThreadActivity(Object aThreadHandle) throws PRNoSuchChildException;

    /**
     * Like the waitOnBatchActivity but specific to a queued async activity.
     */
    public void waitOnAsyncThreadActivity(Object aThreadHandle, long nTimeOut) throws PRNoSuchChildException,PRTimeoutExpiredException;

    /**
     * Like the waitOnAllBatchActivities but specific to a queued async activity.
     */
    public void waitOnAllAsyncThreadActivities();

    /**
     * Like the waitOnAllBatchActivities but specific to a queued async activity.
     */
    public void waitOnAllAsyncThreadActivities(long nTimeOut) throws PRTimeoutExpiredException;


    /** Garbage cleanup for removing items in a vector, all keys regardless of type*/
    public void removeAllPages(Vector aPages);

    /**
     * <b>FOR TESTING PURPOSES ONLY</b>
     *
     * A unique identifier for this requestor instance, as used by the diagnostics
     * facility (PRDiagnostics class)
     */
    public String getDiagID();

    /**
     * The requestor identifier, the pxRequestorID property of the clipboard.
     * The Format is:
     * (CONNECT|RUN):{Node ID}:{Thread ID}
     */
    public String getId();

    /**
     *	The type of this requestor
     */
    public String getTypeName();

    /**
     * @return true if this is a batch Type
     */
    public boolean isBatchType();

    /**
     * The suppress names clause
     */
    public boolean getSuppressShowMethod();

    /**
     * Setter paired with getSuppressShowMethod.
     */
    public void setSuppressShowMethod(boolean aSuppressShowMethod);


    /**
     * The node on which this requestor resides.
     */
    public PRNode getNode();

    /**
     * The PAL collection, which is returned by the getPal method for a Thread.
     * Although complex values and page lists can be added and removed, no handles
     * will not be returned if one performs a getPal with a multi-threaded
     * requestor to return the PAL collection.
     */
    public PAL getPAL();


    /**
     * @return  the names of the registered threads on the requestor.
     */
    public Set getThreadNames();

    /**
     * Will return true if this requestor is using a PersonalRuleSet in
     * its operation.
     */
    public boolean hasPersonalRuleset();

    /**
     * An encoded representation of the authenticated UserId
     */
    public String getEncodedUserId();

    /**
     * An encoded representation of the RuleSetID used to log in
     */
    public String getEncodedRuleSetList();

    /**
     * An encoded representation of the RuleSetID used to log in (only) and not
     * including all of its aliases (which the EncodedRuleSetList value does).
     */
    public String getProcessedRuleSetList();


    /**
     * Internal getter to determine text orientation according to locale.
     */
    public int getTextOrientation();

    /**
     * Indicates that any governors set on the connection should be ignored for this requestor
     * @param aIgnoreDBByteGovernor
     */
    public void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor);

    /**
     * @return whether governors should be ignored on the connection for this requestor
     */
    public boolean isIgnoreDBByteGovernor();
    
    /** Get Locale of the requestor*/
    String getLocale();

    /**
     * Remove the Action Request Registrar from this requestor.
     *
     * This method can be called during the middle of processing of a queued out of band action.
     * This allows any APIs that will eventually call PRThread.idle() to not process any previously
     * queued up out of band actions.
     * @param aRequestorId requestor id of the requestor
     */
	public void removeActionRequestRegistrar(String aRequestorId);

	/**
	 * 	Queue an asynch activity which will be sent to the AsyncProcessor (default thread name)  or a dedicated thread
	 *  defined by e.g. aThreadName = "FASTQUEUE"
	 *    (see queueBatchActivity(String, String, ParameterPage))
	 */
	public Object queueAsyncActivityOnThread(String aThreadName,
			String aMethod, ParameterPage aPropertyList,
			ClipboardPage aTransactionalVariables, List aPageList);

	/**
	 * Triggers clean up tasks that will reset this requestor for use in a new stateless transaction.
	 */
	public void performOnDemandQuiesce();

    /**
     * Returns the total number of shared page locks held by this requestor.
     */
    public int getSharedPageLocksHeld();
    
    /**
     * Returns if this is multiThread requestor
     */
    public boolean isMultiThreadRequestor();
    
    /**
     * Thread-safe getter to get the current active correlation Id
     */
     public String getCorrelationId();
    
    /**
     * Thread-safe setter to update the current active correlation id
     */
     public void setCorrelationId(String aCorrelationId);
 
    /**
     * Resets the correlation Id
     */
     public void resetCorrelationId();
 
     // Called by the requestor lifecycle controller to return false if the requestor is detected to be deadlocked
     public boolean waitForPing();

 	/**
 	 * Called to register a streamOid for tampering mitigation with a specific encryptionTag.
 	 * The streamOid is stored in a map on the requestor to allow the repeated use of
 	 * dataStreamExists without paying a penalty of a DB roundtrip everytime.  The
 	 * encryptionTag is stored in the options since that is more a detail of how the remote
 	 * storage resolved the streamOid to an actual stream and an encryptionTag of {storeType}:{storeGroup}:{attachCat}.
 	 *  
	 * @param aStreamOid - The OID of the stream.
	 * @param aOptions - needs to contain the ("encryptionTag", encryptionTag) entry.
	 */
	public void registerStreamForTamperingMitigation(String aStreamOid, StringMap aOptions);
}
