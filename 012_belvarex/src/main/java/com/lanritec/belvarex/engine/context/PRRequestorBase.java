package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.context.base.RequestorImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.OrientationCache;
import com.lanritec.belvarex.util.RulesetList;

import java.awt.ComponentOrientation;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>PRRequestorBase</b> holds the state shared by the requestor implementation:
 * identification, authentication and authorization, timeouts, locks and flags.
 * Instances are pooled by <code>PRRequestorFactory</code>.
 * @see PRRequestorImpl
 */
public final class PRRequestorBase
extends RequestorImpl
{
  /** Copyright statement. */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /** Version number. */
  public static final String VERSION
    = ModuleVersion.register("$Id: PRRequestorBase.java,v 1.15 2006/05/16 19:41:34 dev2 Exp $");

  /** Logging facility */
  protected static final LogHelper oLog =
      new LogHelper(PRRequestorBase.prRequestorBaseClass == null ? PRRequestorBase.prRequestorBaseClass = classForName("com.lanritec.belvarex.engine.context.PRRequestorBase") : PRRequestorBase.prRequestorBaseClass);

  // constructor
    /**
     * Constructs a PRRequestorBase and registers it as its own base.
     */
    PRRequestorBase()
    {
      // The instance is initialized before it registers itself as its own base through mThisBase.
      initNewInstance();

      mThisBase = this;
    }

    final void configureRequestor(PRRequestorImpl aReqImpl, String aTypeName,
                                  String aProposedName, Map aPassivatedContext)
    throws DatabaseException
    {
      // Passivated context may be supplied to restore a requestor instead of building a new one;
      // the work is done by the superclass.
      super.configureRequestorImpl(aReqImpl, aTypeName, aProposedName, aPassivatedContext);
    }


  /**
   * Access to Authentication facility with no cached web session credentials to check
   * @param aCreateDefaultIfMissing create a default instance if none exists yet
   * @return <code>Authentication</code> instance for the currently running Requestor.
   */
  public final synchronized Authentication getAuthentication(boolean aCreateDefaultIfMissing)
  {
    // With the flag false, a missing Authentication stays null and null is returned.
    if (mAuthentication == null && aCreateDefaultIfMissing)
      mAuthentication = new Authentication(mThisImpl, null);

    return mAuthentication;
  }


  /**
   * Access to Authentication facility, created with the given servlet parameters if missing.
   * @return <code>Authentication</code> instance for the currently running Requestor.
   */
  public final synchronized Authentication getAuthentication(HashMap servletParams)
  {
    // The servlet parameters are used only when the instance is first created; later calls ignore
    // them.
    if (mAuthentication == null)
      mAuthentication = new Authentication(mThisImpl, servletParams);

    return mAuthentication;
  }


  /**
   * Access to the Authorization facility.
   * @return <code>Authorization</code> instance for the currently running Requestor.
   */
  public final synchronized Authorization getAuthorization()
  {
    if (mAuthorization == null)
      mAuthorization = new Authorization(mThisImpl);

    return mAuthorization;
  }

  /**
   * The handle to the interface to this Requestor's Authorization facility.
   * @return a <code>PRAuthorization</code> instance for the currently running Requestor.
   */
  public final PRAuthorization getAuthorizationHandle()
  {
    return getAuthorization();
  }


  /**
   * Purpose: Get the ID of this requestor instance.
   * @return requestor's ID*/
  public final String getId()
  {
    return mId;
  }

  /**
   * Purpose: Get diagnostic string which includes requestor's ID and client machine.
   * @return String containing requestor's ID and client's machine
   * name and/or IP address*/
  public final String getDiagID()
  {
    return mDiagID;
  }


  /**
   * Purpose: Get the locale string (e.g., "en", "es", "en_US") for this requestor.
   * @return a String containing the locale */
  final public String getLocale()
  {
    return mUseLocale;
  }

  /**
   * Purpose: Set the locale string (e.g., "en", "es", "en_US") for this requestor.
   * @param aLocale a String containing the locale; must not be null */
  final public void setLocale(String aLocale)
  {
    if (aLocale == null)
      throw new IllegalArgumentException();

    mUseLocale = aLocale;
  }

  /**
   * Purpose: Get the Type of the requestor.
   * @return The Type name of the Requestor*/
  public final String getTypeName()
  {
    return mTypeName;
  }

  /**
   * Return the parent ID value of this <code>PRRequestor</code>.
   * @return string containing parent ID of the <code>PRRequestor</code>.
   */
  public final String getParentRequestorID()
  {
    return mParentRequestorID;
  }

  /**
   * Set the parent Requestor ID for this <code>PRRequestor</code>.
   */
  public final void setParentRequestorID(String aID)
  {
    mParentRequestorID = aID;
  }

  /**
   * Get the Show Activity Method suppression flag
   * @return boolean if show method is suppressed
   */
  public final boolean getSuppressShowMethod()
  {
      return mSuppressShowMethod;
  }

  /**
   * Set the Show Activity Method suppression flag.
   * @param value true to suppress the show method
   */
  public final void setSuppressShowMethod(boolean value)
  {
      mSuppressShowMethod = value;
  }

  /**
   * Get the client IP Address recorded for this requestor.
   * @return String copy of the clients IP Address
   */
  public final String getClientIPAddress()
  {
    return mClientIPAddress;
  }


  /**
   * Set the IP Address
   */
  public final void setClientIPAddress(String aIPAddr)
  {
    if (mClientIPAddress == null || ! mClientIPAddress.equals(aIPAddr))
    {
      mClientIPAddress = aIPAddr;
      // Update the Diagnostic ID to include IP Address
      mDiagID = StringUtils.concat(0, "(", mId, ":", mClientIPAddress, ") ");
    }
  }

  /**
   * Return the number of minutes in which this requestor is to be deleted.
   * @return timeout value.
   */
  public final int getDeleteTimeout()
  {
    return mDeleteTimeout;
  }

  /**
   * Set the timeout, in minutes, after which the requestor will be deleted.
   * @param aDeleteTimeout number of minutes for how long the requestor can be
   * idle before being auto-deleted; negative values become 5.
   */
  public final void setDeleteTimeout(int aDeleteTimeout /* minutes */)
  {
      // Negative timeouts become 5 minutes; zero is stored unchanged.
      if(aDeleteTimeout < 0)
        aDeleteTimeout = 5;

    mDeleteTimeout = aDeleteTimeout;
  }

  /**
   * Return whether the requestor has been set to the "short timeout" mode.
   * @return whether this requestor is in "short timeout" mode.
   */
  public final boolean getShortTimeout()
  {
    return mShortTimeout;
  }

  /**
   * Set or clear whether the requestor should be in "short timeout" mode.
   * @param aNewSetting whether this requestor should be in "short timeout" mode.
   */
  public final void setShortTimeout(boolean aNewSetting)
  {
    mShortTimeout = aNewSetting;
  }

  /**
   * Return the identity of the Initial Activity from which 'this' was started.
   * @return String showing which Activity initiated 'this' requestor
   */
  public final String getStartingActivity()
  {
    return mStartingActivity;
  }

  /**
   * Return the reference to the rule node 'this' was started on
   * @return <code>PRNode</code> of this requestor
   */
  public final PRNode getNode()
  {
    return mNode;
  }

  /**
   * Return an integer value representing the current status of 'this'
   * @return integer value of current status
   * @see com.lanritec.belvarex.engine.context.PRRequestorBase#setRequestorStatus setRequestorStatus
   */
  public final int getRequestorStatus()
  {
    return mRunningStatus;
  }

  /**
   * Set an integer value representing the current status of 'this'
   * @param aStatus integer value representing the current status
   * @see com.lanritec.belvarex.engine.context.PRRequestorBase#getRequestorStatus getRequestorStatus
   */
  public void setRequestorStatus(int aStatus)
  {
    mRunningStatus = aStatus;
  }

  /**
   * Is a usage statistics system snapshot required?
   * @return boolean indicating if a snapshot is required
   */
  public final boolean isUsageSnapshotRequired()
  {
    // With usage tracking disabled, the page indexes are not read at all.
    if (! UsageDaemon.isUsageTrackingEnabled())
      return false;
    int nProcessIndex = -1;
    int nRequestorIndex = -1;

    try
    {
      nProcessIndex = Integer.parseInt(getPage("pxProcess").getString("pxSnapshotIndex"));
    }
    catch (NumberFormatException nfEx)
    {
      // Missing or invalid process snapshot index
      return false;
    }

    try
    {
      nRequestorIndex = Integer.parseInt(getPage("pxRequestor").getString("pxSnapshotIndex"));
      // A snapshot is needed only when the process index is ahead of the requestor's, e.g. 7 > 5
      // is true and 5 > 5 is false.
      return nProcessIndex > nRequestorIndex;
    }
    catch (NumberFormatException nfEx)
    {
      // Missing or invalid requestor snapshot index; a snapshot is required
      return true;
    }
  }

  /**
   * The current database date format for the requestor.
   * @return a DateFormat object
   */
  public final DateFormat getDBDateFormat()
  {
    return mDBDateFormat;
  }

  /** Returns the PAL for this requestor.
   * @return The PAL for this requestor */
  public final PAL getPAL()
  {
    return mPAL;
  }


  /**
   * Access the internal <code>Dictionary</code> object.
   * @return the shared <code>Dictionary</code>.
   */
  public final Dictionary getDictionary()
  {
    return DictionaryImpl.getDictionary();

  }

  /**
   * Accessor to the boolean flag indicating the presence of a Personal Ruleset.
   * @return boolean true if a personal ruleset is present
   */
  public final boolean hasPersonalRuleset()
  {
    return mPersonalRuleSet;
  }


  /**
   * Accessor to the personal ruleset hash of this Requestor.
   * @return personal ruleset hash, or an empty string if there is none.
   */
  public final String getEncodedUserId()
  {
    return (mAuthorization.getPersonalRuleSetHash() != null) ? mAuthorization.getPersonalRuleSetHash() : "";
  }


  /**
   * Accessor to the hash of the ruleset list; the first available hash type is used.
   * @return hash of the ruleset list in effect for this Requestor, or an empty string.
   */
  public final String getProcessedRuleSetList()
  {
    // Hash types 0 to 3 are tried in order; the first non-null one wins, and if all four are null
    // the result is "".
    String sHashValue = mAuthorization.getHash(0);
    if (sHashValue == null)
      sHashValue = mAuthorization.getHash(1);
    if (sHashValue == null)
      sHashValue = mAuthorization.getHash(2);
    if (sHashValue == null)
      sHashValue = mAuthorization.getHash(3);
    return (sHashValue != null) ? sHashValue : "";
  }


  /**
   * Accessor to the encoded ruleset list.
   * @return encoded ruleset list in effect for this Requestor.
   */
  public final String getEncodedRuleSetList()
  {
    return mAuthorization.getEncodedRuleSetList();
  }


  /**
   * Accessor to the <code>RulesetList</code> object for this Requestor.
   * @return list of RulesetVersions used by this requestor.
   */
  public final RulesetList getRulesetList()
  {
    return mAuthorization.getRuleSets();
  }


  /**
   * Purpose: Set the flag that indicates if the requestor can be terminated by the application.
   * @param aAllowTermination boolean "true" if application can cleanup requestor */
  public final void setPublicTermination(boolean aAllowTermination)
  {
    mPublicTerminationAllowed = aAllowTermination;
  }


  /** Return the flag that allows the termination of this requestor by the application.
   *  @return boolean "true" if termination is allowed */
  public final boolean allowTerminate()
  {
    return mPublicTerminationAllowed;
  }


  /**
   * Enables or disables collection of PAL statistics for the current thread.
   * @param aCollectPAL true to enable PAL stats collection, false to disable.
   */
  public final void setPALCollectionStatus(boolean aCollectPAL)
  {
    // Set the mPALEnabled threadlocal flag
    if (aCollectPAL)
      mPALEnabled.set(Boolean.TRUE);
    else
      mPALEnabled.set(Boolean.FALSE);
  }


  /**
   * Check whether PAL statistics are currently being collected.
   * @return true if PAL statistics are being collected.
   */
  public final boolean arePALStatsCollected()
  {
    // see if thread is already initialized
    Boolean boolThreadSafe = (Boolean)mPALEnabled.get();
    // Each thread has its own flag; a thread that has not set it starts with collection enabled.
    if (boolThreadSafe != null)
      return boolThreadSafe.booleanValue();

    // otherwise initialize this thread and return default value
    mPALEnabled.set(Boolean.TRUE);
    return true;
  }


  /**
   * Reference to the instance of this requestor responsible for Personal Ruleset processing.
   */
  public final PersonalRulesContainer getPRC()
  {
    return mPRC;
  }


  /**
   * Get object reference to the EJB that's currently using this requestor.
   */
  public final Object getPegaAPbean()
  {
    return mPegaAPbean;
  }


  /**
   * Set object reference to the EJB that's currently using this requestor.
   */
  public final void setPegaAPbean(Object aEJB)
  {
    mPegaAPbean = aEJB;
  }


  /** Mark this requestor as a child requestor or not */
  final void setIsChildRequestor(boolean aValue)
  {
    mIsChild = aValue;
  }


  /**
   * Return the information published for the given access group.
   * @param aAccessGroup string representing the access group
   * @return Information object containing requestor information for the access group.
   */
  public final PRRequestorImpl.Information getInfo(String aAccessGroup)
  {
    return super.getPublishedInfo(aAccessGroup);
  }

  final void setInfo(String aAccessGroup)
  {
    // Important: need to use the correct instance of Information for derived classes
    super.setPublishedInfo(aAccessGroup, mThisImpl.new Information());
  }


  /** @return the count of locks held in the global partition by the thread processing this requestor */
  public final int getGlobalLockCount()
  {
    return mGlobalLocksHeld;
  }

  /** Increment the global locks held counter */
  public final int incrementGlobalLockCount()
  {
    mGlobalLocksHeld++;
    return mGlobalLocksHeld;
  }

  /** Decrement the global locks held counter; resets it to zero if more are released than held. */
  public final int decrementGlobalLockCount(int aAmount)
  {
    // Releasing more locks than are held logs the problem and resets the count to 0 instead of
    // going negative, e.g. held 2, release 3 gives 0.
    if (aAmount > mGlobalLocksHeld)
    {
      String msg = StringUtils.concat(0, "Attempting to decrement the lock count for Requestor ", getId(), " by ",
                                      String.valueOf(aAmount), ", even though it only holds (at most) ",
                                      String.valueOf(mGlobalLocksHeld), " lock(s)");
      // With warnings enabled, a Throwable is logged with the message so the caller's stack is
      // recorded; otherwise only the message is logged as an error.
      if (oLog.isWarnEnabled())
        oLog.warn(msg, new Throwable());
      else
        oLog.error(msg);
      mGlobalLocksHeld = 0;
    }
    else
      mGlobalLocksHeld -= aAmount;
    return mGlobalLocksHeld;
  }

  /** Clear the global locks held counter */
  public final void clearGlobalLockCount()
  {
    mGlobalLocksHeld = 0;
  }


  /**
   * Null IDs are rejected here, so an ID stored through this method is never null.
   */
  public final void addJSessionID(String aID)
  {
    if (aID == null)
      throw new IllegalArgumentException("Browser-Based Requestors must have a JSESSIONID associated with them.");
    mSessionIDList.add(aID);
  }


  public final boolean isValidJSessionID(String aID)
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Searching for " + aID + " in JSESSIONID list: " + mSessionIDList.toString());
    if (aID == null || aID.length() == 0)
      return false;
    for (int i = 0; i < mSessionIDList.size(); i++)
    {
      String storedID = (String)mSessionIDList.get(i);
      // A stored ID matches on a prefix only when the next character is not a letter or digit.
      // "ABC.node1" matches "ABC", but "ABCD" does not.
      if (storedID == null || ! storedID.startsWith(aID))
        continue;
      // Accept the full ID, or the ID followed by a routing suffix (e.g. ".node" or ":clone")
      if (storedID.length() == aID.length()
          || ! Character.isLetterOrDigit(storedID.charAt(aID.length())))
        return true;
    }
    return false;
  }


  /**
   * Sets the interrupt flag and interrupts the Java thread running this requestor, if any.
   * @return true if thread is successfully interrupted, false if not
   */
  final synchronized boolean interrupt()
  {
    boolean result = true;

    try
    {
      // The flag is set before the thread is interrupted, so code woken from a wait already sees
      // mInterrupted as true.
      mInterrupted = true;  // need to set flag before calling interrupt,
                            // in case its purpose is to interrupt a wait()
      if (mJavaThread != null)
        mJavaThread.interrupt();
    }
    catch (Exception e)
    {
      PRRequestorBase.oLog.error("Error interrupting requestor: " + e.toString());
      result = false;
    }

    return result;
  }


  /**
   * Interrupts the currently processing requestor by setting the flag and throwing
   * a <code>PRInterruptedException</code>.
   */
  final void interruptSelf()
  {
    mInterrupted = true;
    // The flag stays set after the exception, so later isInterrupted calls return true.
    throw new PRInterruptedException();
  }


  /**
   * Returns the state of the interrupt flag.
   * @return true if flag is set, false otherwise
   */
  public final boolean isInterrupted()
  {
    return mInterrupted;
  }


  /**
   * Clean up the requestor to release resources.
   * @param aDestroy cleanup mode
   * @return result of the cleanup
   */
  final synchronized boolean cleanup(int aDestroy)
  {
    return super.cleanupImpl(aDestroy);
  }


  /**
   * Temporarily store the live data with the requestor variables so they're not lost during a cleanup() call.
   * Return the new context for eventual restoration.
   * @return new context
   */
  protected final Map saveLiveData()
  {
    return super.saveLiveDataImpl();
  }

  /**
   * Restore the temporarily stored live data with the requestor variables.
   * @param aContext context to be restored
   */
  protected final void restoreLiveData(Map aContext)
  {
    super.restoreLiveDataImpl(aContext);
  }

  /**
   * Return an instance of <code>HashMap</code> that maintains the non interactive stream attributes
   * values (e.g., content type) for this requestor.
   * @return instance of the Map object for requestor attribute values.
   */
  public final HashMap getNonInteractiveStreamAttributes()
  {
    // The map is created lazily on first access; clearing it sets the field back to null.
    if (mNonInteractiveStreamAttributes == null)
      mNonInteractiveStreamAttributes = new HashMap();

    return mNonInteractiveStreamAttributes;
  }

  /**
   * Clears the non interactive stream attributes values (e.g., content type)
   * for this requestor.
   */
  public final void clearNonInteractiveStreamAttributes()
  {
    if (mNonInteractiveStreamAttributes != null)
    {
      mNonInteractiveStreamAttributes.clear();
      mNonInteractiveStreamAttributes = null;
    }
  }

  /**
   * Retrieves the orientation for the text that is to be displayed in the browser,
   * based on the locale.
   * @return 0 for left-to-right, 1 for right-to-left, 2 if the orientation is unknown
   */
  @Override
  public int getTextOrientation()
  {
    ComponentOrientation coValue = null;
    try
    {
      coValue = OrientationCache.getOrientation(mUseLocale);
    }
    catch (InvalidLocaleException ilEx)
    {
      // Invalid locale: log an error and report an unknown orientation.
      oLog.error("Invalid locale \"" + mUseLocale + "\" associated with requestor " + mId);
      // An invalid locale is logged and reported as 2, the same value as an orientation that
      // cannot be determined.
      return 2;
    }
    if (coValue == null)
      return 2;
    else
      return coValue.isLeftToRight() ? 0 : 1;
  }

  /**
   * Sets a flag on the requestor indicating whether the HTTP context should be recalculated.
   * @param aValue true if the HTTP context should be recalculated
   */
  public void setRecalculateHTTPContext(boolean aValue)
  {
    mRecalculateHTTPContext = aValue;
  }

  /**
   * Gets the flag on the requestor indicating whether the HTTP context
   * is to be recalculated.
   * @return true if the HTTP context should be recalculated.
   */
  public boolean isHTTPContextRecalculationRequired()
  {
    return mRecalculateHTTPContext;
  }

  /**
   * Check if the Declarative engine is enabled
   * @return mDeclarativesEnabled
   */
  public boolean areDeclarativesEnabled()
  {
    return mDeclarativesEnabled;
  }

  /**
   * Set the enablement for the Declarative engine
   * @param aDeclarativesEnabled - enable(true) or disable (false)
   * @return previous status of Declarative engine
   */
  public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled)
  {
    // Returns the previous value so the caller can restore it after temporary changes; the ShowMe
    // setters work the same way.
    boolean oldValue = mDeclarativesEnabled;
    mDeclarativesEnabled = aDeclarativesEnabled;
    return oldValue;
  }

  public boolean setShowMeInsertEnabled(boolean aIsEnabled)
  {
    boolean old = mShowMeInsertEnabled;

    mShowMeInsertEnabled = aIsEnabled;
    return old;
  }

  public boolean setShowMePropertyEnabled(boolean aIsEnabled)
  {
    boolean old = mShowMePropertyEnabled;

    mShowMePropertyEnabled = aIsEnabled;
    return old;
  }

  public boolean setShowMeDeclarativeEnabled(boolean aIsEnabled)
  {
    boolean old = mShowMeDeclarativeEnabled;

    mShowMeDeclarativeEnabled = aIsEnabled;
    return old;
  }

  public boolean isShowMeInsertEnabled()
  {
    return mShowMeInsertEnabled;
  }

  public boolean isShowMePropertyEnabled()
  {
    return mShowMePropertyEnabled;
  }

  public boolean isShowMeDeclarativeEnabled()
  {
    return mShowMeDeclarativeEnabled;
  }
  
  static Class prRequestorBaseClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is turned into an Error, so the static logger setup fails class loading
      // rather than returning null.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
