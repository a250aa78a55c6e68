package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.engine.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.PALSnapshots;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRTimeoutExpiredException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.util.HTTPLogger;
import com.lanritec.belvarex.util.RulesetList;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Handle to a requestor.  The actual state lives in a PRRequestorBase instance, which may be
 * recycled; every call is checked against the sequence number captured when this handle was
 * created, so that a stale handle raises a StaleRequestorError instead of touching another
 * requestor's data.
 */
public final class PRRequestorImpl implements PegaRequestor, ClipboardObject
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp."; //NON-NLS-1$

  public static final String VERSION = ModuleVersion.register("$Id: PRRequestorImpl.java,v 1.198.2.1 2007/05/24 20:01:33 devuser Exp $"); //NON-NLS-1$

  protected final static LogHelper oLog = new LogHelper(PRRequestorImpl.class);

  /**
   * Exit status 0 means all OK
   */
  public static final int REQUESTOR_OK = 0;
  /**
   * Exit status < 0 means destroy requestor
   */
  public static final int REQUESTOR_STOP = -1;

  // A magic constant to say wait forever
  public static final long WAIT_FOREVER = -1;

  public static final PALSnapshots gPSHandle = PALSnapshots.getInstance();

  // constants for cleanup routines
  public static final int gCleanupDestroy = 0;
  public static final int gCleanupPassivate = 1;
  public static final int gCleanupRemoveUNP = 2;
  public static final int gCleanupSaveRequestorData = 3;

  private PRRequestorBase mBase = null;
  /**
   * -1 marks a handle with no base. It is replaced by the base's sequence in the constructor.
   */
  private long mSequence = -1;

  private PRRequestorImpl()
  {
  }

  // Constructors and public methods used by the Factory

  /**
   * This constructor should be used when passivating and activating a requestor, whether
   * from a session or from a database.
   */
  private PRRequestorImpl(String aTypeName, String aSuggestedName, Map aPassivatedContext) throws DatabaseException
  {
    // The sequence is recorded right after the base is acquired and before it is configured, so
    // every later check compares against the generation this handle was created for.
    mBase = PRRequestorFactory.acquire();
    mSequence = mBase.getSequence();

    // This handle is passed in so the base can refer back to it. A passivated context, when given,
    // restores earlier state instead of starting fresh.
    mBase.configureRequestor(this, aTypeName, aSuggestedName, aPassivatedContext);
  }

  /**
   * @throws DatabaseException
   * @param aTypeName
   * @param aSuggestedName - sessionID for Browser, null for client services
   * @param aPassivatedContext -- passivated context to support passivation
   * @return a requestor based on a new or recycled PRRequestorBase instance
   */
  public final static PRRequestorImpl acquire(final String aTypeName, final String aSuggestedName, final Map aPassivatedContext) throws DatabaseException
  {
    return new PRRequestorImpl(aTypeName, aSuggestedName, aPassivatedContext);
  }

  /**
   * This method checks that the appropriate fields are set in the base implementation
   * to be valid, and throws an exception if they aren't.
   */
  private final void validateUse()
  {
    // mBase is null only after cleanup() on this handle. A recycled base is caught by the sequence
    // check inside mBase.validateUse.
    if (mBase == null)
      throw new StaleRequestorError("PRRequestorImpl was explicitly destroyed");

    mBase.validateUse(mSequence);
  }

  /**
   * Cleans up the base requestor and detaches this handle from it.
   *
   * @param aOperation determines what cleanup steps are taken, normally
   *        one of <ul><li>gCleanupDestroy</li>
   *                 <li>gCleanupPassivate</li></ul>
   *
   * @return - true if everything cleaned up properly, false otherwise
   */
  public final synchronized boolean cleanup(final int aOperation)
  {
    // The handle is detached after the base cleanup runs, even if that cleanup reports false.
    // Every later call on this handle, except the lock-release and destroyed checks, throws
    // StaleRequestorError.
    validateUse();
    final boolean status = mBase.cleanup(aOperation);
    mBase = null;
    return status;
  }

  /**
   * Interrupts this requestor.
   *
   * @return {@code true} if the requestor was successfully interrupted
   */
  public final boolean interrupt()
  {
    validateUse();
    return mBase.interrupt();
  }

  /**
   * Perform activity to interrupt this requestor at its current level of abstraction
   */
  public final void interruptSelf()
  {
    validateUse();
    mBase.interruptSelf();
  }

  /**
   * determine if this requestor has been interrupted
   */
  public final boolean isInterrupted()
  {
    validateUse();
    return mBase.isInterrupted();
  }

  /**
   * Callers need to account for this potentially changing as soon as the function returns
   */
  public final synchronized boolean isDestroyed()
  {
    // The three tests go from cheapest to most specific. A handle detached by cleanup(), a base
    // recycled for another requestor (sequence changed), and a base marked destroyed all count as
    // destroyed.
    if (mBase == null)
      return true;

    if (mBase.getSequence() != mSequence)
      return true;

    return mBase.isDestroyed();
  }

  /**
   * @return - Authentication Component of this requestor
   */
  final public Authentication getAuthentication()
  {
    return getAuthentication(true);
  }

  final public Authentication getAuthentication(final HashMap servletParams)
  {
    validateUse();
    return mBase.getAuthentication(servletParams);
  }

  /**
   * @return - Authentication Component of this requestor
   */
  final public Authentication getAuthentication(final boolean aCreateDefaultIfMissing)
  {
    validateUse();
    return mBase.getAuthentication(aCreateDefaultIfMissing);
  }

  /**
   * @return - Authorization Component of this requestor
   */
  final public Authorization getAuthorization()
  {
    validateUse();
    return mBase.getAuthorization();
  }

  final public PRAuthorization getAuthorizationHandle()
  {
    validateUse();
    return mBase.getAuthorizationHandle();
  }

  /**
   * Gets the requestor ID
   *
   * @return The requestor ID associated to this instance.
   */
  public final String getId()
  {
    validateUse();
    return mBase.getId();
  }

  /**
   * Gets an identifier which can be used to match threads to requestors in logs.
   *
   * @return The diagnostic identifier of this instance.
   */
  public final String getDiagID()
  {
    validateUse();
    return mBase.getDiagID();
  }

  /**
   * Store an entity for tracking the current statistic.
   *
   * @param apalSnap the statistic entity
   */
  public final void setPalSnap(LUStatistic apalSnap)
  {
    validateUse();
    mBase.setPalSnap(apalSnap);
  }

  /**
   * Get the current entity for collecting stats.
   *
   * @return the statistic entity
   */
  public final LUStatistic getPalSnap()
  {
    validateUse();
    return mBase.getPalSnap();
  }

  /**
   * Gets the associated Java Thread instance in case its needed to synchronize access
   *
   * @return The thread associated with this object
   */
  public final Thread getJavaThread()
  {
    validateUse();
    return mBase.getJavaThread();
  }

  /**
   * Gets the current locale setting on this requestor which is used to pick a localized version
   * of a rule if one exists.
   *
   * @return the locale of this requestor, or null if none has been set
   */
  public final String getLocale()
  {
    validateUse();
    return mBase.getLocale();
  }

  /**
   * Sets the locale for rule localization
   *
   * @param aLocale - must be in one of the formats accepted by getLocale()
   */
  public final void setLocale(String aLocale)
  {
    validateUse();
    mBase.setLocale(aLocale);
  }

  /**
   * @return - reference to the thread that owns the lock on this requestor.
   */
  public final Thread getLockOwner()
  {
    validateUse();
    return mBase.getLockOwner();
  }

  /**
   * Gets the string representing the requestor type.
   *
   * @return type of this requestor
   * @see PRRequestorFactory
   */
  public final String getTypeName()
  {
    validateUse();
    return mBase.getTypeName();
  }

  /**
   * Gets the time of the last access to this requestor.
   */
  public final long getLastAccess()
  {
    validateUse();
    return mBase.getLastAccess();
  }

  public final void updateLastAccess()
  {
    validateUse();
    mBase.updateLastAccess();
  }

  public final String getParentRequestorID()
  {
    validateUse();
    return mBase.getParentRequestorID();
  }

  /**
   * @param aID - used to connect child (i.e. listenerLocal) to parent (i.e. listener) requestors
   */
  public final void setParentRequestorID(final String aID)
  {
    validateUse();
    mBase.setParentRequestorID(aID);
  }

  /**
   * Determine if we have suppressed rendering
   */
  public final boolean getSuppressShowMethod()
  {
    validateUse();
    return mBase.getSuppressShowMethod();
  }

  /**
   * change rendering status
   * @param value is this request suppressing show method
   */
  public final void setSuppressShowMethod(final boolean value)
  {
    validateUse();
    mBase.setSuppressShowMethod(value);
  }

  /**
   * Provide the client IP address
   */
  public final String getClientIPAddress()
  {
    validateUse();
    return mBase.getClientIPAddress();
  }

  /**
   * Set the client IP address
   */
  public final void setClientIPAddress(String aIPAddr)
  {
    validateUse();
    mBase.setClientIPAddress(aIPAddr);
  }

  /**
   * Method to expose the delete timeout to clients
   */
  public final int getDeleteTimeout()
  {
    validateUse();
    return mBase.getDeleteTimeout();
  }

  /**
   * Method to set the delete timeout for clients
   */
  public final void setDeleteTimeout(int aDeleteTimeout)
  {
    validateUse();
    mBase.setDeleteTimeout(aDeleteTimeout);
  }

  public final boolean getShortTimeout()
  {
    validateUse();
    return mBase.getShortTimeout();
  }

  public final void setShortTimeout(boolean aNewSetting)
  {
    validateUse();
    mBase.setShortTimeout(aNewSetting);
  }

  /**
   * Access to the starting activity value
   */
  public final String  getStartingActivity()
  {
    validateUse();
    return mBase.getStartingActivity();
  }

  /**
   * Return a text-format version of the last input.
   */
  public final String getLastInputForDiagnostic()
  {
    validateUse();
    return mBase.getLastInputForDiagnostic();
  }

  public final void setLastInputForDiagnostic(String aLastCommand)
  {
    validateUse();
    mBase.setLastInputForDiagnostic(aLastCommand);
  }

  /**
   * Return a Map containing the diagnostic data
   */
  public final Map getDiagnosticMap()
  {
    validateUse();
    return mBase.getDiagnosticMap();
  }

  /**
   * Allows diagnostics to be printed in the log.
   */
  public final void addTraceElement(String aString)
  {
    validateUse();
    mBase.addTraceElement(aString);
  }

  /**
   * Throws away the old trace list.
   */
  public final void clearTraceList()
  {
    validateUse();
    mBase.clearTraceList();
  }

  /**
   * Returns the trace elements as a List
   */
  public final List getTraceList()
  {
    validateUse();
    return mBase.getTraceList();
  }

  /**
   * Sets the size of the trace list.
   */
  public final void setTraceListSize(int aSize)
  {
    validateUse();
    mBase.setTraceListSize(aSize);
  }
  // Methods that work with threads

  /**
   * Allows threads to be requested by name, creating the thread if needed.
   *
   * @param aName name of thread
   * @return the thread with the given name
   */
  public final PRThread getOrCreateThread(final String aName)
  {
    validateUse();
    return mBase.getOrCreateThread(aName);
  }

  public final PRThread getOrCreateThread(final String aName, final boolean aLookupDB)
  {
    validateUse();
    return mBase.getOrCreateThread(aName, aLookupDB);
  }

  /**
   * Gets the thread with the given name.
   *
   * @param aName Name of a thread
   * @return the thread with the given name
   */
  public final PRThread getThread(final String aName)
  {
    validateUse();
    return mBase.getThread(aName);
  }

  /**
   * Gets the thread with the given name.
   *
   * @param aName Name of a thread
   * @param aUpdateLastAccess
   * @return the thread with the given name
   */
  public final PRThread getThread(final String aName, final boolean aUpdateLastAccess)
  {
    validateUse();
    return mBase.getThread(aName, aUpdateLastAccess);
  }

  /**
   * Destroys the thread which is identified by the given name
   *
   * @param aName Name of a thread
   */
  public final boolean destroyThread(final String aName)
  {
    validateUse();
    return mBase.destroyThread(aName);
  }

  /**
   * Removes an inactive thread from a requestor.
   *
   * @param aThreadName
   */
  public void removeInactiveThread(String aThreadName)
  {
    validateUse();
    mBase.removeInactiveThread(aThreadName);
  }

  public final boolean timeoutThread(final String aName)
  {
    validateUse();
    return mBase.timeoutThread(aName);
  }

  /**
   * Indicate the thread that is to be used for processing
   *
   * @param aThread thread to be used
   * @return the result reported by the base requestor
   */
  public final boolean setProcessingThread(final PRThread aThread)
  {
    validateUse();
    return mBase.setProcessingThread(aThread);
  }

  /**
   * Clear the processing thread
   */
  public final void clearProcessingThread()
  {
    validateUse();
    mBase.clearProcessingThread();
  }

  /**
   * Provide the name associated with this page
   *
   * @param aPage - page to look up
   * @return the name associated with this page
   */

  public final String findName(final ClipboardPage aPage)
  {
    validateUse();
    return mBase.findName(aPage);
  }

  /**
   * This method allows outside callers to access the node to which this requestor is associated.
   */
  public final PRNode getNode()
  {
    validateUse();
    return mBase.getNode();
  }

  public final ClipboardPage getPage(final String aName)
  {
    validateUse();
    return mBase.getPage(aName);
  }

  public final ClipboardPage getPage(final String aName, final boolean aOverrideReserved)
  {
    validateUse();
    return mBase.getPage(aName, aOverrideReserved);
  }

  public final boolean pageExists(final String aName)
  {
    validateUse();
    return mBase.pageExists(aName);
  }

  /**
   * Return a copy of the set of names for pages in this requestor.
   *
   * @return a copy of the set of names for pages in this requestor.
   */
  public final Set getPageNames()
  {
    validateUse();
    // The names are copied into a new set, so callers may change the result without affecting the
    // requestor's pages.
    final Set returnSet = new HashSet();
    returnSet.addAll(mBase.getPageNames());
    return returnSet;
  }

  /**
   * Gets current index in scope stack.
   *
   * @return int index representing the scope stack entry
   */
  public final int getScope()
  {
    validateUse();
    return mBase.getScope();
  }

  /**
   * Resets the rule sets and roles of this requestor.
   */
  public final void resetRuleSetsAndRoles() throws DatabaseException
  {
    validateUse();
    mBase.resetRuleSetsAndRoles();
  }

  /**
   * Lock and unlock requestors.
   */

  public final void lockAcquire() throws InterruptedException
  {
    // mBase is copied into a local because cleanup() can set the field to null from another thread
    // at any time. Every check and lock call below uses the same base object that was checked.
    final PRRequestorBase bSafeBase = this.mBase;

    // The base is released by cleanup()
    if (bSafeBase == null)
      throw new InterruptedException("PRRequestorImpl was explicitly destroyed");

    //
    // It is not desirable to call validateUse, because it will raise
    // a different exception.
    //
    if (bSafeBase.getSequence() != this.mSequence || bSafeBase.isDestroyed())
      throw new InterruptedException("Requestor has been destroyed or recycled");

    // The sequence and destroyed checks are made before the lock is taken, and made again after
    // it. A requestor can be recycled or destroyed while this thread blocks inside lockAcquire.
    // Without the second check, the caller would hold a lock on another requestor's state.
    bSafeBase.lockAcquire();

    // Check again, the requestor may have been destroyed while waiting for the lock
    if (bSafeBase.getSequence() != this.mSequence || bSafeBase.isDestroyed())
    {
      bSafeBase.lockBackout();
      throw new InterruptedException("Requestor has been destroyed or recycled");
    }
  }

  public final boolean lockAttempt(final long aMsecs) throws InterruptedException
  {
    final PRRequestorBase bSafeBase = this.mBase;

    // The base is released by cleanup()
    if (bSafeBase == null)
      throw new InterruptedException("PRRequestorImpl was explicitly destroyed");

    //
    // It is not desirable to call validateUse, because it will raise
    // a different exception.
    //
    if (bSafeBase.getSequence() != this.mSequence || bSafeBase.isDestroyed())
      throw new InterruptedException("Requestor has been destroyed or recycled");

    // A failed timed attempt still goes through the check below. In that case lockBackout is
    // called only when the base has been destroyed. A recycle seen after a failed attempt is not
    // treated as an error.
    final boolean bLockSucceeded = bSafeBase.lockAttempt(aMsecs);

    // Check again, the requestor may have been recycled or destroyed while waiting
    if ((bLockSucceeded == true && bSafeBase.getSequence() != this.mSequence) ||
        bSafeBase.isDestroyed())
    {
      bSafeBase.lockBackout();
      throw new InterruptedException("Requestor has been destroyed or recycled");
    }

    return (bLockSucceeded);
  }

  public final void lockRelease()
  {
    // Release never throws on a stale handle. It only logs an error, so it can be called from
    // cleanup paths after the requestor is gone.
    boolean bRequestorValid = true;

    if (mBase == null)
      bRequestorValid = false;
    else if (mBase.getSequence() != mSequence || mBase.isDestroyed())
      bRequestorValid = false;

    if (bRequestorValid == true)
      mBase.lockRelease();
    else
      oLog.error("Releasing lock for destroyed or recycled requestor");
  }

  public final void lockReleaseAll()
  {
    // Same rule as lockRelease: a destroyed or recycled base is logged, not released.
    boolean bRequestorValid = true;

    if (mBase == null)
      bRequestorValid = false;
    else if (mBase.getSequence() != mSequence || mBase.isDestroyed())
      bRequestorValid = false;

    if (bRequestorValid == true)
      mBase.lockReleaseAll();
    else
      oLog.error("Releasing lock for destroyed or recycled requestor");
  }

  // Batch Activity Support

  /**
   * Add a starting activity with a parameter page, with no primary page.
   *
   * @param aClassName - stereotype of new thread
   * @param aActivityName - starting point for processing
   * @param aParamPage - Mandatory parameter page
   */
  public final void queueBatchActivity(final String aClassName, final String aActivityName,
                                       final ParameterPage aParamPage)
  {
    validateUse();
    mBase.queueBatchActivity(aClassName, aActivityName, aParamPage);
  }

  /**
   * Add a starting activity with a parameter page and a primary page.  The returned
   * handle can be used for later operations on the child requestor.
   *
   * @param aClassName - stereotype of new thread within new requestor
   * @param aActivityName - name of starting activity
   * @param aParamPage - mandatory parameter page
   * @param aPrimaryPage - optional primary page
   *
   * @throws IncompatibleClassException
   */
  public final Object queueBatchActivity(final String aClassName, final String aActivityName,
                                         final ParameterPage aParamPage, final ClipboardPage aPrimaryPage)
      throws IncompatibleClassException
  {
    validateUse();
    return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage);
  }

  /**
   * Add a starting activity with a parameter page, a primary page and other pages.  The returned
   * handle can be used for later operations on the child requestor.
   *
   * @param aClassName - stereotype of new thread within new requestor
   * @param aActivityName - name of starting activity
   * @param aParamPage - mandatory parameter page
   * @param aPrimaryPage - optional primary page
   * @param aOtherPages - other pages to pass
   * @param aCopyPages - whether the pages are copied
   *
   * @throws IncompatibleClassException
   */
  public final Object queueBatchActivity(final String aClassName, final String aActivityName,
                                         final ParameterPage aParamPage, final ClipboardPage aPrimaryPage,
                                         final List aOtherPages, final boolean aCopyPages)
      throws IncompatibleClassException
  {
    validateUse();
    return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aCopyPages);
  }

  /**
   * Stop the batch activity identified by the handle.
   *
   * @param aChildIdentifier is the unique identifier for a given activity
   */
  public final void stopBatchActivity(final Object aChildIdentifier) throws PRNoSuchChildException
  {
    validateUse();
    mBase.stopBatchActivity(aChildIdentifier);
  }

  /**
   * Stop all batch activities
   */
  public final void stopBatchActivities()
  {
    validateUse();
    mBase.stopBatchActivities();
  }

  /**
   * Wait for a batch activity to finish
   *
   * @param aChildIdentifier is the identifier for the activity
   */
  public final void waitOnBatchActivity(final Object aChildIdentifier) throws PRNoSuchChildException
  {
    validateUse();
    mBase.waitOnBatchActivity(aChildIdentifier);
  }

  /**
   * Wait for a batch activity to finish
   *
   * @param aChildIdentifier is the identifier for the activity
   * @param aTimeout is the maximum time to wait
   */
  public final void waitOnBatchActivity(final Object aChildIdentifier, final long aTimeout)
      throws PRNoSuchChildException, PRTimeoutExpiredException
  {
    validateUse();
    mBase.waitOnBatchActivity(aChildIdentifier, aTimeout);
  }

  /**
   * Wait for all batch activities to finish
   */
  public final void waitOnAllBatchActivities()
  {
    validateUse();
    mBase.waitOnAllBatchActivities();
  }

  /**
   * Wait for all batch activities to finish
   * @param aTimeout is the maximum time to wait
   */
  public final void waitOnAllBatchActivities(final long aTimeout) throws PRTimeoutExpiredException
  {
    validateUse();
    mBase.waitOnAllBatchActivities(aTimeout);
  }

  /**
   * Discover the requestor status
   */
  public final int getRequestorStatus()
  {
    validateUse();
    return mBase.getRequestorStatus();
  }

  public final void setRequestorStatus(final int aStatus)
  {
    validateUse();
    mBase.setRequestorStatus(aStatus);
  }

  /**
   * Remove a page from the requestor.
   *
   * @param aName - page name.
   *
   */
  public final boolean removePage(final String aName)
  {
    validateUse();
    return mBase.removePage(aName);
  }

  public final boolean removePage(final ClipboardPage aPage)
  {
    validateUse();
    return mBase.removePage(aPage);
  }

  public final void removeAllPages(final Vector aKeepPages)
  {
    validateUse();
    mBase.removeAllPages(aKeepPages);
  }

  public final boolean renamePage(final ClipboardPage aPage, final String aName)
  {
    validateUse();
    return mBase.renamePage(aPage, aName);
  }

  /**
   * We need to be able to obtain info about the requestor.
   */
  public final ClipboardPage getRequestorPage()
  {
    validateUse();
    return mBase.getRequestorPage();
  }

  /**
   * Get our set of pages under the control of this requestor.
   *
   * @return map containing keys which are page names and values which are page references
   *               to those pages
   */
  public final Map getRequestorPageMap()
  {
    validateUse();
    return mBase.getRequestorPageMap();
  }

  /**
   * Whether a usage snapshot is required
   */
  public final boolean isUsageSnapshotRequired()
  {
    validateUse();
    return mBase.isUsageSnapshotRequired();
  }

  // Take a usage snapshot of the given type
  public final void takeUsageSnapshot(final String aTypeConstant)
  {
    validateUse();
    mBase.takeUsageSnapshot(aTypeConstant);
  }
  /**
   * Take a usage snapshot with additional non-standard type description.
   *
   * @param aTypeConstant
   * @param aProcessingLabel
   */
  public final void takeUsageSnapshot(final String aTypeConstant, final String aProcessingLabel)
  {
    validateUse();
    mBase.takeUsageSnapshot(aTypeConstant, aProcessingLabel);
  }

  /**
   * Provide a date format that supports generation of canonical date
   * and date time representations used in the database.
   *
   * @return canonical date format
   */
  public final DateFormat getDBDateFormat()
  {
    validateUse();
    return mBase.getDBDateFormat();
  }

  /**
   * Provide the PAL of this requestor.
   */
  public final PAL getPAL()
  {
    validateUse();
    return mBase.getPAL();
  }

  /**
   * Provide the name of the last accessed thread
   *
   * @return - the name associated with last thread access
   */
  public final String getLastThreadName()
  {
    validateUse();
    return mBase.getLastThreadName();
  }

  /**
   * Get a Set instance of all of the thread names.
   */
  public final Set getThreadNames()
  {
    validateUse();
    return mBase.getThreadNames();
  }

  /**
   * Return number of threads associated with this requestor.
   *
   */
  public final int getThreadCount()
  {
    validateUse();
    return mBase.getThreadCount();
  }

  /**
   * Provide a thread name that is unique within a requestor.
   *
   * @return unique thread name.
   **/

  public final String getUniqueThreadName()
  {
    validateUse();
    return mBase.getUniqueThreadName();
  }

  public final Dictionary getDictionary()
  {
    validateUse();
    return mBase.getDictionary();
  }

  public final boolean hasPersonalRuleset()
  {
    validateUse();
    return mBase.hasPersonalRuleset();
  }

  public final String getEncodedUserId()
  {
    validateUse();
    return mBase.getEncodedUserId();
  }

  public final String getProcessedRuleSetList()
  {
    validateUse();
    return mBase.getProcessedRuleSetList();
  }

  public final String getEncodedRuleSetList()
  {
    validateUse();
    return mBase.getEncodedRuleSetList();
  }

  public final RulesetList getRulesetList()
  {
    validateUse();
    return mBase.getRulesetList();
  }
  /**
   * Sets whether the current requestor processing can be terminated.
   *
   * @param aAllowTermination - false when the requestor can't be terminated
   */
  public final void setPublicTermination(final boolean aAllowTermination)
  {
    validateUse();
    mBase.setPublicTermination(aAllowTermination);
  }

  /**
   * @return whether termination is allowed
   */
  public final boolean allowTerminate()
  {
    validateUse();
    return mBase.allowTerminate();
  }

  /**
   * Changes the PAL collection status for the requestor
   * @param aCollectPAL
   */
  public final void setPALCollectionStatus(final boolean aCollectPAL)
  {
    validateUse();
    mBase.setPALCollectionStatus(aCollectPAL);
  }

  /**
   * Determines if the PAL statistics collection is required for this requestor
   * @return do we collect PAL for this requestor
   */
  public final boolean arePALStatsCollected()
  {
    validateUse();
    return mBase.arePALStatsCollected();
  }

  /**
   * @return the PersonalRulesContainer of this requestor
   */
  public final PersonalRulesContainer getPRC()
  {
    validateUse();
    return mBase.getPRC();
  }

  // EJB Support
  public final Object getPegaAPbean()
  {
    validateUse();
    return mBase.getPegaAPbean();
  }

  public final void setPegaAPbean(final Object aEJB)
  {
    validateUse();
    mBase.setPegaAPbean(aEJB);
  }

  /**
   * If a requestor was created from saved data as opposed
   * to being started for the first time, this method returns true
   */
  public final boolean getWasRestoredFromPassivatedData()
  {
    validateUse();
    return mBase.getWasRestoredFromPassivatedData();
  }

  public final void setWasRestoredFromPassivatedData()
  {
    validateUse();
    mBase.setWasRestoredFromPassivatedData();
  }

  public final void clearWasRestoredFromPassivatedData()
  {
    validateUse();
    mBase.clearWasRestoredFromPassivatedData();
  }

  /**
   * Set the information that is valid for an access group
   *
   * @param aAccessGroup Name of the access group
   */
  public final void setInfo(final String aAccessGroup)
  {
    validateUse();
    mBase.setInfo(aAccessGroup);
  }

  final void setIsChildRequestor(final boolean aValue)
  {
    validateUse();
    mBase.setIsChildRequestor(aValue);
  }

  public final Information getInfo(final String aAccessGroup)
  {
    validateUse();
    return mBase.getInfo(aAccessGroup);
  }

  // Methods that support passivation and activation of a requestor

  /**
   * Package content into a Map to be passivated.
   *
   * @return - a passivated context that can be restored by the according constructor.
   *
   */

  public final Map passivateRequestor(final boolean aSaveAllPages, final boolean aDelete)
  {
    validateUse();
    return mBase.passivateRequestor(aSaveAllPages, aDelete);
  }

  /**
   * Restore this requestor from a passivated context
   *
   * @param aContext - the passivated context
   *
   */

  public final void activateRequestor(final Map aContext)
  {
    validateUse();
    mBase.activateRequestor(aContext);
  }

  /**
   * saveLiveData - Save live data for this requestor so it can be restored later.
   *
   * @return map containing data being saved
   *
   */

  final Map saveLiveData()
  {
    validateUse();
    return mBase.saveLiveData();
  }

  /**
   * restoreLiveData - Restore the data saved by saveLiveData
   **/

  final void restoreLiveData(final Map aContext)
  {
    validateUse();
    mBase.restoreLiveData(aContext);
  }

  /**
   * @return - the estimated data size of this requestor
   */
  public final int estimateDataSize()
  {
    validateUse();
    return mBase.estimateDataSize();
  }

  // Code that supports global lock mode

  /**
   * @return          - current global lock count
   */
  public final int getGlobalLockCount()
  {
    validateUse();
    return mBase.getGlobalLockCount();
  }

  /**
   * @return          - global lock count at exit
   */
  public final int incrementGlobalLockCount()
  {
    validateUse();
    return mBase.incrementGlobalLockCount();
  }

  /**
   * @param aAmount   - amount to decrement by
   * @return          - global lock count at exit
   */
  public final int decrementGlobalLockCount(final int aAmount)
  {
    validateUse();
    return mBase.decrementGlobalLockCount(aAmount);
  }
  /**
   * Resets the global lock count.
   */

  public final void clearGlobalLockCount()
  {
    validateUse();
    mBase.clearGlobalLockCount();
  }

  public final boolean haveThreadsBeenPassivated()
  {
    validateUse();
    return mBase.haveThreadsBeenPassivated();
  }

  /**
   * Set the flag indicating some thread in this Requestor has been passivated
   */
  public final void noteThreadPassivated()
  {
    validateUse();
    mBase.noteThreadPassivated();
  }

  /**
   * Add a JSessionID to our list of JSessionIDs associated with this requestor
   */
  public final void addJSessionID(final String aID)
  {
    validateUse();
    mBase.addJSessionID(aID);
  }

  /**
   * Checks whether the passed-in ID is associated with this requestor
   */
  public final boolean isValidJSessionID(final String aID)
  {
    validateUse();
    return mBase.isValidJSessionID(aID);
  }

  /**
   * Identify the ID generated when this instance was passivated.
   */
  public final String getPassivatedStateID()
  {
    validateUse();
    return mBase.getPassivatedStateID();
  }

  /**
   * Set information associated with the passivated state of this requestor.
   */
  public final void setPassivatedContext(final ClipboardPage aPassivatedStatePage, final Object aTimer)
  {
    validateUse();
    mBase.setPassivatedContext(aPassivatedStatePage, aTimer);
  }

  /**
   * Get the page that is the root of this requestor's passivated state.
   */
  public final ClipboardPage getPassivatedStatePage()
  {
    validateUse();
    return mBase.getPassivatedStatePage();
  }

  /**
   * Get the timer object associated with activating this requestor.
   */
  public final Object getActivationTimer()
  {
    validateUse();
    return mBase.getActivationTimer();
  }

  /**
   * Returns the attributes of the non-interactive stream.
   */
  public final HashMap getNonInteractiveStreamAttributes()
  {
    validateUse();
    return mBase.getNonInteractiveStreamAttributes();
  }

  /**
   * Clears the attributes of the non-interactive stream.
   */
  public final void clearNonInteractiveStreamAttributes()
  {
    validateUse();
    mBase.clearNonInteractiveStreamAttributes();
  }

  /**
   * Provide reference to the parent page
   * @return ClipboardPage - the parent page
   */
  public final ClipboardPage getParentPage()
  {
    validateUse();
    return mBase.getParentPage();
  }

  /**
   * Provide reference to the parent page or page group
   * @return the parent page or page group
   */
  public final ClipboardPage getParentPageOrGroup()
  {
    validateUse();
    return mBase.getParentPageOrGroup();
  }

  /**
   * @return - the parent property
   */
  public final ClipboardProperty getParentProperty()
  {
    validateUse();
    return mBase.getParentProperty();
  }

  /**
   * @return - the parent object
   */
  public final ClipboardObject getParent()
  {
    validateUse();
    return mBase.getParent();
  }

  /**
   * Sets the parent object
   *
   * @param aParent instance of the parent
   */
  public final void setParent(final ClipboardObject aParent)
  {
    validateUse();
    mBase.setParent(aParent);
  }

  public final PageDirectory getDirectory()
  {
    validateUse();
    return mBase.getDirectory();
  }

  /**
   * @return the top-level page
   */
  public final ClipboardPage getTopLevelPage()
  {
    validateUse();
    return mBase.getTopLevelPage();
  }

  public final ClipboardPage getTopLevelPage(String aExcludingClass)
  {
    validateUse();
    return mBase.getTopLevelPage(aExcludingClass);
  }

  /**
   * This method returns the top level page, and then only if it is of the given class.
   * @param aClass the class that we require, if we are to return the top level page
   * @return null if the top level page is not of the given class, or there is none; otherwise, the top level page.
   */
  public final ClipboardPage getTopLevelPageOfClass(String aClass)
  {
    validateUse();
    return mBase.getTopLevelPageOfClass(aClass);
  }

  /**
   * This method figures out the class of a top level page.
   * @param aClass
   * @return the class of a top level page.
   */
  public final String getTopLevelPageClass(String aClass)
  {
    validateUse();
    return mBase.getTopLevelPageClass(aClass);
  }

  /**
   * Provides the thread associated with this object.
   *
   * @return Thread handle
   */
  public final PRThread getThread()
  {
    validateUse();
    return mBase.getThread();
  }

  public final boolean isSynchronized()
  {
    validateUse();
    return mBase.isSynchronized();
  }

  public final void setSynchronized(boolean aIsSynchronized)
  {
    validateUse();
    mBase.setSynchronized(aIsSynchronized);
  }

  public int getTextOrientation()
  {
    validateUse();
    return mBase.getTextOrientation();
  }

  public void setRecalculateHTTPContext(boolean aValue)
  {
    validateUse();
    mBase.setRecalculateHTTPContext(aValue);
  }

  public boolean isHTTPContextRecalculationRequired()
  {
    validateUse();
    return mBase.isHTTPContextRecalculationRequired();
  }

  public boolean areDeclarativesEnabled()
  {
    // No validateUse() check here
    return mBase.areDeclarativesEnabled();
  }

  public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled)
  {
    // No validateUse() check here
    return mBase.setDeclarativesEnabled(aDeclarativesEnabled);
  }

  /**
   * @return The http logger for this requestor.
   */
  public HTTPLogger getHTTPLogger()
  {
    validateUse();
    return mBase.getHTTPLogger();
  }

  public boolean setShowMeInsertEnabled(boolean aIsEnabled)
  {
    validateUse();
    return mBase.setShowMeInsertEnabled(aIsEnabled);
  }

  public boolean setShowMePropertyEnabled(boolean aIsEnabled)
  {
    validateUse();
    return mBase.setShowMePropertyEnabled(aIsEnabled);
  }

  public boolean setShowMeDeclarativeEnabled(boolean aIsEnabled)
  {
    validateUse();
    return mBase.setShowMeDeclarativeEnabled(aIsEnabled);
  }

  public boolean setShowMeFieldValueEnabled(boolean aIsEnabled)
  {
    validateUse();
    return mBase.setShowMeFieldValueEnabled(aIsEnabled);
  }

  public boolean isShowMeInsertEnabled()
  {
    validateUse();
    return mBase.isShowMeInsertEnabled();
  }

  public boolean isShowMePropertyEnabled()
  {
    validateUse();
    return mBase.isShowMePropertyEnabled();
  }

  public boolean isShowMeFieldValueEnabled()
  {
    validateUse();
    return mBase.isShowMeFieldValueEnabled();
  }

  public boolean isShowMeDeclarativeEnabled()
  {
    validateUse();
    return mBase.isShowMeDeclarativeEnabled();
  }


  public void setPostDataFromRedirect(Map aMapData, String aPostedString)
  {
    validateUse();
    // The redirect post data is forwarded to differently named base methods. The map and string
    // are stored together and read back separately.
    mBase.setPostData(aMapData, aPostedString);
  }

  public Map getPostDataMapForRedirect()
  {
    validateUse();
    return mBase.getPostDataMap();
  }

  public String getPostDataStringForRedirect()
  {
    validateUse();
    return mBase.getPostDataString();
  }

  public boolean isAssertNoInvocation()
  {
    validateUse();
    return mBase.isAssertNoInvocation();
  }

  public void setAssertNoInvocation(boolean aAssertNoInvocation)
  {
    validateUse();
    mBase.setAssertNoInvocation(aAssertNoInvocation);
  }

  public boolean isAssertFlowNoInvocation()
  {
    validateUse();
    return mBase.isAssertFlowNoInvocation();
  }

  public void setAssertFlowNoInvocation(boolean aAssertNoInvocation)
  {
    validateUse();
    mBase.setAssertFlowNoInvocation(aAssertNoInvocation);
  }

  public boolean isHasDBCommitDuringInteraction()
  {
    validateUse();
    return mBase.isHasDBCommitDuringInteraction();
  }

  public void setHasDBCommitDuringInteraction(boolean aHasDBCommitDuringInteraction)
  {
    validateUse();
    mBase.setHasDBCommitDuringInteraction(aHasDBCommitDuringInteraction);
  }

  public String getExtraLicenseData()
  {
    validateUse();
    return mBase.getExtraLicenseData();
  }

  public void setExtraLicenseData(String aExtraLicenseData)
  {
    validateUse();
    mBase.setExtraLicenseData(aExtraLicenseData);
  }

  public List getInvocationKeys()
  {
    validateUse();
    return mBase.getInvocationKeys();
  }

  public int getModifiedRuleCount()
  {
    validateUse();
    return mBase.getModifiedRuleCount();
  }

  public void clearModifiedRuleCount()
  {
    validateUse();
    mBase.clearModifiedRuleCount();
  }

  public void incrementModifiedRuleCount()
  {
    validateUse();
    mBase.incrementModifiedRuleCount();
  }

  public boolean getProfileThisRequestor()
  {
    validateUse();
    return mBase.getProfileThisRequestor();
  }

  public void setProfileThisRequestor(boolean aValue)
  {
    validateUse();
    mBase.setProfileThisRequestor(aValue);
  }

  public void setHasInvocationInInteraction(boolean aValue)
  {
    validateUse();
    mBase.setHasInvocationInInteraction(aValue);
  }

  public boolean isHasInvocationInInteraction()
  {
    validateUse();
    return mBase.isHasInvocationInInteraction();
  }

  public String[] getDiffStatistics(String[] stats)
  {
    validateUse();
    return mBase.getDiffStatistics(stats);
  }

  /**
   * Sets whether the database byte governor is ignored.
   */
  public final void setIgnoreDBByteGovernor(final boolean aIgnoreDBByteGovernor)
  {
    validateUse();
    mBase.setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
  }

  /**
   * Whether the database byte governor is ignored.
   */
  public final boolean ignoreDBByteGovernor()
  {
    validateUse();
    return mBase.ignoreDBByteGovernor();
  }

  /**
   * Fetches the runtime cache from declarative engine.
   * @return the declarative runtime cache
   */
  public final RuntimeCache getDeclarativeRuntimeCache()
  {
    validateUse();
    return mBase.getDeclarativeRuntimeCache();
  }

  /**
   * Stores the runtime cache for the declarative engine.
   * @param aCacheHandle
   */
  public final void storeDeclarativeRuntimeCache(RuntimeCache aCacheHandle)
  {
    validateUse();
    mBase.storeDeclarativeRuntimeCache(aCacheHandle);
  }

  /**
   * A container for information valid for an access group
   */
  public class Information
  {
    /**
     * These fields are captured once, in declaration order, when the Information is created. Each
     * call goes through the enclosing handle's validateUse, so building one from a stale handle
     * throws StaleRequestorError. Later changes to the requestor are not reflected in the stored
     * values.
     */
    private final String mID = PRRequestorImpl.this.getId();
    private final String mEncodedUserID = PRRequestorImpl.this.getEncodedUserId();
    private final String mProcessedRuleSetList = PRRequestorImpl.this.getProcessedRuleSetList();
    /**
     * lookupApplicationKey and getExpirationInSeconds are called from field initializers. They may
     * only read state of the enclosing requestor, because the fields of this object are not all
     * set yet.
     */
    private final String mApplicationPath = lookupApplicationKey();
    /**
     * getAuthorization() is dereferenced directly, so an authorization component must already be
     * in place.
     */
    private final RulesetList mRuleSetList = PRRequestorImpl.this.getAuthorization().getRuleSets();
    private final int mExpirationTime = getExpirationInSeconds();


    public String getStoredEncodedUserID()
    {
      return mEncodedUserID;
    }

    public String getStoredProcessedRuleSetList()
    {
      return mProcessedRuleSetList;
    }

    public RulesetList getStoredRuleSetList()
    {
      return mRuleSetList;
    }

    public int getStoredExpirationTime()
    {
      return mExpirationTime;
    }

    private int getExpirationInSeconds()
    {
      int expirationInSeconds = -1;
      final String expiresSetting = PRRequestorImpl.this.getRequestorPage().getString(".pyStaticContentExpires");

      // A null or empty setting leaves the result at -1. A value that is not an integer is only
      // logged at debug level and also yields -1, so -1 means "no expiration configured".
      if (expiresSetting != null && expiresSetting.length() > 0)
      {
        try
        {
          expirationInSeconds = Integer.parseInt(expiresSetting);
        }
        catch (final NumberFormatException ex)
        {
          oLog.debug("NumberFormatException", ex);
        }
      }

      return expirationInSeconds;
    }

    public String getStoredID()
    {
      return mID;
    }

    /**
     * lookupApplicationKey - look up the home directory on the AccessGroup page and return it without
     *                leading or trailing slashes, otherwise return "webwb".
     * @return application path
     */
    private String lookupApplicationKey()
    {
      // The "AccessGroup" page is read with no null check, so Information can only be built while
      // that page exists on the requestor. A present but empty .pyHomeDirectory falls through to
      // the "webwb" default, the same as a missing one.
      final ClipboardProperty propAppPath = PRRequestorImpl.this.getPage("AccessGroup").getIfPresent(".pyHomeDirectory");
      String sAppPath = null;

      if (propAppPath != null)
      {
        sAppPath = propAppPath.getStringValue();
        if (sAppPath.length() > 0)
        {
          // Backslashes become forward slashes before trimming, so a value such as "\myapp\" ends
          // up as "myapp".
          sAppPath = sAppPath.replace('\\', '/');
          // Only one leading and one trailing slash are removed. For example, "//app//" becomes
          // "/app/", and a value of just "/" becomes the empty string and is returned as is.
          if (sAppPath.startsWith("/"))
          {
            sAppPath = sAppPath.substring(1);
          }
          if (sAppPath.endsWith("/"))
          {
            sAppPath = sAppPath.substring(0, sAppPath.length() - 1);
          }
          return sAppPath;
        }
      }

      return "webwb";
    }

    public String getApplicationPath()
    {
      return mApplicationPath;
    }
  }
}
