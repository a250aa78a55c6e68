/*
 * Binds one requestor session to its per-module state objects and exposes the session's settings,
 * authentication, authorization and lifecycle state. One of the package constructors creates the
 * requestor. Then configureRequestor or configureSyncRequestor builds the data, exec, generation,
 * monitor and deploy state objects, optionally from a passivated context map, before handing off
 * to the superclass configuration. Most getters afterwards delegate to those state objects. State
 * changes go through setState, which needs the calling thread to own the requestor lock, while
 * getState needs only a read or write hold. Authentication, the registrar container and the
 * recents queues are created on first use under locks, so concurrent callers share one instance.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import org.apache.commons.collections.LRUMap;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataRequestorState;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.deploy.external.PRDeployRequestorState;
import com.lanritec.belvarex.exec.external.PRExecRequestorState;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.PRGenRequestorState;
import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.PersonalRuleSetData;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.JSONWebToken;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.SharedStreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.ActionRequestRegistrarContainer;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadRequestorFactory;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorPageDir;

import java.awt.ComponentOrientation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PRRequestorBase extends RequestorImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: PRRequestorBase.java 205507 2016-07-27 11:31:42Z jdoe $");
	protected final static LogHelper oLog = new LogHelper(PRRequestorBase.class);
	
	private final static LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");
	
	/**
	 * One masker shared by all requestors; every place that puts the requestor id or correlation
	 * id into text (diagnostic id, exception messages, lifecycle logs, log context) passes it
	 * through this first.
	 */
	private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
	private static final LogHelper oOnlyOnceLog = new LogHelper("com.lanritec.belvarex.jsptags.OnlyOnceTag");
	private static final String sAllOnlyReference = ".pzOnlyOnceTag(pzSetAll)";
	
	/**
	 * Initializes a fresh instance in sync or non-sync form and records itself as mThisBase;
	 * configureRequestor or configureSyncRequestor must still run before the module state objects
	 * exist.
	 */
	PRRequestorBase(boolean isSync)
	{
		initNewInstance(isSync);
		mThisBase = this;
	}
		
	/**
	 * Leaves every field at its default and skips initNewInstance, so anything this class needs
	 * must be supplied later, for example by restoring data.
	 */
	PRRequestorBase()
	{ 
		
	}
	
	/**
	 * Convenience overload that always creates the standard thread, by passing false for the
	 * lightweight flag.
	 */
	final void configureRequestor(IPRRequestor aReqImpl, RequestDescriptor requestDesc, String aProposedName, Map aPassivatedContext) throws DatabaseException
	{
	    configureRequestor(aReqImpl, requestDesc, aProposedName, aPassivatedContext, false);
	}
	
	final void configureRequestor(IPRRequestor aReqImpl, RequestDescriptor requestDesc, String aProposedName, Map aPassivatedContext, 
            boolean aCreateLightWeightRequestorWithoutStandardThread)
    throws DatabaseException

	{
		// mThisImpl is set first because every module state constructor below receives it as the
		// owning requestor.
		mThisImpl = aReqImpl;
			
		// Each module state gets the sub-map stored under its own field name in the passivated
		// context, or null for a new requestor; the key must match the name written when the
		// context was saved, or that module starts empty.
		mDBRequestorState = (PRDataRequestorState)PREngineProvider.getData().ctorPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mDBRequestorState"));
		mExecRequestorState = (PRExecRequestorState)PREngineProvider.getExec().ctorPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mExecRequestorState"));
		mGenRequestorState = (PRGenRequestorState)PREngineProvider.getGen().ctorPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mGenRequestorState"));
		mMonRequestorState = (PRMonRequestorState)PREngineProvider.getMon().ctorPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mMonRequestorState"));
		mDeployRequestorState = (PRDeployRequestorState)PREngineProvider.getDeploy().ctorPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mDeployRequestorState"));
		
		// The module states are built before configure() and the superclass configuration run, so
		// both see a requestor whose state objects are already in place.
		configure();
		super.configureRequestorImpl(aReqImpl, requestDesc, aProposedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
	}
	
	/**
	 * Same sequence as configureRequestor, but each module builds its state through
	 * ctorSyncPRRequestorState instead.
	 */
	public final void configureSyncRequestor(IPRRequestor aReqImpl, RequestDescriptor requestDesc, String aProposedName, Map aPassivatedContext, 
            boolean aCreateLightWeightRequestorWithoutStandardThread) 
	        throws DatabaseException
	{
	    
		mThisImpl = aReqImpl;

        mDBRequestorState = (PRDataRequestorState)PREngineProvider.getData().ctorSyncPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mDBRequestorState"));
        mExecRequestorState = (PRExecRequestorState)PREngineProvider.getExec().ctorSyncPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mExecRequestorState"));
        mGenRequestorState = (PRGenRequestorState)PREngineProvider.getGen().ctorSyncPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mGenRequestorState"));
        mMonRequestorState = (PRMonRequestorState)PREngineProvider.getMon().ctorSyncPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mMonRequestorState"));
        mDeployRequestorState = (PRDeployRequestorState)PREngineProvider.getDeploy().ctorSyncPRRequestorState((IPRRequestor)mThisImpl, aPassivatedContext==null ? null:(Map)aPassivatedContext.get("mDeployRequestorState"));
        
        configure();
        super.configureRequestorImpl(aReqImpl, requestDesc, aProposedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
	}

	/**
	 * Creates the authentication lazily under mAuthInitLock, so two threads racing here get the
	 * same object; with aCreateDefaultIfMissing false this can return null.
	 */
	public final IAuthentication getAuthentication(boolean aCreateDefaultIfMissing)
	{
		synchronized(mAuthInitLock)
		{
			if(mAuthentication==null && aCreateDefaultIfMissing)
				mAuthentication = MultiThreadRequestorFactory.ctorAuthentication((IPRRequestor)mThisImpl, null);
		}
		
		return mAuthentication;
	}
	
	/**
	 * Always creates the authentication if it is missing; servletParams affect only the call that
	 * creates it, and later calls return the existing object and ignore their map.
	 */
	public final IAuthentication getAuthentication(Map servletParams)
	{
		synchronized(mAuthInitLock)
		{
			if(mAuthentication==null)
				mAuthentication = MultiThreadRequestorFactory.ctorAuthentication((IPRRequestor)mThisImpl, servletParams);
		}		
		
		return mAuthentication;
	}
	
		 
	public final SessionAuthorization getSessionAuthorization()
	{
		return mSessionAuthorization;
	}
	
	/**
	 * Replaces the session authorization for the given initializing thread, but only while the
	 * current one is still the bootstrap instance; once replaced, a second call throws
	 * IllegalStateException.
	 */
	public final void allocateSessionAuthorization(final IPRThread aInitializingThread)
	{
		if(!mSessionAuthorization.isBootstrap())
			throw new IllegalStateException("You may only allocate a new session authorization after session bootstrap");
		
		mSessionAuthorization = new SessionAuthorization((IPRRequestor)mThisImpl, aInitializingThread);
	}
	
	
	
	/**
	 * Reads the authorization from whatever thread getThread() returns, not from
	 * mSessionAuthorization.
	 */
	public final PRAuthorization getAuthorizationHandle()
	{
		return getThread().getAuthorization();
	}

	public final String getDiagID()
	{
		return mDiagID;
	}
	
	public final String getLocale()
	{
		return mSpecializations.getLocale().toString();
	}

	public final UserSpecializations getSpecializations()
	{
		return mSpecializations;
	}

	public final void setSpecializations(UserSpecializations specializations)
	{
		// The specializations object is stored first; the security snapshot copies on the thread
		// and requestor pages below are refreshed from it so they do not keep the old locale and
		// device strings.
		mSpecializations = specializations;
		
		// Note: Everything that relies upon the specialization object values should 
		//   be reset here. This currently includes pxSecuritySnapshot in the
		//   thread page and in the requestor page.
		
		ClipboardPage pxThreadPage = getThread().getThreadPage();
		// Either page may be absent, and each is updated only when present.
		if(pxThreadPage != null)
		{
			pxThreadPage.putString(".pxSecuritySnapshot.pxUseLocale", specializations.getLocale().toString());		
			pxThreadPage.putString(".pxSecuritySnapshot.pzUseAgentString", specializations.getDevice().toString());
		}
		
		ClipboardPage pxRequestorPage = getRequestorPage();
		if(pxRequestorPage != null)
		{
			pxRequestorPage.putString(".pxSecuritySnapshot.pxUseLocale", specializations.getLocale().toString());		
			pxRequestorPage.putString(".pxSecuritySnapshot.pzUseAgentString", specializations.getDevice().toString());
		}
		
	}

	
	public final boolean getStatelessAppReqRet() 
	{		
		return mStatelessAppReqRet;
	}

	
	public final void setStatelessAppReqRet(boolean val) 
	{		
		mStatelessAppReqRet = val;
	}
	
	public final String getTypeName()
	{
		return mTypeName;
	}

	public final boolean isBatchType()
	{
		return mIsBatchType;
	}
	
	public final String getParentRequestorID()
	{
		return mParentRequestorID;
	}
		
	public final void setParentRequestorID(String aID)
	{
		mParentRequestorID = aID;
	}
	
	public final boolean getSuppressShowMethod()
	{
		return mExecRequestorState.isSuppressShowMethod();
	}
	
	public final void setSuppressShowMethod(boolean value)
	{
		mExecRequestorState.setSuppressShowMethod(value);
	}
	
	public final String getClientIPAddress()
	{
		return mClientIPAddress;
	}
	
	public final void setClientIPAddress(String aIPAddr)
	{
		if( mClientIPAddress == null ||  !mClientIPAddress.equals(aIPAddr))
		{
			mClientIPAddress = aIPAddr;
			mDiagID = StringUtils.concat(0, "(", mRequestorIdMasker.mask(mId), ":", mClientIPAddress, ") ");
		}
	}
	
    public final int getDeleteTimeout()
	{
        return mDeleteTimeout;
	}
	
    public final int getThreadTimeout()
    {
    	return mThreadTimeout;
    }
	
	public final int getPageTimeout()
	{
		return mPageTimeout;
	}
	
	/**
	 * Any negative value is replaced with 5; zero and positive values are stored unchanged.
	 */
	public final void setDeleteTimeout(int aDeleteTimeout)
	{
		if(aDeleteTimeout < 0)
		{
			aDeleteTimeout = 5;
		}
		mDeleteTimeout = aDeleteTimeout;
	}
	
	public final boolean getShortTimeout()
	{
		return mShortTimeout;  
	}
	
	public final void setShortTimeout(boolean aNewSetting)
	{
		mShortTimeout = aNewSetting;	
	}
	
	public final String getStartingActivity()
	{
		return mStartingActivity;
	}
	
	public final void setStartingActivity(String aStartingActivity)
	{
		mStartingActivity = aStartingActivity;		
	}
	
	public final PRNode getNode()
	{
		return mNode;
	}

	public final int getRequestorStatus()
	{
		return mRunningStatus;
	}
	
	public void setRequestorStatus(int aStatus)
	{
		mRunningStatus = aStatus;
	}
	
	public final PAL getPAL()
	{
		return mMonRequestorState.getPAL();
	}
    
	public PAL getBackgroundPAL()
	{
		return mMonRequestorState.getBackgroundPAL();
	}
	
	@Override
	public final EngineDictionary.I getDictionary()
	{
		// Returns the engine-wide dictionary instance, so all requestors share the same object.
		return EngineDictionary.getInstance();
	}
	
	public final boolean hasPersonalRuleset()
	{
		return mAuthentication.isRuleCheckoutAllowed();
	}
	
	public final void setPublicTermination(boolean aAllowTermination)
	{
		mPublicTerminationAllowed = aAllowTermination;
	}
	
	public final boolean allowTerminate()
	{
		return mPublicTerminationAllowed;
	}
	
	public final Object getPegaAPbean()
	{
		return mPegaAPbean;
	}
	
	public final void setPegaAPbean(Object aEJB)
	{
		mPegaAPbean = aEJB;
	}
	
	final void setIsChildRequestor(boolean aValue)
	{
		mIsChild = aValue;
	}
	
	final boolean isChildRequestor()
	{
		return mIsChild;
	}
	
	/**
	 * A null id throws IllegalArgumentException; duplicates are not checked and are appended
	 * again.
	 */
	public final void addJSessionID(String aID)
	{
		if(aID == null)
		{
			throw new IllegalArgumentException("Browser-Based Requestors must have a JSESSIONID associated with them.");
		}
		else
		{
			mSessionIDList.add(aID);
		}
	}
	
	/**
	 * Search the list of JSESSIONIDs currently associated with this
	 * requestor for one that starts with the given ID.
	 */
	public final boolean isValidJSessionID(String aID)
	{
		if(oLog.isDebugEnabled())
			oLog.debug("Searching for " + aID + " in JSESSIONID list: " + mSessionIDList.toString());
	
		// A null or empty id is rejected before the scan; an empty string would otherwise match
		// every entry, because startsWith("") is true.
		if(aID == null || aID.length() == 0)
		{
			return false;
		}
	
		// Prefix match: a stored "ABC123.node1" matches a lookup of "ABC123", so the caller may
		// pass an id without its suffix.
		for(int i = 0; i < mSessionIDList.size(); i++)
		{
			if(((String)mSessionIDList.get(i)).startsWith(aID))
			{			
				return true;
			}
		}
		
		return false;
	}
			
	/**
	 * Marks this requestor as interrupted and interrupts its java.lang.Thread,
	 * if any. Returns false if interrupting failed.
	 */
	final synchronized boolean interrupt()
	{
		boolean result = true;
		
		try
		{
			// The flag is set before the Java thread is interrupted, so it stays set even if
			// interrupting the thread throws.
			mInterrupted = true;
			if(mJavaThread != null)
			{
				mJavaThread.interrupt();
			}			
		}
		catch(Exception e)
		{
			oLog.error("Error interrupting requestor: " + e.toString());
			result = false;
		}
		
		return result;
	}
    
    /**
     * Sets the flag and throws the unchecked PRInterruptedException, so this method never returns
     * normally and callers do not need to check a result.
     */
    final void interruptSelf()
    {
        mInterrupted = true;
        throw new PRInterruptedException();
    }
	
	public final boolean isInterrupted()
	{
		return mInterrupted;
	}
	
	/**
	 * Synchronized on this requestor so that cleanup cannot overlap interrupt() or setState, which
	 * lock the same monitor.
	 */
	final synchronized void cleanup(int aDestroy, IPRThread aThread) throws PassivationException
	{
		super.cleanupImpl( aDestroy, aThread);
	}
	
	/**
	 * saveLiveData and restoreLiveData are the pair used around passivation; the map returned here
	 * is the form restoreLiveData expects back.
	 */
	protected final Map saveLiveData()
	{
		return super.saveLiveDataImpl();
	}
	
	protected final void restoreLiveData(Map aContext)
	{
		super.restoreLiveDataImpl(aContext);
	}
	
	/**
	 * Request mapped orientation value from getOrientationCache().
	 */
	public int getTextOrientation()
	{
		ComponentOrientation coValue = null;
		// The orientation comes from the locale in the current specializations, so calling
		// setSpecializations changes the result.
		coValue = PREngineProvider.getExec().getOrientationCache().getOrientation(mSpecializations.getLocale());
		// Encodes the result as 0 for left to right, 1 for right to left, and 2 when the cache has
		// no orientation for the locale.
		if (coValue == null) {  return 2;  }
		return (coValue.isLeftToRight()) ? 0 : 1;
	}
	
	public boolean setShowMeInsertEnabled( boolean aIsEnabled )
	{
		return mGenRequestorState.setShowMeInsertEnabled (aIsEnabled);
	}
	
	public boolean setShowMePropertyEnabled( boolean aIsEnabled )
	{
		return mGenRequestorState.setShowMePropertyEnabled(aIsEnabled);
	}
	
	public boolean setShowMeDeclarativeEnabled( boolean aIsEnabled )
	{
		return mGenRequestorState.setShowMeDeclarativeEnabled(aIsEnabled);
	}
	
	public boolean setShowMeFieldValueEnabled( boolean aIsEnabled )
	{
		return mGenRequestorState.setShowMeFieldValueEnabled(aIsEnabled);
	}
	
	public boolean isShowMeInsertEnabled()
	{
		return mGenRequestorState.isShowMeInsertEnabled();
	}

	public boolean isShowMePropertyEnabled()
	{
		return mGenRequestorState.isShowMePropertyEnabled();
	}

	public boolean isShowMeDeclarativeEnabled()
	{
		return mGenRequestorState.isShowMeDeclarativeEnabled();
	}

	public boolean isShowMeFieldValueEnabled()
	{
		return mGenRequestorState.isShowMeFieldValueEnabled();
	}

	public final boolean getProfileThisRequestor()
	{
		return mMonRequestorState.getProfileThisRequestor();
	}
	
	public final void setProfileThisRequestor(boolean aValue)
	{
		mMonRequestorState.setProfileThisRequestor(aValue);
	}
	
	public HashMap getDiffStatistics(boolean aPALSnap)
	{
		return mMonRequestorState.getDiffStatistics(aPALSnap);
	}
	
	public final void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor)
	{
		mDBRequestorState.setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
	}
	
	public final boolean isIgnoreDBByteGovernor()
	{
		return mDBRequestorState.isIgnoreDBByteGovernor();
	}

	/**
	 * Returns the personal ruleset hash, or an empty string when there is no personal ruleset data
	 * or no hash, so callers never get null.
	 */
	public final String getEncodedUserId() {
	    PersonalRuleSetData personalRuleSetData = mSessionAuthorization.getPersonalRuleSetData();
        String personalRuleSetHash = personalRuleSetData == null ? null 
                : personalRuleSetData.getPersonalRuleSetHash();
        return (personalRuleSetHash == null) ? "" : personalRuleSetHash;
	}

	/**
	 * Returns exactly the same value as getEncodedRuleSetList.
	 */
	public final String getProcessedRuleSetList()
	{
		return getAuthorization().getEncodedRuleSetList();
	}
    
    public final String getEncodedRuleSetList()
    {
    	return getAuthorization().getEncodedRuleSetList();
    }
    
    /**
     * Called to indicate that during Error processing validation steps need to be done.
     */
    public final void setShowMeValidationEnabled(boolean aIsEnabled)
    {
    	mIsShowMeValidationEnabled = aIsEnabled;
    }
    
    /**
     * Called to check if during Error processing validation steps need to be done.
     */
    public final boolean isShowMeValidationEnabled()
    {
    	return mIsShowMeValidationEnabled;
    }

    /**
     * Called to indicate the flow debugger is enabled or disabled
     */
    public void setFlowDebuggerEnabled(boolean aIsEnabled)
    {
        mIsFlowDebuggerEnabled = aIsEnabled;
    }

    /**
     * Called to check if the flow debugger is enabled or disabled
     */
    public boolean isFlowDebuggerEnabled()
    {
        return mIsFlowDebuggerEnabled;
    }
    
    public final IPRRequestor.RequestorState getStateWithoutLock()
    {
        return mState;
    }
    
    /**
     * Unlike getStateWithoutLock, this throws RequestorLockException unless the calling thread
     * holds the requestor lock for reading or writing.
     */
    public final IPRRequestor.RequestorState getState()
    {
    	IPRRequestor.RequestorState state = null;

		if(mLock.getWriteHoldCount() <= 0 && mLock.getReadHoldCount() <= 0)
		{
		    String errorMsg = StringUtils.concat(0, "Attempt to get state for Requestor: ", mRequestorIdMasker.mask(mId), " without holding lock.");
			throw new RequestorLockException(errorMsg);
		}
		
		state = mState;
		
		return state;
    }
    
    public synchronized void setState(IPRRequestor.RequestorState aState)
    {
    	// The transition is checked before lock ownership, so an illegal transition throws
    	// IllegalArgumentException even when the caller does not own the lock.
    	if(!validateStateChange(aState))
			{
			    String errorMsg = StringUtils.concat(0, "Illegal attempt to change Requestor: ", mRequestorIdMasker.mask(mId), "'s state from: ", mState, "; to: ", aState);
				throw new IllegalArgumentException(errorMsg);
			}
		
		IPRRequestor.RequestorState oldState = null;  //for logging
		
		// A read hold is not enough here; only the thread that owns the lock for writing may
		// change the state.
		if(mLock.getOwner() == Thread.currentThread())
		{
			oldState = mState;
		    mState = aState;
			
			///log statement to follow requestor lifecycle
			if(oLifeCycle.isDebugEnabled() && mId.charAt(0) != 'B') //don't log Batch requestors
			{
				oLifeCycle.debug(StringUtils.concat(0, "Requestor: ", mRequestorIdMasker.mask(mId), "; setting state From: ", oldState, "; To: ", aState));
			}
		}
		else
		{
		    String errorMsg = StringUtils.concat(0, "Attempt to change state for Requestor: ", mRequestorIdMasker.mask(mId), "; from: ", mState, " to: ", aState, " without holding lock.");
			throw new RequestorLockException(errorMsg);
		}
    }
	
	/**
	 * The only transition rejected is to ACTIVE from PASSIVATION_COMPLETE or DELETED; every other
	 * pair, including a state to itself, is allowed.
	 */
	private boolean validateStateChange(IPRRequestor.RequestorState aState)
	{
		boolean isValidStateChange = true;
		
		if((aState == IPRRequestor.RequestorState.ACTIVE) && (mState == IPRRequestor.RequestorState.PASSIVATION_COMPLETE || mState == IPRRequestor.RequestorState.DELETED))
		{
			isValidStateChange = false;
		}
		
		if(!isValidStateChange)
		{
			// The new Exception is passed only so the lifecycle log records the caller's stack
			// trace; it is never thrown.
			oLifeCycle.debug("Attempting to change state from: " + mState + " to: " + aState, new Exception());
		}
			
		return isValidStateChange;
	}

    public PRDataRequestorState getDataRequestorState()
    { 
        return mDBRequestorState; 
    } 
	
    public PRExecRequestorState getExecRequestorState()
    { 
        return mExecRequestorState; 
    } 
    
    public PRGenRequestorState getGenRequestorState()
    { 
        return mGenRequestorState; 
    }
    
    public PRMonRequestorState getMonRequestorState()
    { 
        return mMonRequestorState; 
    }

    public PRDeployRequestorState getDeployRequestorState()
    { 
        return mDeployRequestorState; 
    } 
    
    /**
     * Table creation is a per-thread setting; when no thread is present the value is not stored
     * anywhere, and only an error is logged.
     */
    public void setTableCreationDisabled(boolean aDisableTableCreation)
    {
    	IPRThread thread = (IPRThread) getThread();
		if(thread != null) 
    	{
    		thread.setTableCreationDisabled(aDisableTableCreation);
    	}
    	else
    	{
    		mtLog.error("Unable to set TableCreationDisabled on current PRThread as it is not present", new Exception());
    	}
    }   
    
    public boolean isTableCreationDisabled()
    {
    	IPRThread thread = (IPRThread) getThread();
    	if(thread != null)
    	{
    		return thread.isTableCreationDisabled();
    	}
    	else
    	{
    		// With no thread present, false is returned and an error is logged rather than an
    		// exception thrown.
    		mtLog.error("Unable to get TableCreationDisabled from current PRThread as it is not present. Hence returning false", new Exception());
    		return false;
    	}
    }
    
    public void accumulateBackgroundPal(IPAL aPAL)
    {
    	mMonRequestorState.accumulateBackgroundPal(aPAL);
    }
    
    /**
     * The container is created on first request only when createIfNull is true, without any lock,
     * so callers passing false can receive null.
     */
    public ActionRequestRegistrarContainer getActionRequestRegistrarContainer(boolean createIfNull)
	{
    	if(mActionRequestRegistrarContainer == null && createIfNull)
    	{
    		mActionRequestRegistrarContainer = new ActionRequestRegistrarContainer();
    	}
    	return mActionRequestRegistrarContainer;
		
	}

    
    public DeclarativePageDefinition getDataPageDefinition(String aDPName, PRThread aThread) {
        
        return mExecRequestorState.getDataPageDefinition(aDPName, aThread);
    }

    public Set<String> getmThreadHarnessMap(String aThreadName) {
         return mActionRequestRegistrarContainer.getHarnessIDsRegistered(aThreadName);
    }
	
	public SharedStreamChangeTracker getStreamChangeTrackerInfo()
	{
		return mStreamChangeTrackerInfo;
	}

	public void accumulateThreadPAL()
	{
		mMonRequestorState.accumulateThreadPAL();
	}

    public void addThreadEvent(String threadName, IThreadEventProcessor threadEvent){
    	this.threadEvent.addEvent(threadName, threadEvent);
    }
	
    public void processStartupEvents(PRThread aThread){
    	threadEvent.processStartupEvents(aThread);
    }
	
    //this is to track whether HTTPContext needs to be recalculated due to rebuild of settings, etc.
	public boolean isHTTPContextRecalculationRequired() {
		return mRecalculateHTTPContext;
	}

	public void setRecalculateHTTPContext(boolean aValue) {
		mRecalculateHTTPContext = aValue;
	}
	
	public void clearModifiedRuleCount()
	{
		mModifiedRuleCount = 0;
	}

	public int getModifiedRuleCount()
	{
		return mModifiedRuleCount;
	}

	public void incrementModifiedRuleCount()
	{
		mModifiedRuleCount++;
	}

	public void setModifiedRuleCount(int modifiedRuleCount)
	{
		mModifiedRuleCount = modifiedRuleCount;
	}
	
	public void queueRecentsForSave (String aHandle, ClipboardPage aPage)
	{
        // Double-checked lazy creation: the unsynchronized test skips locking once the map exists,
        // and the second test inside the lock stops two racing callers from each creating a map.
        if (mRecentsToBeSaved == null)
        {
            int maxRecents = 30;
            try
            {
                // The capacity is read from a dynamic system setting; a missing or non-numeric
                // value makes parseInt throw NumberFormatException, and the default of 30 is kept.
                maxRecents = Integer.parseInt(PREngineProvider.getExec().getSystemSettings()
                    .getDynamic("Pega-UIEngine", "pyMaxRecentsCount"));
            }
            catch (NumberFormatException nfe)
            {
            }
            synchronized (this)
            {
                if (mRecentsToBeSaved == null)
                {
                    // The LRU map holds at most maxRecents entries; with 30, putting a 31st
                    // distinct handle drops the least recently used entry, and putting an existing
                    // handle replaces its page.
                    mRecentsToBeSaved = new LRUMap(maxRecents);
                }
            }
        }
   		// Puts are synchronized on the map itself, so concurrent queuing from several threads does
   		// not corrupt it.
   		synchronized(mRecentsToBeSaved)
   		{	
   			mRecentsToBeSaved.put(aHandle, aPage);
   		}
        
	}

	public void queueRecentsForDelete (ClipboardPage aPage)
	{
        // Same double-checked lazy creation as the save queue, but the list has no size limit, so
        // every queued page is kept until the list is read and cleared elsewhere.
        if (mRecentsToBeDeleted == null)
        {
            synchronized (this)
            {
                if (mRecentsToBeDeleted == null)
                    mRecentsToBeDeleted = new ArrayList();
            }
        }
        synchronized (mRecentsToBeDeleted)
        {
            mRecentsToBeDeleted.add(aPage);
        }
	}

	/**
	 * Returns the live map, not a copy, and null if nothing has been queued yet.
	 */
	public Map getRecentsQueuedForSave ()
	{
		return (mRecentsToBeSaved);
	}
	
	public List getRecentsQueuedForDelete ()
	{
		return (mRecentsToBeDeleted);
	}

	public void processTerminalEvents(IPRThread aThread) {
		threadEvent.processTerminalEvents(aThread);
	}
    
    public void cleanUpAllThreads(String[] exceptList)
    {
        // A null list is treated as empty, which means every thread is cleaned up.
        if(exceptList == null)
        {
        	exceptList = new String[0];
        }
        
        if(oLog.isDebugEnabled())
        {
			oLog.debug("Cleanup All threads except in the exceptList:" + Arrays.asList(exceptList));
		}
		
		Set<String> threads = getThreadNames();

        IPRThread currThread = (IPRThread)ThreadContainer.get();
        // Names are compared in upper case, so exceptions match regardless of case; for example,
        // "standard" excludes a thread named "STANDARD".
        List<String> exceptionList = new ArrayList<String>();
        for(String current :  exceptList)
        {
        	if(current != null)
        	    exceptionList.add(current.toUpperCase());
        }
        String currentThreadName = null;
        if(currThread != null)
        {        	
        	currentThreadName = currThread.getName().toUpperCase();
        }
        
        for(String threadName : threads)
        {
        	String uThreadName = threadName.toUpperCase(); 
            if(exceptionList.contains(uThreadName))
                continue;
            
			// The calling thread is never stopped directly; it is only flagged with pxStopPending.
			// Other threads are stopped right away. For example, with threads STANDARD, OpenPortal
			// and Worker, exceptions {"standard"} and current thread Worker, OpenPortal is stopped
			// and Worker is flagged.
			if(threadName.equalsIgnoreCase(currentThreadName))
			{
				currThread.getThreadPage().putString("pxStopPending","true");
			}	
			else
			{
                ((IPRRequestor)mThisImpl).stopThread(threadName);
			}
        }
        
        //release the work object locks held by this requestor
        if(currThread != null)
        {
            // Work object locks are released only when a current thread exists; a failure is
            // logged and does not stop the method, because all thread stops have already been
            // issued.
            try
            {
                if(oLog.isDebugEnabled()) 
                    oLog.debug("Releasing locks of work objects for the requestor: " + 
                        currThread.getRequestor().getId()); 
                currThread.getDatabase().getLockManager().unlockForRequestor();
             }
             catch (DatabaseException e)
             {
                oLog.error("Error releasing the work objects",e);
             }
        }
    }
    
    public boolean isQuiesceAdmin() {
    	return mIsQuiesceAdmin;
    }

    
    /**
     * Returns management data about the pages of the given thread family,
     * or null if this requestor has no such family.
     */
    public Map getFamilyPagesDataForMgmt(String familyName) {
    	
    	RequestorPageDir.ThreadFamilyDirectory tfDir = mThreadFamilyDirectories.get(familyName);
    	Map map = null;
    	
    	if (tfDir != null)
    		map = tfDir.getPagesDataForMgmt();
    	
    	return map;
    }


	@Override
	public com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI.Scope getScopeEnum() {
		return DeclarativePageConstantsAPI.Scope.requestor;
	}
	
	/*
	 * Returns page change tracker for this requestor
	 */
	protected IPageChangeTracker getPageChangeTracker() {
		return mPageChangeTracker;
	}

	public String getCorrelationId() {
		return mCorrelationId;
	}

	/**
	 * A null, empty or blank correlation id falls back to the requestor id through
	 * resetCorrelationId; either way the log context gets the masked value under "CorrelationId".
	 */
	public void setCorrelationId(String correlation) {
		if(!StringUtils.isBlank(correlation))
			{
			mCorrelationId = correlation;
			LogContext.put("CorrelationId", mRequestorIdMasker.mask(mCorrelationId));
			}	
		else
			resetCorrelationId();
		
			
	}
	
	public void resetCorrelationId() {
		mCorrelationId = mId;
		LogContext.put("CorrelationId", mRequestorIdMasker.mask(mCorrelationId));
	}

	public IReplicatedPageMap getReplicatedPageMap() {
		return mReplicatedPageMap;
	}
	
	public void enableReadOnlyDataPagesCaching(String uniqueSessionId)
	{
		// Does nothing unless getDSSForCachingReadOnlyDataPages() allows it; in that case the
		// session id, the flag and the current thread are updated, but other threads of this
		// requestor are not touched here.
		if(getDSSForCachingReadOnlyDataPages())
		{
			this.uniqueSessionId = uniqueSessionId;
			super.enableReadOnlyDataPagesCaching((IPRRequestor)mThisImpl, (PRRequestorImpl)mThisImpl, uniqueSessionId);
			enableReadOnlyDataPagesCaching = true;
			IPRThread currentThread = (IPRThread)ThreadContainer.get();
			if (currentThread != null) {
				currentThread.enableReadOnlyDataPagesCaching(uniqueSessionId);
			}
		}		
	}

	/**
	 * Unlike enabling, disabling is unconditional; it also clears the flag and turns caching off
	 * on the current thread if there is one.
	 */
	@Override
	public void disableReadOnlyDataPagesCaching()
	{
		super.disableReadOnlyDataPagesCaching();
		enableReadOnlyDataPagesCaching=false;
		IPRThread currentThread = (IPRThread)ThreadContainer.get();
		if (currentThread != null) {
			currentThread.disableReadOnlyDataPagesCaching();
		}
		
	}

	public boolean isReadOnlyDataPagesCachingEnabled()
	{
		return enableReadOnlyDataPagesCaching;
	}
	
	public String getUniqueSessionId() {
		return uniqueSessionId;
	}
	
	public void setAccessGroupForRedirect(String accessGroup) {
        this.accessGroup = accessGroup;
    }

    public String getAccessGroupForRedirect() {
        return accessGroup;
    }
    
    /**
     * Each call builds a new token object from the raw token and its claims, replacing any earlier
     * one.
     */
    public void setJSONWebToken(String token, Map<String, Object> claimsMap) {
        JSONWebToken = new JSONWebToken(token, claimsMap);
    }

    public JSONWebToken getJSONWebToken() {
        return JSONWebToken;
    }

	
}
