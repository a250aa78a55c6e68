package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Map;
import java.util.Vector;

/**
 * The PRThread interface is used to run activities
 * 
 * @see PRRequestor
 */

public interface PRThread extends PageDirectory {
    @SuppressWarnings("hiding")
	static final String VERSION = ModuleVersion.register("$Id: PRThread.java 96379 2014-07-03 10:51:56Z AveryStone $");

    // select from current list or workflow list
    static final byte LIST_CURRENT = 0;
    /**
     * Values for selecting an activity list; LIST_CURRENT is 0 and picks the current list.
     */
    static final byte LIST_ACTIVITY = 1;
    static final byte LIST_WORKFLOW = 2;

    // Scope Constants for StepChanges
    static final int CHANGESCOPE_STEP = 1;
    /**
     * Scopes for step changes: changes held per step versus until commit.
     */
    static final int CHANGESCOPE_COMMIT = 2;

    // codes for how to return locale names
    static final int LOCALE_DEFAULT = 0;
    /**
     * Locale type codes accepted by getLocaleName and setLocaleName; LOCALE_DEFAULT is 0.
     */
    static final int LOCALE_FOR_DATES = 1;
    static final int LOCALE_FOR_NUMBERS = 2;
    static final int LOCALE_FOR_MESSAGES = 3;

    /**
     * Queues up an activity for later execution.
     */
    public void appendActivity(int aPos, String aMethodName, String aParmPageName, ClipboardPage aDataSrc,
            ParameterPage aRecycledParmContent);

    /**
     * Queue up an activity <i>to run on the named thread</i>.
     */
    public void appendActivity(int aPos, String aMethodName, String aParmPageName, String aThreadName,
            ClipboardPage aDataSrc, ParameterPage aRecycledParmContent);

    /**
     * Clear ALL activities
     */
    public void clearActivityLists();

    /**
     * Get a direct reference to this thread's step change list.
     * 
     * @deprecated
     * @return the step change list
     */
    @Deprecated
    public Map getStepChangeList();

    /**
     * get a reference to the database
     */
    public Database getDatabase();

    /**
     * Get the name of this thread
     */
    public String getName();

    /**
     * return the clipboard page representing this node
     * 
     * @see PRNode
     * @return the node clipboard page
     */
    public ClipboardPage getNodePage();

    /**
     * return the requestor object that owns this thread
     * 
     * @return The owning requestor object
     */
    public PRRequestor getRequestor();

    /**
     * return the clipboard page representing this requestor
     * 
     * @see PRRequestor
     * @return the requestor clipboard page
     */
    public ClipboardPage getRequestorPage();

    /**
     * return the clipboard page representing this thread
     * 
     * @see PRThread
     */
    public ClipboardPage getThreadPage();

    /**
     * Create a new ClipboardPage object on the thread, with a given name
     * 
     * @param aPageName
     *            the name of the new Clipboard page object
     * @return a reference to the newly added Clipboard page object
     */
    public ClipboardPage createPage(String aClass, String aPageName);

    /**
     * Add activity at front of list.
     */
    public void prependActivity(int aPos, String aMethodName, String aParmPageName, ClipboardPage aDataSrc,
            ParameterPage aRecycledParmContent);

    /**
     * Removes specified list of pages from this thread
     * 
     * @param pagesToCopy
     *            the pages to remove
     */
    public void removeAllPages(Vector pagesToCopy);

    /**
     * Runs the activities on the list.
     */
    public void runActivities();

    /**
     * Recover the DateTimeUtils object.
     */
    public DateTimeUtils getDateTimeUtils();

    /**
     * return a reference to the PublicAPI interface.
     */
    public PublicAPI getPublicAPI();

    /**
     * Recover the system random number generator.
     * 
     * @return the system random number generator
     */
    public Random getSystemRandom();

    /**
     * Recover a dictionary reference associated with the thread.
     * 
     * @return the dictionary
     */
    public Dictionary getDictionary();

    /**
     * Recover the status of the activity currently in play
     * 
     * @return status
     * @see ProcessingStatus
     */
    public ProcessingStatus getActivityStatus();

    /**
     * Recover the status of the step currently in play
     * 
     * @return status
     * @see ProcessingStatus
     */
    public ProcessingStatus getStepStatus();

    /**
     * Get the PAL class to use to access rule information associated with this
     * thread
     * 
     * @return The PAL interface to the rules
     */
    public PAL getPAL();

    /**
     * Return the name of the locale currently being used for formatting
     * 
     * @param localeType
     *            Code how the value(s) will be used (from the LOCALE_* values)
     * @return String of the current locale code
     */
    public String getLocaleName(int localeType);

    /**
     * Return the name of the timezone currently being used for formatting
     * 
     * @return String of the current timezone code
     */
    public String getTimeZoneName();

    /**
     * Return the name of the currency currently being used for formatting
     * 
     * @return String of the current currency code
     */
    public String getCurrencyName();

    /**
     * Set the name of the specified locale
     * 
     * @param localeType
     *            Code how the value will be used (from the LOCALE_* values)
     * @param newLocaleName
     *            String of the new locale code
     * @throws InvalidLocaleException
     */
    public void setLocaleName(int localeType, String newLocaleName) throws InvalidLocaleException;

    /**
     * Return the indication whether the rule cache is in use
     * 
     * @return Whether (true) or not (false) the cache is enabled
     */
    public boolean getCacheEnabled();

    /**
     * Set whether the rule cache is in use
     * 
     * @param aFlag
     *            Whether the cache is enabled
     * 
     */
    public void setCacheEnabled(boolean aFlag);

    /**
     * @deprecated
     */
    @Deprecated
    public void saveRuleImpl(StringMap ref, Object obj);

    /**
     * String-keyed form of the deprecated StringMap overload above.
     */
    public void saveRuleImpl(String ref, Object obj);

    /**
     * Clears the implementations stored through saveRuleImpl.
     */
    public void resetRuleImpl();

    /**
     * In-use flag per handle; read back through getRuleImplInUseState.
     */
    public void saveRuleImplInUseState(Integer handle, Boolean state);

    public boolean getRuleImplInUseState(Integer handle);

    /**
     * Return an InfEngUtils object.
     * 
     * @return the interface
     */
    public InfEngUtils getInfEngUtils();

    /**
     * Returns whether deferred operations are being processed
     * 
     * @return true if deferred operations are being processed
     */
    public boolean isProcessingDeferredOperations();
    
    /**
     * Gets {@link PRQueueManager} instance
     * @return the queue manager
     * @throws DatabaseException
     */
    public PRQueueManager getQueueManager() throws DatabaseException;
    
    /**
     * Gets {@link PRRequestProcessor} instance
     * @return the request processor
     */
    public PRRequestProcessor getRequestProcessor();
    
    /**
     * Gets {@link PRAuthorization} instance
     * @return the authorization
     */
    public PRAuthorization getAuthorization();
    
    /**
     * Creates a page for Page-New
     * @param aClass
     * @param pageName
     * @return the new page
     */
    public ClipboardPage createPageForPageNew(String aClass, String pageName);
    
    /**
     * Remove all pages from gateway cache for the current thread.
     */
    public void removeAllPagesFromGatewayCache();

    /**
     * @return a reusable initialized ParsePosition
     */
    public ParsePosition getInitializedParsePosition();

    /**
     * @return a reusable initialized FieldPosition
     */
    public FieldPosition getInitializedFieldPosition();

    /**
     * @param minsize
     *            the minimum size of the char buffer needed.
     * @return a reusable char buffer
     */
    public char[] getInitializedCharBuffer(int minsize);

    /**
     * @param minsize
     *            the minimum size of the char buffer needed.
     * @return a reusable string pool set char buffer
     */
    public char[] getInitializedStringPoolSetCharBuffer(int minsize);

    /**
     * @return whether auto-populate is disabled
     */
    public boolean getDisableAutoPopulate();

    /**
     * @param disableAutoPopulate
     */
    public void setDisableAutoPopulate(boolean disableAutoPopulate);
    
    /**
     * Update the Security snapshot page on the thread
     */
	void updateSecuritySnapshotPage();

	/***
	 * Will override the current thread snapshot with the security snapshot of the given thread.
	 * @param existingThread
	 */
	void overrideSecuritySnapshotPage(PRThread existingThread);

	/**
	 * Returns the class-to-feature map
	 * @return the map
	 */
	Map getClassToFeatureMap();
	
	/**
	 * Get the dedicated queue processor for a given queue name
	 * @param queueName
	 * @return the dedicated queue processor
	 */
	DedicatedQueueProcessor getDedicatedQueueProcessor(String queueName); 
	
	/**
	 * Get the standard queue processor
	 * @return the standard queue processor
	 */
	StandardQueueProcessor getStandardQueueProcessor();
}
