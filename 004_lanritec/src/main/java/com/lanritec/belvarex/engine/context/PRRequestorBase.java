/*
 * Keeps the state of one requestor on top of RequestorImpl: lazily created authentication and
 * authorization objects, locale, client address and diagnostic prefix, session ids, a global lock
 * counter, an interrupt flag, a PAL snapshot, and declarative and show-me switches. Instances come
 * from PRRequestorFactory, whose acquire hands out objects built by the package-private
 * constructor. configureRequestor then binds each instance to its PRRequestorImpl. The factory's
 * release calls clearForDisposal, and its clearObject and disposeObject hooks call clearForReuse
 * and clearForDisposal. The rule-set queries and getEncodedUserId read mAuthorization directly, so
 * getAuthorization must have run first. Only the two getAuthentication methods, getAuthorization,
 * interrupt and cleanup lock the instance.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.context.base.RequestorImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.engine.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.OrientationCache;
import com.lanritec.belvarex.util.RulesetList;

import java.awt.ComponentOrientation;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *        PRRequestorBase holds the per-requestor state (authentication, authorization,
 *        locale, lock counts, session ids, PAL and declarative settings) on top of
 *        RequestorImpl.  Instances are pooled by PRRequestorFactory.
 */
public final class PRRequestorBase
    extends RequestorImpl
{
    PRRequestorBase()
    {
        super();
        initNewInstance();
        // mThisBase is assigned only after initNewInstance has run.
        mThisBase = this;
    }

    /**
     * Package-private so that only code in this package binds a pooled instance to its
     * PRRequestorImpl, type name, proposed name and optional passivated context; any
     * DatabaseException from the superclass passes straight to the caller.
     */
    final void configureRequestor(PRRequestorImpl aReqImpl, String aTypeName, String aProposedName, Map aPassivatedContext)
        throws com.lanritec.belvarex.pub.database.DatabaseException
    { 
        super.configureRequestorImpl(aReqImpl, aTypeName, aProposedName, aPassivatedContext);
    }

    /**
     * Creates an Authentication with no servlet parameters only when asked to; with false it
     * returns null if none exists yet. The lock makes the check and the creation atomic, so a
     * requestor never ends up with two Authentication objects.
     */
    public final synchronized com.lanritec.belvarex.authentication.Authentication getAuthentication(boolean aCreateDefaultIfMissing)
        { if ( mAuthentication == null && aCreateDefaultIfMissing == true )
          {
              mAuthentication = new com.lanritec.belvarex.authentication.Authentication (mThisImpl, (HashMap)null);
          }
          return mAuthentication;
        }
    /**
     * The parameters are used only when no Authentication exists yet; if one was already created,
     * servletParams is ignored and the existing object is returned.
     */
    public final synchronized com.lanritec.belvarex.authentication.Authentication getAuthentication(HashMap servletParams)
        { if ( mAuthentication == null )
          { mAuthentication = new com.lanritec.belvarex.authentication.Authentication (mThisImpl, servletParams);
          }
          return mAuthentication;
        }

    /**
     * Lazily creates the single Authorization for this requestor; the methods below that read
     * mAuthorization depend on this having been called.
     */
    public final synchronized Authorization getAuthorization()
        { if ( mAuthorization == null )
          { mAuthorization = new Authorization (mThisImpl);
          }
          return mAuthorization;
        }
    public final com.lanritec.belvarex.pub.context.PRAuthorization getAuthorizationHandle()
        { return getAuthorization();
        }
    
    public final String getId()
        { return mId;
        }
    public final String getDiagID()
        { return mDiagID;
        }
        
    public final void setPalSnap(LUStatistic aPalSnap) 
        { mPalSnap = aPalSnap;
        }
    public final LUStatistic getPalSnap()
        { return mPalSnap;
        }

    public final String getLocale()
        { return mUseLocale;
        }
    /**
     * Null is rejected so that getLocale and getTextOrientation never see a null locale through
     * this setter.
     */
    public final void setLocale (String aLocale)
        { if ( aLocale == null )
          { throw (new IllegalArgumentException());
          } else {
              mUseLocale = aLocale;
          }
        }
    public final String getTypeName()
        { return mTypeName;
        }
    public final String getParentRequestorID()
        { return mParentRequestorID;
        }
    public final void setParentRequestorID(String aID)
        { mParentRequestorID = aID;
        }

    public final boolean getSuppressShowMethod()
        { return mSuppressShowMethod;
        }
    public final void setSuppressShowMethod(boolean value)
        { mSuppressShowMethod = value;
        }

    public final String getClientIPAddress()
        { return mClientIPAddress;
        }
    /**
     * The diagnostic prefix is rebuilt from mId and the new address only when the address actually
     * changes, so repeated calls with the same address cost nothing.
     */
    public final void setClientIPAddress(String aIPAddr)
        { if ( mClientIPAddress == null
               ||
               ! mClientIPAddress.equals(aIPAddr)
           ) {
               mClientIPAddress = aIPAddr;
               mDiagID = StringUtils.concat(0, "(", mId, ":", mClientIPAddress, ") ");
           }
        }
        
    public final int getDeleteTimeout()
        { return mDeleteTimeout;
        }
    /**
     * A negative timeout is replaced by 5, while zero is kept as given; for example, -1 is stored
     * as 5.
     */
    public final void setDeleteTimeout(int aDeleteTimeout)
        { if ( aDeleteTimeout < 0 )
          { aDeleteTimeout = 5;
          }
          mDeleteTimeout = aDeleteTimeout;
        }

    public final boolean getShortTimeout()
        { return mShortTimeout;
        }
    public final void setShortTimeout(boolean aNewSetting)
        { mShortTimeout = aNewSetting;
        }

    public final String getStartingActivity()
        { return mStartingActivity;
        }
    public final PRNode getNode()
        { return mNode;
        }
    public final int getRequestorStatus()
        { return mRunningStatus;
        }
    public void setRequestorStatus(int aStatus)
        { mRunningStatus = aStatus;
        }

    /**
     * Compares the process-wide snapshot index with this requestor's copy. Suppose the process
     * index is 7 and the requestor has no copy yet: the copy is set to 7 and the method returns
     * false. A later call with the process index at 8 returns true. The requestor copy is not
     * advanced here.
     */
    public final boolean isUsageSnapshotRequired() {
        // no snapshot is needed while usage tracking is disabled
        if (!UsageDaemon.isUsageTrackingEnabled()) return false;
        int nProcessIndex = -1;
        int nRequestorIndex = -1;
        try {
            // A process index that does not parse as an int means no snapshot is required.
            nProcessIndex = Integer.parseInt(getPage("pxProcess").getString("pxSnapshotIndex"));
        } catch (NumberFormatException nfEx) {
            return false;
        }
        try {
            ClipboardProperty propSnapshotIndex = getPage("pxRequestor").getIfPresent("pxSnapshotIndex");
            if ( propSnapshotIndex != null) {
                nRequestorIndex = propSnapshotIndex.toInteger();
            } else {
                nRequestorIndex = nProcessIndex;
                // On the first call, the requestor's copy is seeded with the process value so that
                // the comparison below yields false.
                getPage("pxRequestor").getProperty("pxSnapshotIndex").setValue(nRequestorIndex);
            }
        } catch (NumberFormatException nfEx) {
            // A requestor value that cannot be converted is treated as out of date.
            return true;
        }
        return nProcessIndex > nRequestorIndex;
    }

    public final DateFormat getDBDateFormat()
        { return mDBDateFormat;
        }

    public final PAL getPAL()
        { return mPAL;
        }
    public final Dictionary getDictionary()
        { return DictionaryImpl.getDictionary();
        }
        
    public final boolean hasPersonalRuleset()
        { RulesetList rsl = getRulesetList();
          if ( rsl != null )
          { return rsl.containsPersonalRuleset();
          }
          return false;
        }
    public final String getEncodedUserId()
        { return (mAuthorization.getPersonalRuleSetHash() != null ? mAuthorization.getPersonalRuleSetHash() : ""); 
        }
    /**
     * Returns the first non-null hash among slots 0 to 3, in that order, and returns an empty
     * string when all four are null.
     */
    public final String getProcessedRuleSetList()
        { String sHashValue = mAuthorization.getHash(0);
          if ( sHashValue == null ) sHashValue = mAuthorization.getHash(1);
          if ( sHashValue == null ) sHashValue = mAuthorization.getHash(2);
          if ( sHashValue == null ) sHashValue = mAuthorization.getHash(3);
          return (sHashValue != null ? sHashValue : "");
        }
    public final String getEncodedRuleSetList()
        { return mAuthorization.getEncodedRuleSetList();
        }    
    public final RulesetList getRulesetList()
        { return (mAuthorization.getRuleSets());
        }
        
    public final void setPublicTermination(boolean aAllowTermination)
        { mPublicTerminationAllowed = aAllowTermination;
        }
    public final boolean allowTerminate()
        { return mPublicTerminationAllowed;
        }
        
    public final void setPALCollectionStatus(boolean aCollectPAL)
        { if ( aCollectPAL == true )
          { mPALEnabled.set(Boolean.TRUE);
          } else {
              mPALEnabled.set(Boolean.FALSE);
          }
        }
    /**
     * When no value has been set yet, collection defaults to on and that default is stored, so
     * later calls read it directly.
     */
    public final boolean arePALStatsCollected()
        { final Boolean boolThreadSafe = (Boolean) mPALEnabled.get();
          if ( boolThreadSafe != null )
          { return boolThreadSafe.booleanValue();
          }
          mPALEnabled.set(Boolean.TRUE);
          return true;
        }

    public final PersonalRulesContainer getPRC()
        { return mPRC;
        }

    public final Object getPegaAPbean()
        { return mPegaAPbean;
        }
    public final void setPegaAPbean(Object aEJB)
        { mPegaAPbean = aEJB;
        }
        
    final void setIsChildRequestor(boolean aValue)
        { mIsChild = aValue;
        }
    public final PRRequestorImpl.Information getInfo(String aAccessGroup)
        { return (super.getPublishedInfo(aAccessGroup));
        }
    final void setInfo(String aAccessGroup)
        { super.setPublishedInfo(aAccessGroup, mThisImpl.new Information());
        }

    public final int getGlobalLockCount()
        { return mGlobalLocksHeld;
        }
    public final int incrementGlobalLockCount()
        { mGlobalLocksHeld++;
          return mGlobalLocksHeld;
        }
    /**
     * An amount larger than the current count does not make the count negative. The event is
     * logged, with a stack trace when warn is enabled and as an error otherwise, and the count is
     * reset to 0. For example, holding 2 locks and decrementing by 3 leaves 0.
     */
    public final int decrementGlobalLockCount(int aAmount)
        { if ( aAmount > mGlobalLocksHeld )
          { String msg = StringUtils.concat(0, "Attempting to decrement the lock count for Requestor ",
                                                                  getId(),
                                                                  " by ",
                                                                  String.valueOf(aAmount),
                                                                  ", even though it only holds (at most) ",
                                                                  String.valueOf(mGlobalLocksHeld),
                                                                  " lock(s)"
                                                          );
            if ( oLog.isWarnEnabled() )
            { oLog.warn(msg, new Throwable());
            } else {
                oLog.error(msg);
            }
            mGlobalLocksHeld = 0;
          } else {
              mGlobalLocksHeld = mGlobalLocksHeld - aAmount;
          }
          return mGlobalLocksHeld;
        }
    public final void clearGlobalLockCount()
        { mGlobalLocksHeld = 0;
        }

    public final void addJSessionID(String aID)
    {
        if (aID == null)
        {
          // Null is rejected because isValidJSessionID could otherwise store an entry that can
          // never match.
          throw new IllegalArgumentException("Browser-Based Requestors must have a JSESSIONID associated with them.");
        }
        else
        {
            mSessionIDList.add(aID);
        }
    }
    /**
     * Checks the id against every stored id in turn using matchesJSessionID. Null or empty input
     * is always invalid, even when the list holds entries.
     */
    public final boolean isValidJSessionID(String aID)
    {
        if (oLog.isDebugEnabled())
            { oLog.debug("Searching for " + aID + " in JSESSIONID list: " + mSessionIDList.toString()); }
        
        if (aID == null || aID.length() == 0)
        {
            return false;
        }

        for (int i = 0; i < mSessionIDList.size(); i++)
        {
            if (matchesJSessionID((String)mSessionIDList.get(i), aID))
            {
                return true;
            }
        }
        
        return false;
    }
    /**
     * The stored id must begin with aID and then either end or continue with a character that is
     * not a letter or digit. For example, stored "ABC123!x" matches "ABC123", but stored "ABC1234"
     * does not.
     */
    private static boolean matchesJSessionID(String aStoredID, String aID)
    {
        if (aStoredID == null || !aStoredID.startsWith(aID))
        {
            return false;
        }
        return aStoredID.length() == aID.length()
            || !Character.isLetterOrDigit(aStoredID.charAt(aID.length()));
    }
    /**
     * The flag is set before the Java thread is interrupted. The method returns false only if
     * interrupting throws, and that exception is logged rather than rethrown.
     */
    final synchronized boolean interrupt()
        { boolean result = true;
          
          try
          { mInterrupted = true;
            if ( mJavaThread != null )
            { mJavaThread.interrupt();
            }
          } catch (Exception e)
            { oLog.error("Error interrupting requestor: "+e.toString());
              result = false;
            }
          return result;
        }
    /**
     * Always ends by throwing PRInterruptedException, after marking the requestor as interrupted
     * so that isInterrupted reports true afterwards.
     */
    final void interruptSelf()
        { mInterrupted = true;
          throw(new com.lanritec.belvarex.pub.PRInterruptedException());
        }
    public final boolean isInterrupted()
        { return mInterrupted;
        }
    final synchronized boolean cleanup(int aDestroy) {
        return super.cleanupImpl(aDestroy);
    }

    protected final Map saveLiveData() {
        return super.saveLiveDataImpl();
    }
    protected final void restoreLiveData(Map aContext) {
        super.restoreLiveDataImpl(aContext);
    }
    
    /**
     * Created on first use, so callers always receive a map. The clear method below drops the map
     * entirely, so the next call starts with a fresh, empty one.
     */
    public final HashMap getNonInteractiveStreamAttributes()
        { if ( mNonInteractiveStreamAttributes == null )
          { mNonInteractiveStreamAttributes = new HashMap();
          }
          return mNonInteractiveStreamAttributes;
        }
    public final void clearNonInteractiveStreamAttributes()
        { if ( mNonInteractiveStreamAttributes != null )
          { mNonInteractiveStreamAttributes.clear();
            mNonInteractiveStreamAttributes = null;
          }
        }

    // 0 = left to right, 1 = right to left, 2 = unknown
    public int getTextOrientation()
    {
        ComponentOrientation coValue = null;
        try {
            // A locale the cache rejects, or a null orientation, yields 2 (unknown) instead of an
            // exception.
            coValue = OrientationCache.getOrientation(mUseLocale);
        } catch (InvalidLocaleException ilEx) {
            oLog.error("Invalid locale \"" + mUseLocale + "\" associated with requestor " + mId);
           return 2;
        }
        if (coValue == null) {
            return 2;
        }

        return (coValue.isLeftToRight() ? 0 : 1);
    }

    public void setRecalculateHTTPContext(boolean aValue)
        { mRecalculateHTTPContext = aValue;
        }    
    public boolean isHTTPContextRecalculationRequired()
        { return mRecalculateHTTPContext;
        }
        
    public RuntimeCache getDeclarativeRuntimeCache()
        { return mDeclarativeRuntimeCache;
        }
    public void storeDeclarativeRuntimeCache(RuntimeCache aCacheHandle)
        {
          mDeclarativeRuntimeCache = aCacheHandle;
        }

    public boolean areDeclarativesEnabled()
        { return mDeclarativesEnabled;
        }
    /**
     * Returns the previous setting so that a caller can restore it after a temporary change; the
     * show-me setters below follow the same pattern.
     */
    public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled)
        { boolean oldValue = mDeclarativesEnabled;
          mDeclarativesEnabled = aDeclarativesEnabled;
          return oldValue;
        }
    public boolean setShowMeInsertEnabled (boolean aIsEnabled)
    { boolean old = mShowMeInsertEnabled;
      mShowMeInsertEnabled = aIsEnabled;
      return old;
    }
    public boolean setShowMePropertyEnabled (boolean aIsEnabled)
    { boolean old = mShowMePropertyEnabled;
      mShowMePropertyEnabled = aIsEnabled;
      return old;
    }
    public boolean setShowMeDeclarativeEnabled (boolean aIsEnabled)
    { boolean old = mShowMeDeclarativeEnabled;
      mShowMeDeclarativeEnabled = aIsEnabled;
      return old;
    }
    public boolean setShowMeFieldValueEnabled (boolean aIsEnabled)
    { boolean old = mShowMeFieldValueEnabled;
      mShowMeFieldValueEnabled = aIsEnabled;
      return old;
    }

    public boolean isShowMeInsertEnabled () { return mShowMeInsertEnabled; }
    public boolean isShowMePropertyEnabled () { return mShowMePropertyEnabled; }
    public boolean isShowMeDeclarativeEnabled () { return mShowMeDeclarativeEnabled; }
    public boolean isShowMeFieldValueEnabled() { return mShowMeFieldValueEnabled; }

    public final boolean getProfileThisRequestor () { return mProfileThisRequestor; }
    /**
     * The new setting is pushed to every named thread that still exists and is not destroyed, and
     * is then stored for this requestor.
     */
    public final void    setProfileThisRequestor (boolean aValue)
    { Iterator names   = getThreadNames().iterator();
      PRThreadImpl thread  = null;
      while ( names.hasNext() )
      { thread = (PRThreadImpl) getThread((String)names.next());
        if ( thread != null && ! thread.isDestroyed() )
        { thread.setProfileThisThread(aValue);
        }
      }
      mProfileThisRequestor = aValue;
    }
    /**
     * Returns null when no starting snapshot was recorded. Otherwise it takes the difference
     * between the stored snapshot and the current PAL figures, and reads the requested values
     * before releasing both the delta and the current snapshot to LUStatisticFactory. The stored
     * starting snapshot is kept for later calls.
     */
    public String[] getDiffStatistics(String[] stats) {
        String[] palStats   = null;
        LUStatistic initPalSnap = getPalSnap();
        if (initPalSnap != null)
            {
              LUStatistic currPalSnap = ((PALImpl) getPAL()).getLUStatistic();
              LUStatistic delta       = LUStatistic.getDeltaStatistic(initPalSnap,currPalSnap);
              palStats = delta.getStatValues(stats);
              LUStatisticFactory.release(delta);
              LUStatisticFactory.release(currPalSnap);
            }
        return palStats;
        }
    public final void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor) {
         if (oLog.isDebugEnabled()) { oLog.debug("setIgnoreDBByteGovernor: Requestor: "+mId+" Set to: "+aIgnoreDBByteGovernor); }
         mIgnoreDBByteGovernor = aIgnoreDBByteGovernor;
    }        
    public final boolean ignoreDBByteGovernor() {
        return mIgnoreDBByteGovernor;
    }

	public  static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public  static final String VERSION = ModuleVersion.register("$Id: PRRequestorBase.java,v 1.28.2.1 2007/05/24 20:01:34 devuser1 Exp $");
    /**
     * oLog is declared before prRequestorBaseClass, so when its initializer runs the field is
     * still null and loadClass fills it.
     */
    protected final static LogHelper oLog = new LogHelper(PRRequestorBase.prRequestorBaseClass == null ? (PRRequestorBase.prRequestorBaseClass = loadClass("com.lanritec.belvarex.engine.context.PRRequestorBase")) : PRRequestorBase.prRequestorBaseClass);
    static Class prRequestorBaseClass;

    /**
     * A missing class becomes a NoClassDefFoundError, so failing to find it stops class
     * initialization instead of returning null.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
