package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRRequestProcessor;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.function.BiFunction;

/**
 * IPRThread is designed to be a lightweight (and relatively short-lived) entity
 * which represents a unit of computation such as a simple request as well as a
 * long-running activity. It tracks the owning node, the requestor, its own
 * working state and has complete (shallow-copy) access to all thread-local
 * properties.
 */
public interface IPRThread extends IPRThreadForModules, PegaThread, ClipboardObject
{

    /**
     * Registering the revision string lets the module report which revision of this interface is
     * loaded; the value is computed once when the interface is first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IPRThread.java 193005 2016-05-16 10:08:40Z JohnDoe $");

    /**
     * A boolean system setting used to turn on informational messages at the
     * creation and destruction of every thread.
     */
    public static final String oThreadCreationDestructionLogger = "com.lanritec.thread.LogThreadCreationDestruction";

    /**
     * Default page factory used by the three-argument createPage; it passes the owning directory
     * and the force-new flag straight to ClipboardPageFactory.acquire, so callers that need
     * another creation strategy must use the four-argument overload.
     */
    public static final BiFunction<PageDirectory, Boolean, ClipboardPage> LEGACY_CREATE_PAGE_FUNCTION = (owningPageDirectory, forceCreateReduxPage) -> ClipboardPageFactory
        .acquire(owningPageDirectory, forceCreateReduxPage);
    
    
    /**
     * Use this method to annotate a tracing trace with a value. The specified
     * value is appended to a list stored as a system variable on the specified
     * activity, which later will be dumped to a form readable by the trace
     * viewer.
     *
     * @param value
     *            The value to be recorded.
     */
    public void addTraceElement(String value);

    /**
     * Clear the activity lists of this thread.
     */
    @Override
    public void clearActivityLists();

    /**
     * Retrieve the managed Database instance associated with this thread.
     *
     * @return The managed Database instance associated with this thread.
     */
    @Override
    public Database getDatabase();

    /**
     * Retrieve the managed Database instance associated with this thread
     * without checking the authorization.
     *
     * @return The managed Database instance associated with this thread.
     */
    public Database getDatabaseNoUsageValidation();

    /**
     * Retrieve the node page.
     *
     * @return The node page.
     */
    @Override
    public ClipboardPage getNodePage();

    /**
     * Retrieve the requestor associated with this thread
     * @return The requestor associated with this thread
     */
    public PRRequestor getRequestorNoUsageValidation();

    /**
     * Retrieve the requestor associated with this thread.
     *
     * @return The requestor (as a read-only reference) associated with this
     *   thread.
     */
    @Override
    public IPRRequestor getRequestor();

    /**
     * Retrieve the current requestor context.
     *
     * @return The current requestor context.
     */
    @Override
    public ClipboardPage getRequestorPage();

    /**
     * Retrieve the current thread context.
     *
     * @return The current thread context.
     */
    @Override
    public ClipboardPage getThreadPage();

    /**
     * Retrieves the primary page of this thread
     *
     * @return the primary page of this thread if exists else null
     */
    public ClipboardPage getPrimaryPage();

    /**
     * Get the lists for tracking changes (or "dirty") propety values, properties
     * added to a page and Pages added to this thread.
     *
     * @return The list of changes (or "dirty") propety values.
     */
    public ChangedPropertyLists getChangeLists();

    /**
     * Returns change-list used for rule execution, where a rule execution
     * step [activity, flow etc] can only see changes made by the steps
     * that precede it.
     *
     * @return a {@link Map} with TAG_CLASS, TAG_PAGE & TAG_PROPERTIES pointing to changes discovered till now
     */
    @Override
    public Map getStepChangeList();
    
    /**
     * Returns change-list used for rule execution, where a rule execution step (e.g Flow Rule) can only see changes made by the steps that precede it,
     * for use by callers that update it.
     *
     * @return a {@link Map} with TAG_CLASS, TAG_PAGE & TAG_PROPERTIES pointing to changes discovered till now
     */
    public Map getStepChangeListForUpdate();

    /**
     * Used within rules for referencing Circumstance properties
     *
     * @param key name of circumstance property
     *
     * @return circumstance value, or null
     */
    public String getCircumstanceValue(String key);

    /**
     * Get the context variable from the internal properties
     * @param name the context variable name
     * @return the property object
     */
    public ClipboardProperty getCircumstanceProperty(String name);

    /**
     * Retrieve the current context object.
     *
     * @return The current context page.
     */
    public IExecutable retrieveContext();

    /**
     * Retrieve the Analyst-friendly API abstraction from external execution
     * libraries.
     *
     * @return The API abstraction object.
     */
    @Override
    public PublicAPI getPublicAPI();

    /**
     * Retrieve the Analyst-friendly API abstraction from external execution
     * libraries.
     *
     * @return The API abstraction object.
     */
    public PublicAPI getPublicAPINoUsageValidation();

    /**
     * Replace the current context object within the thread.
     *
     * @param acceptable The new context object.
     */
    public void updateContext(IExecutable acceptable);

    /**
     * Add a new activity context to the top of the execution list.
     * @param type
     * @param className
     * @param activityName
     * @param top
     * @param parameters
     */
    @Override
    public void prependActivity(int type, String className, String activityName, ClipboardPage top, ParameterPage parameters);

    /**
     * Run the activities queued on this thread.
     */
    @Override
    public void runActivities();

    /**
     * Alternates method for executing activities
     */
    public void runActivitiesAlt();

    /**
     * Returns whether this thread has an activity execution queue.
     */
    public boolean haveActivityQueue();

    /**
     * Services pending interrupts for this thread.
     */
    public void serviceInterrupts();

    /**
     * Add a new page into the managed collection of page names and their
     * associated Page instance. This creates an Page instance which is then
     * registered under a given internal page name.
     *
     * @param structureName class
     * @param pageName The pageOfPages name.
     * @return The newly-created Page instance.
     */
    @Override
    public ClipboardPage createPage(String structureName, String pageName);

    /**
     * Add a new page into the managed collection of page names and their
     * associated Page instance. This creates an Page instance which is then
     * registered under a given internal page name.
     *
     * @param structureName class
     * @param pageName The pageOfPages name.
     * @param forceCreateNewReduxPage Whether we need to create a new redux page even if redux page already
     *                                exist for structureName.
     * @param createPageFunction Function to create a new page
     * @return The newly-created Page instance.
     */
    public ClipboardPage createPage(String structureName, String pageName, boolean forceCreateNewReduxPage, BiFunction<PageDirectory, Boolean, ClipboardPage> createPageFunction);


    /**
     * Add a new page into the managed collection of page names and their
     * associated Page instance, using the legacy page creation function.
     *
     * @param structureName class
     * @param pageName The pageOfPages name.
     * @param forceCreateNewReduxPage Whether we need to create a new redux page even if redux page already
     *                                exist for structureName.
     * @return The newly-created Page instance.
     */
    public default ClipboardPage createPage(String structureName, String pageName, boolean forceCreateNewReduxPage) {
        // Delegates with the legacy factory, so implementers only need to provide the
        // four-argument form; changing this default changes page creation for every caller of the
        // three-argument form.
        return createPage(structureName, pageName, forceCreateNewReduxPage, LEGACY_CREATE_PAGE_FUNCTION);
    }


    /**
     * Method to change a page alias.
     */
    public Object changePageAlias(String pageName, ClipboardPage aliasPage);

    /**
     * Try looking up the name by which this property may be known within
     * this clipboard. The context is scoped by this thread. This gathers
     * matches from both the thread directories (if loaded); the requestor
     * page directory (if loaded) and the node directory (if loaded); in that
     * order. Note that this method cannot be used to determine all such
     * matches, as they may be very many such cases. This method therefore
     * returns only the first name found; a case-sensitive search is used;
     * and the name returned is non-null and NOT deferred.
     *
     * @param value The value to look for.
     * @return The name (or "root name" for a subpage) of the matching page.
     */
    @Override
    public String findName(ClipboardPage value);

    /**
     * Gets a page from within the thread-level directory only - no search
     * into the context of the requestor is made. This method supports
     * returning a null value (unlike getPage({@link String}) which never does).
     *
     * @param pageName The name of the page to retrieve.
     * @return The page (or null) found associated with the supplied name.
     */
    public ClipboardPage getPageInThread(String pageName);

    /**
     * Gets a page from within the scope of this holder. Note that this
     * method will look for the name within the thread context as well as
     * the requestor context.
     *
     * @param pageName The name of the page to retrieve.
     * @return The page found associated with the supplied name.
     */
    @Override
    public ClipboardPage getPage(String pageName);

    /**
     * Gets a page from within the scope of this holder but without modifying
     * the access tracking information.
     * @param pageName The name of the page to retrieve.
     */
    public ClipboardPage getPageNoAccessUpdate(String pageName);

    /**
     * Gets a page from within the scope of this holder for purposes of auto-populating it.
     */
    public ClipboardPage getPageForAutoPopulate(String pageName, boolean exactNameMatch);

    /**
     * Same as the two-argument form but lets the lookup take a parameter page into account, as
     * parameterized pages are keyed by their parameters as well as their name.
     */
    public ClipboardPage getPageForAutoPopulate(String pageName, ParameterPage params, boolean exactNameMatch);
    /**
     * Checks if a page is passivated
     */
    public boolean isPagePassivated(String pageName);

    /**
     * Stores a page within the scope of this holder. Note that this
     * method will place the page within the thread context.
     *
     * @param pageName The name to associate with the page to store.
     * @param page The page to association with a name and store.
     */
    public void putPage(String pageName, ClipboardPage page);

    /**
     * Test all directories (i.e., the thread, requestor and node
     * directories - in that order) for the named page. Every name for
     * a page is unique across these three directories so the order in
     * which they're searched does not matter.
     *
     * @param pageName The name of the page to match.
     * @return Flag whether the page exists in any of the three
     *   directories.
     */
    @Override
    public boolean pageExists(String pageName);

    /**
     * Tests whether the page exists directly in the holder.
     */
    public boolean directPageExists(String pageName, boolean allowPassivated);

    /**
     * Parameterized variant of directPageExists; the params select among pages that share a name.
     */
    public boolean directPageExists(String pageName, ParameterPage params, boolean allowPassivated);

    /**
     * Return a collection of the names of all pages found in this holder.
     *
     * @return A string collection of all page names.
     */
    @Override
    public Set getPageNames();

    /**
     * Return a collection of the names of all passivated pages of this holder.
     *
     * @return A string collection of passivated page names.
     */
    @Override
    public Set getPassivatedPageNames();

    /**
     * Remove the named page from the holder. Page removal will be
     * attempted in the context thread.
     *
     * @param pageName The name of the Page to remove.
     */
    @Override
    public boolean removePage(String pageName);

    /**
     * Remove the named page from the holder. Page removal will be
     * attempted in the context thread.
     *
     * @param pageName The name of the Page to remove.
     */
    @Override
    public boolean removePage(String pageName, ParameterPage aKey);
    /**
     * Registers a pageOfPages, identified by its name, as having been removed from
     * this holder. Care must be taken because removing a page impacts all existing
     * references to the page which are <i>unmanaged</i>. Example unmanaged references
     * include PageOfPages keys or copied PageOfPages items. Additionally, removal of
     * persisted pageOfPages objects is <i>not</i> automatic unless it's deemed to be
     * a shallow pageOfPages. <b>Use with caution.</b>
     * 
     * @param page The {@link ClipboardPage} instance to manipulate.
     * @return True if the removal operation succeeded.
     * @see #removePage(String)
     */
    @Override
    public boolean removePage(ClipboardPage page);

    /**
     * Removes a data page, identified by its name, from the thread
     * directory only.
     *
     * @param pageName The name of the page to remove.
     * @return True if the removal operation succeeded.
     */
    public boolean removeDataPageFromThreadDirOnly(String pageName);

    /**
     * Delete a list of pagePages from the thread, requestor
     * and node directories.
     *
     * @param pageList The string collection of all page names to be removed.
     */
    @Override
    public void removeAllPages(Vector pageList);

    /**
     * Changes the name of a pageOfPages, identified by its original name.  The page must exist
     * if the name change is to succeed. The method will try to change the
     * name in the scope of this page collection.
     *
     * @param page The pageinstance whose name is being changed.
     * @param aNewName The new name to use as the lookup key.
     * @return TRUE if the name change was made successfully.
     */
    @Override
    public boolean renamePage(ClipboardPage page, String aNewName);

    /**
     * Return the managed DateTimeUtils instance associated with this thread.
     *
     * @return The managed DateTimeUtils instance associated with this thread.
     */
    @Override
    public DateTimeUtils getDateTimeUtils();


    /**
     * Return the managed {@link Random} instance associated with this thread.
     *
     * @return The managed Random instance associated with this thread.
     */
    @Override
    public Random getSystemRandom();

    /**
     * Return the managed EngineDictionary instance associated with this
     * thread.
     *
     * @return The managed EngineDictionary instance associated with
     *   this thread.
     */
    @Override
    public EngineDictionary.I getDictionary();

    /**
     * Return the managed ProcessingStatus instance associated with this
     * thread.
     *
     * @return ProcessingStatus instance to report step conditions to.
     */
    @Override
    public ProcessingStatus getActivityStatus();

    /**
     * Return the managed ProcessingStatus instance associated with this
     * thread. This specifically configured for step-level status reporting
     * (null if no handler provided).
     *
     * @return ProcessingStatus instance to report step conditions to.
     */
    @Override
    public ProcessingStatus getStepStatus();

    /**
     * Get the current PAL monitoring object.
     */
    @Override
    public PAL getPAL();

    /**
     * Get the InfEngUtils from the thread.
     *
     *  @return The managed InfEngUtils
     */
    @Override
    public InfEngUtils getInfEngUtils();

    /**
     * Return a name for a locale type.
     *
     * @param type The locale type.
     */
    @Override
    public String getLocaleName(int type);

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getTimeZoneName();

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getName();

    /**
     * Save a frame's data to this object's internal collection.
     *
     * @param name The name of the form to save.
     * @param data The frame's data.
     */
    public void saveFrameData(String name, String data, boolean persist);


    /**
     * This method checks whether an input transation identifier is valid.
     * @see #generateTransactionId(String, boolean) that produces values against which
     * it checks the transaction identifier supplied.
     *
     * @param localeName
     * @param incomingID If the ID matches a pre-generated ID
     * the method returns TRUE.
     * @return Flag whether the transaction ID matches a pre-generated one.
     */
    public boolean checkTransactionId(String localeName, String incomingID);

    /**
     * Test if the transaction identifier provided equals the
     * locale-tagged one generated for the locale of the current
     * HTTP request. If the locale tag and/or the transaction
     * identifier are incorrect, the method returns FALSE.
     *
     * @param localeName The name of the locale tagged to the input
     *   transaction ID (a null value is _not_ accepted).
     * @param incomingID The transaction ID to test against.
     * @return True if the locale tag and transaction identifier checked
     *   out.
     */
    @Override
    public boolean validateTransactionId(String localeName, String incomingID);

    /**
     * This method queues up a request to identify that the next
     * transaction is being prepared. If a request for the locale
     * already exists, the method does nothing.
     *
     * @param locale The name of the locale to generate a new transaction
     *   ID for on the next transaction.
     */
    public void prepareTransactionProcessing(String locale);

    /**
     * This method stores the transaction preparation and new
     * identifier value under an associated locale identifier value.
     * By resolving the tag with an actual locale name, this method
     * may be used for multiple locales.
     *
     * @param localeName The name of the locale to tag this preparation
     * @param storeCurrent A flag whether to reuse or a generate a new
     *   transaction ID value.
     */
    public void generateTransactionId(String localeName, boolean storeCurrent);

    /**
     * Register a property name with this instance as something to be put into
     * xref-refs as format-input.
     *
     * @param name
     */
    @Override
    public void noteInputProperty(String name);

    /**
     * Determine whether the named property was located in the input data
     * fields of the current incoming request. During processing, property
     * names which are resolved from input text fields are flagged in
     * the thread. This method will determine whether a current value
     * was resolved as an input value from the HTTP-Request object.
     *
     * @param name The name of a property whose input status is to be
     *   tested for.
     * @return Whether the property was recorded as having been
     *   extracted from the collection of input text data fields.
     */
    public boolean checkPropertyFromRequest(String name);

    /**
     * Remove all records of autherized input reference properties propegating
     * from this page.
     *
     * @param pageName An identifier of the page of data from which the list
     *   of names was obtained.
     */
    @Override
    public void clearAuthorizedInputRefsForPage(String pageName);

    /**
     * Rename the reference of authorized inputs. This needs to happen in
     * response to the renaming of a page so as to keep any authorized input
     * property refs associated to the correct page.
     *
     * @param oldName The old name to encountered.
     * @param newName The new name to be mapped to.
     */
    public void renameAuthorizedInputRefsForPage(String oldName, String newName);

    /**
     * Reports descriptive attributes on the frame data collected for the
     * named outfile.
     *
     * @param outfileName The name of the outfile to obtain the data from in
     *   the frame data collection.
     */
    public void reportFrameData(String outfileName);

    /**
     * Returns an instance used for access to the declarative structures.
     * This DeclarativeContext may be used by more than one context at the stack
     * frame level.
     *
     * @return The declarative context.
     */
    public DeclarativeContext getDeclarativeContext();

    /**
     * Returns TRUE if the search of the declarative-conclusion cache
     * is to be bypassed on Rule Evaluator invocations for the current interaction.
     *
     * @return Flag whether to disable caching on the current stack frame.
     */
    public boolean getDisableConclusionCacheLookup();

    /**
     * Sets a flag indicating whether the search of the declarative-conclusion cache
     * is to be bypassed on Rule Evaluator invocations for the current interaction.
     */
    public void setDisableConclusionCacheLookup(boolean disableCache);

    /**
     * Returns TRUE if the user wants to disable declarative chaining.
     *
     * @return TRUE if the user wants to disable the chaining.
     */
    public boolean getUserDisabledAutoChaining();

    /**
     * Set the user disabled auto chaining flag.
     *
     * @param disableAutoChaining TRUE if the user wants to disable inference chaining.
     */
    public void setUserDisabledAutoChaining(boolean disableAutoChaining);

    /**
     * Returns TRUE if this instance will use the inference engine.
     *
     * @return Flag whether to use the inference engine.
     */
    public boolean getInferenceEngineEnabled();

    /**
     * Sets a flag whether to use the inference engine for this instance.
     *
     * @param blEnabled Flag whether to use the inference engine.
     */
    public void setInferenceEngineEnabled(boolean blEnabled);

    /**
     * Marks the thread as being eligible for inference processing.
     *
     * @param enabled A flag indicating whether inference processing is to be configured for the thread.
     * @return The previous value of the flag.
     */
    public boolean setInferenceEngineActive(boolean enabled);


    /**
     * Returns TRUE if this instance has set the Inference Engine to Load Mode, and FALSE if it is
     * set for Execution Mode.
     *
     * @return Flag whether to use the inference engine load mode.
     */
    public boolean getInferenceEngineLoad();

    /**
     * Sets a flag whether to use the inference engine for this instance.
     *
     * @param blValue Flag whether to use the inference engine load mode.
     * @return The previous value of the InferenceEngineLoad flag for the thread.
     */
    public boolean setInferenceEngineLoad(boolean blValue);

    /**
     * Tracks whether to track changes to pages.
     */
    public boolean getChangeTrackingEnabled();
    /**
     * Turns change tracking on or off for this thread; the getter above reports the current state.
     */
    public void setChangeTrackingEnabled(boolean flag);

    /**
     * Assorted flags which control some declarative behavior.
     */
    public boolean shouldSkipOwningThreadResolution();
    /**
     * Sets the flag read by shouldSkipOwningThreadResolution.
     */
    public void setSkipOwningThreadResolution(boolean flag);

    /**
     * Returns false if JavaPage Object creation has been disabled.
     */
    public boolean getJavaPageObjectGenerationEnabled();

    /**
     * Toggles the state of the objectGenerationEnabled flag.
     * @param newState
     */
    public boolean setJavaPageObjectGenerationEnabled(boolean newState);

    /**
     * The propertyinfolookupenabled flag controls whether DataGroup looks the PropertyInfo object from the _infoMap collection (true)
     * or resolves the object from the static-cache via a name lookup (false).
     */
    public boolean getPropertyInfoLookupEnabled();
    /**
     * Selects between the _infoMap lookup (true) and the name lookup in the static cache (false),
     * as described for the getter.
     */
    public void setPropertyInfoLookupEnabled(boolean flag);

    /**
     * Updates the blobs with last access time stamp.
     */
    public void updateLastAccess();

    /**
     * Sets the users/ agents settings.
     *
     * @param specializations The object to set.
     */
    public void setSpecializations(UserSpecializations specializations);

    /**
     * Returns the users/ agents settings for the desired keys.
     *
     * @param localeName The name of the locale to test and embed .
     * @param timeZoneName The name of the time zone to test and embed.
     * @return The settings object.
     * @throws InvalidLocaleException
     */
    public UserSpecializations getSpecializations(String localeName, String timeZoneName) throws InvalidLocaleException;

    /**
     * Returns the users/ agents settings for the desired keys.
     *
     * @return The settings object.
     */
    public UserSpecializations getSpecializations();

    /**
     * Tells threadholder that it is being passivated.
     *
     * @return Map
     */
    public Map passivateThread(boolean storageAvailable, boolean storeHistory, IPRThread thread);

    /**
     * Returns the existence of the privilege in user's access roles.
     *
     * @return Returns the existence of the privilege in user's access roles.
     */
    public boolean havePrivilege(String privilegeName);

    /**
     * Get the value (binary stream) of a page as byte array
     *
     * @param pageName The name of the page whose contents are to be sent to the browser
     * @param contentType contentType of the stream
     * @param formParameter the stream form parameter
     * @throws InvalidStreamError if content is not a binary stream
     * @returns byte[]
     */
    public byte[] getPageBytes(String pageName, StringBuffer contentType, ClipboardPageAPI.GetStreamFormParameter formParameter) throws InvalidStreamError, Exception;

    /**
     * True once the thread has been destroyed; getDestroyed returns the recorded Throwable for
     * diagnostics.
     */
    @Override
    public boolean isDestroyed();


    /**
     * Clears compiled rule objects cached on this thread, so later getRuleImpl calls return null
     * until they are saved again.
     */
    @Override
    public void resetRuleImpl();
    /**
     * Caches a compiled rule object under a structured key.
     */
    @Override
    public void saveRuleImpl(StringMap key, Object ruleImpl);
    /**
     * Caches a compiled rule object under a string key; getRuleImpl reads entries by this key
     * form.
     */
    @Override
    public void saveRuleImpl(String ruleKey, Object ruleImpl);

    /**
     * Resolve compiled instances of assorted objects stored within the thread
     *
     * @param ruleKey the associated rule and version
     * @return object, or null
     */
    public Object getRuleImpl(String ruleKey);

    /**
     * Retrieves the message evaluator
     *
     * @return  message evaluator if message exists, else null
     */
    public IMessageEvaluator getMessageEvaluator();

    /**
     * @return Return the parent object (a clipboard requestor)
     */
    @Override
    public ClipboardObject getParent();

    /**
     * @return the top-level page
     */
    @Override
    public ClipboardPage getTopLevelPage();

    /**
     * @return the top-level page
     * @param pageName
     */
    @Override
    public ClipboardPage getTopLevelPage(String pageName);

    /**
     * @return the object itself
     */
    @Override
    public PRThread getThread();

    /**
     * @return a flag whether this object is synchronized
     */
    @Override
    public boolean isSynchronized();

    /**
     * Sets the flag read back by getStaticAssembly.
     */
    void setStaticAssembly(boolean blStaticAsm);

    /**
     * Returns the value last set with setStaticAssembly.
     */
    boolean getStaticAssembly();

    /**
     * Enables or disables caching for this thread; read back through getCacheEnabled.
     */
    @Override
    void setCacheEnabled(boolean cacheEnabled);

    /**
     * Returns the value last set with setCacheEnabled.
     */
    @Override
    boolean getCacheEnabled();

    /**
     * Each block method takes the new blocked state; the boolean result lets a caller restore the
     * earlier state afterwards.
     */
    @Override
    boolean blockShowMeInsert(boolean toBlock);

    /**
     * Same contract as blockShowMeInsert, for property entries.
     */
    @Override
    boolean blockShowMeProperty(boolean toBlock);

    /**
     * Same contract as blockShowMeInsert, for declarative entries.
     */
    @Override
    boolean blockShowMeDeclarative(boolean toBlock);

    /**
     * Reports the state set by blockShowMeInsert.
     */
    @Override
    boolean isShowMeInsertBlocked();

    /**
     * Reports the state set by blockShowMeProperty.
     */
    @Override
    boolean isShowMePropertyBlocked();

    /**
     * Reports the state set by blockShowMeDeclarative.
     */
    @Override
    boolean isShowMeDeclarativeBlocked();

    /**
     * Reports whether field-value entries are blocked; no setter is declared on this interface.
     */
    @Override
    boolean isShowMeFieldValueBlocked();

    /**
     * True while deferred operations are being processed; set through
     * setIsProcessingDeferredOperations.
     */
    @Override
    public boolean isProcessingDeferredOperations();

    /**
     * Pairs with isProcessingDeferredOperations.
     */
    public void setIsProcessingDeferredOperations(boolean blnVal);

    /**
     * Sets the date returned by getRuleDateOverride.
     */
    public void setRuleResolutionDateOverride(Date date);

    /**
     * Returns the date set by setRuleResolutionDateOverride.
     */
    @Override
    public Date getRuleDateOverride();

    /**
     * Returns the class last stored by setLastWorkItemForFlowInvocation.
     */
    public String getLastWorkItemForFlowInvocation();

    /**
     * Remembers the work item class for the next flow invocation.
     */
    public void setLastWorkItemForFlowInvocation(String workItemClass);

    /**
     * Forgets every rule marked by setEvaluatedFreshness, so haveAlreadyEvaluatedFreshness returns
     * false again.
     */
    public void clearAlreadyEvaluatedFreshness();

    /**
     * True once setEvaluatedFreshness was called for this rule id since the last clear.
     */
    public boolean haveAlreadyEvaluatedFreshness(String ruleid);

    /**
     * True once generatedAlertForRule was recorded for this rule id in the current interaction.
     */
    public boolean haveAlreadyGeneratedAlertInCurrentInteraction(String ruleId);

    /**
     * Records that an alert was raised for the rule, so later checks in the same interaction can
     * skip it.
     */
    public void generatedAlertForRule(String ruleId);

    /**
     * Marks the rule id as having had its freshness evaluated.
     */
    public void setEvaluatedFreshness(String ruleId);

    /**
     * Marks or unmarks a page name as declarative.
     */
    public void setIsDeclarativePageName(String pageName, boolean isDeclarative);

    /**
     * Declarative page names held at the thread level.
     */
    @Override
    public Set getThreadDeclarativePageNames();

    /**
     * Declarative page names held at the node level.
     */
    @Override
    public Set getNodeDeclarativePageNames();

    /**
     * Declarative page names held at the requestor level.
     */
    @Override
    public Set getRequestorDeclarativePageNames();

    /**
     * Load-only declarative page names at the thread level.
     */
    @Override
    public Set getThreadLoadOnlyDeclarativePageNames();

    /**
     * Load-only declarative page names at the requestor level.
     */
    @Override
    public Set getRequestorLoadOnlyDeclarativePageNames();

    /**
     * Returns stored information about the named declarative page.
     */
    public StringMap getDeclarativePageInfo(String pageName);

    /**
     * Returns this thread's declarative page helper.
     */
    public DeclarativePageUtils getDeclarativePageUtils();

    /**
     * Returns this thread's data import helper.
     */
    public DataImportUtils getDataImportUtils();

    /**
     * Gets a running queue manager that can queue jobs. This may return null
     * if no queue processor was found to be running. This is *not* part of the
     * public API.
     *
     * @return A running queue manager or null.
     */
    @Override
    public PRQueueManager getQueueManager() throws DatabaseException;

    /**
     *
     * @return The request processor instance
     */
    @Override
    public PRRequestProcessor getRequestProcessor();

    /**
     * Get access to the authorization without going to {@link #getRequestor()}.
     */
    public IAuthorization getAuthorizationNoUsageValidation();

    /**
     * Sets the flag read back by isShrinkJavaScriptEnabled.
     */
    public void setShrinkJavaScriptEnabled(boolean shrinkJavaScriptEnabled);

    /**
     * Returns the value set by setShrinkJavaScriptEnabled.
     */
    public boolean isShrinkJavaScriptEnabled();

    /**
     * Records that the named page was passivated.
     */
    public void notePagePassivated(String pageName);

    /**
     * Removes the metadata for a page and keeps a record of it under the structure name.
     */
    public void removeAndRecordPageMetaData(String structureName, ClipboardPage page);

    /**
     * Registers an access to the page in its metadata.
     */
    public void hitPageMetaData(ClipboardPage page);

    /**
     * Returns the metadata tracked for the named page.
     */
    public PageMetaData.I getPageMetaData(String pageName);

    /**
     * Returns metadata kept for pages after they were removed, keyed by page name.
     */
    public Map<String, PageMetaData.I> getHistoricalPageMetaData();

    /**
     * Reports whether page metadata is being collected.
     */
    @Override
    public boolean pageMetaDataCollectionEnabled();

    /**
     * With noAccessTracking true, the lookup leaves access tracking unchanged, as
     * getPageNoAccessUpdate does.
     */
    public ClipboardPage getPage(final String aName, boolean noAccessTracking);

    /**
     * Execution-layer state attached to this thread.
     */
    public PRExecThreadState getExecThreadState();
    
    /**
     * Generation-layer state attached to this thread.
     */
    public PRGenThreadState getGenThreadState();
    
    /**
     * Monitoring-layer state attached to this thread.
     */
    public PRMonThreadState getMonThreadState();
    
    /**
     * Queues an activity at the end of the execution list, where prependActivity puts it at the
     * top.
     */
    @Override
    public void appendActivity(int type, String className, String activityName, ClipboardPage top, ParameterPage parameters);

    /**
     * As appendActivity, with a flag that marks the queued activity as resumable.
     */
    public void appendActivity(int type, String className, String activityName, ClipboardPage top, ParameterPage parameters, boolean resumable);

    /**
     * As appendActivity, also carrying extra stack frames and the PAL statistics of the top frame.
     */
    public void appendActivity(int type, String className, String activityName, ClipboardPage top, ParameterPage parameters, List otherFrames, PALStatistic topFramePALStats);

    /**
     * Generate an exception if this threadis not found in any directory. The
     * node directory is not checked.
     */
    public void validateUse();

    /**
     * Returns if this threadis not found in any directory. The node directory
     * is not checked.
     */
    public boolean isValid();

    /**
     * Returns this thread's family name.
     */
    @Override
    public String getThreadFamilyName();


    /**
     * Removes the named declarative page; the result reports whether it was removed.
     */
    @Override
    boolean removeDeclarativePage(String pageName);


    /**
     * Parameterized form; params select which instance is removed.
     */
    public boolean removeDeclarativePage(String pageName, ParameterPage params);
    
    /**
     * Attaches the auto-stream runtime context read by getAutoStreamRuntimeContext.
     */
    public void setAutoStreamRuntimeContext(IAutoStreamRuntime autoStreamRuntime);
    
    /**
     * Returns the context attached by setAutoStreamRuntimeContext.
     */
    public IAutoStreamRuntime getAutoStreamRuntimeContext();

    /**
     * Attaches the package runtime context read by getPackageRuntimeContext.
     */
    public void setPackageRuntimeContext(IPackageRuntime packageRuntime);
    
    /**
     * Returns the context attached by setPackageRuntimeContext.
     */
    public IPackageRuntime getPackageRuntimeContext();

    /**
     * True if the name refers to a read-only declarative page.
     */
    public boolean isReadOnlyDeclarativePageName(String pageName);

    /**
     * Returns the named page if it exists in the user clipboard.
     */
    public ClipboardPage getPageIfExistsInUserClipboard(String pageName);


    /**
     * Looks up a read-only declarative page by name and pool id.
     */
    public ClipboardPage searchReadOnlyDeclarativePage(String pageName, String pyPoolID);


    /**
     * Builds or finds the instance name of a parameterized data page for the given key, parameters
     * and scope.
     */
    public String findParameterizedDPInstanceName(String key, ParameterPage params, DeclarativePageConstantsAPI.Scope scope);

    /**
     * Adds a cache key to the list kept for a pool id, so removeCacheKeyListForPoolID can later
     * drop them together.
     */
    public void mapCacheKeyToPoolID(String poolID, String cacheKey);

    /**
     * Drops every cache key recorded for the pool id.
     */
    public void removeCacheKeyListForPoolID(String poolID);

    /**
     * Returns the cache keys recorded for the pool id.
     */
    public Set<String> getCacheKeysForPoolID(String poolID);

    /**
     * True while cache keys are recorded for the pool id.
     */
    public boolean poolIDExists(String poolID);

    /**
     * Checks whether the declarative page for this definition and parameters is ready for use.
     */
    boolean isDeclarePageReady(DeclarativePageDefinition declRuleRow, ParameterPage params);

    /**
     * Method to disable the ability for table creation in SQL load (clobber)
     *
     * @param disable to decide whether table creation is disabled:
     *                  true - table creation is disabled
     *                  false - table creation is not disabled
     */
    public void setTableCreationDisabled(boolean disable);

    /**
     * Returns the value set by setTableCreationDisabled.
     */
    public boolean isTableCreationDisabled();

    /**
     * Key-based check for work that should run once; clearOnlyOnce and clearInitialOnlyOnce reset
     * the recorded keys.
     */
    public boolean checkOnlyOnce(String key);

    /**
     * Clears state that must not carry over into the next interaction.
     */
    public void clearOnNewInteraction();

    /**
     * Resets keys recorded by checkOnlyOnce.
     */
    public void clearOnlyOnce();

    /**
     * Resets keys recorded by setInitialOnlyOnceEncountered.
     */
    public void clearInitialOnlyOnce();

    /**
     * Records that an initial only-once key was seen; getInitialOnlyOnceEncountered returns these
     * keys.
     */
    public void setInitialOnlyOnceEncountered(String key);

    /**
     * Returns only-once names recorded as new.
     */
    public Set getNewOnlyOnceNames();

    /**
     * Stream attributes kept for non-interactive processing; cleared by
     * clearNonInteractiveStreamAttributes.
     */
    public HashMap getNonInteractiveStreamAttributes();

    /**
     * Empties the map returned by getNonInteractiveStreamAttributes.
     */
    public void clearNonInteractiveStreamAttributes();

    /**
     * Sets the flag read back by isIgnoreDBByteGovernor.
     */
    public void setIgnoreDBByteGovernor(boolean flag);

    /**
     * Returns the value set by setIgnoreDBByteGovernor.
     */
    public boolean isIgnoreDBByteGovernor();

    /**
     * Requests an interrupt of this thread; pending interrupts are handled by serviceInterrupts.
     */
    public boolean interrupt();

    // Memory management
    public boolean flushDeclarativePage(ClipboardPage page);

    /**
     * Determines whether the current Java thread holds the lock of this thread.
     *
     * @return true if the current Java thread holds the lock.
     */
    public boolean isHeldByCurrentThread();

    /**
     * Returns the Thread object that currently owns this lock, or null if not owned.
     *
     * @return the owner, or null if not owned.
     */
    public Thread getLockOwner();

    /**
     * Acquires the lock of this thread.
     *
     * @throws InterruptedException if the current thread is interrupted.
     */
    public void lockAcquire() throws InterruptedException;

    /**
     * Tries to acquire the lock of this thread within the given time.
     *
     * @param timeoutMillis the number of milliseconds that this thread should try to acquire the lock
     * @return whether the lock was successfully acquired
     * @throws InterruptedException if the current thread is interrupted.
     */
    public boolean lockAttempt(long timeoutMillis) throws InterruptedException;

    /** "Backs out" a temporary attempt to acquire the lock. */
    public void lockBackout();

    /**
     * Holds the lock currently owned by another thread.
     *
     * @param mainThread the thread that owns the lock at the moment.
     */
    public void holdLockOfOtherThread(IPRThread mainThread);

    /** Returns the number of holds on this lock. */
    public int lockGetHoldCount();

    /** Queries if this lock is held by any thread. */
    public boolean lockIsHeld();

    /** Releases the lock of this thread if it was held. If it was not held, just returns. */
    public void lockRelease();

    /** Unconditionally releases the lock. It is possible to call this when no one holds the lock. */
    public void lockReleaseAll();

    /** Queries if there are any threads waiting for the lock. */
    public boolean hasQueuedThreads();

    /**
     * @return the description of the last thread action for diagnostic view
     */
    public String getLastInputForDiagnostic();

    /**
     * Set description of the last thread action for diagnostic view
     *
     * @param lastInput
     */
    public void setLastInputForDiagnostic(String lastInput);

    /**
     * Sets a thread-local requestor page.
     * @param page is the requestor page
     */
    public void setThreadLocalRequestorPage(ClipboardPage page);

    /**
     * reset the instance for the current thread
     */
    public void resetThreadLocaRequestorPage();

    /**
     * @return true if there is threadlocal requestor page
     */
    public boolean hasThreadLocalReqPage();

    /**
     * Removes a declrative page from the user's directory
     *
     * @param pageName
     */
    public boolean removeDeclarativePageFromUserDir(String pageName, ParameterPage key);

    /**
     * Returns the Java Thread object associated with this thread
     *
     * @return the Java Thread object
     */
    public Thread getJavaThread();

    /**
     * @return true if the property is at the thread level (either one of the two tops as well if there are two)
     */

    public boolean isThreadLevelPage(String pageName);

    /**
     * @return the threadState of this thread
     */
    public PRDataThreadState getDBThreadState();

    /**
     * Records trace data for the given stack frame, not a plain string value.
     */
    public void addTraceElement(PRStackFrame currentFrame);

    /**
     * Checks whether an instance key is too long to use as a name; hashPassivatedPageName exists
     * for such names.
     */
    public boolean isNameTooLong(String instanceKey);


    /**
     * Returns a hashed form of the name for use as a passivated page name.
     */
    public String hashPassivatedPageName(String propName);


    /**
     * Looks up a data page by instance key and parameter page.
     */
    public ClipboardPage getDataPageByInsKey(final String aName, final ParameterPage key);

    /**
     * Where destruction was recorded, kept as a Throwable for diagnostics.
     */
    public Throwable getDestroyed();

    /**
     * Where creation was recorded, kept as a Throwable for diagnostics.
     */
    public Throwable getCreated();

    // Used for tracing the requestor locks taken in this thread.
    public Stack<RequestorLockInfo> getRequestorLockStack();

    /**
     * Removes the declarative page, resolved through the given routed-to definition.
     */
    public boolean removeDeclarativePage(String pageName, ParameterPage aKey, DeclarativePageDefinition routedToDef);

    /**
     * @param requestedPageName may be a data page name or an equal named property in the thread or a parent property whose name is differents but
     *        has an equivalent name
     * @return the data page definition corresponding to the name, if it exists
     */
    public DeclarativePageDefinition getDataPageDefinitionIfExists(String requestedPageName);

    /**
     * Returns this thread's push notification helper.
     */
    public PushNotificationsUtils getPushNotificationsUtils();

    /**
     * Records one data page access detail.
     */
    void recordDataPageAccess(DataPageAccessDetail dpAccessDetail);

    /**
     * Reports whether data page accesses are being recorded.
     */
    boolean isRecordingingDataPageAccess();

    /**
     * Copies the named page into another thread's clipboard.
     */
    public void copyPageToAnotherThread(String pageName, PRThread anotherThread);

    /**
     * Returns the UI engine attached by setUIEngine.
     */
    public IUIEngine getUIEngine();

    /**
     * Attaches the UI engine returned by getUIEngine.
     */
    void setUIEngine(IUIEngine uiEngine);

    /**
     * Turns the rule filter on or off for the given rule id.
     */
    public void setRuleFilterStateForRule(String ruleId, boolean b);

    /**
     * Returns the state set by setRuleFilterStateForRule.
     */
    public boolean isRuleFilterEnabledForRule(String ruleId);

    /**
     * Returns this thread's queue processor message manager.
     */
    public QueueProcessorMessageManager getQueueProcessorMessageManager();

    /**
     * Looks up a page by its decorated name, built from the property name, key and routed-to
     * definition.
     */
    public ClipboardPage getPageWithDecoratedName(String propName, ParameterPage key, DeclarativePageDefinition routedToDef);

    /**
     * Keys recorded by setInitialOnlyOnceEncountered since the last clearInitialOnlyOnce.
     */
    public Set<String> getInitialOnlyOnceEncountered();

    /**
     * Moves the described data page into this thread.
     */
    public void moveDataPageToThread(DataPageMetaData dataPageMetaData);

    /**
     * Returns the data page metadata for the routed page name.
     */
    DataPageMetaData getDPMetaData(String routedPageName);

    /**
     * Renders the query-string registry as text; may throw IOException.
     */
    String dumpQueryStringRegistry(Map<String, String> qRegistry) throws IOException;

    /**
     * Turns on caching of read-only data pages, tagged with a source reference.
     */
    void enableReadOnlyDataPagesCaching(String sourceReference);

    /**
     * Turns off the caching turned on by enableReadOnlyDataPagesCaching.
     */
    void disableReadOnlyDataPagesCaching();

    /**
     * Reports whether read-only data page caching is enabled.
     */
    boolean isReadOnlyDataPagesCachingEnabled();

}
