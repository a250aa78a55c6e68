package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorBase;
import com.lanritec.belvarex.engine.context.PRRequestorFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.UsageDaemon;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.HTTPLogger;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stuff related to passivation/activation
 */
public abstract class RequestorPassivation extends RequestorChildren
{
  public static final String	COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: RequestorPassivation.java,v 1.33 2006/05/18 20:48:45 devuser Exp $");

  
  private final static LogHelper oLog = new LogHelper(RequestorPassivation.class);

  private final static int[] mLegacyRequestorErrorCount = new int[4];
  // per requestor type, the number of times a legacy requestor configuration was used (capped at 10)
  
  /**
   * Returns the requestor persistence setting
   */
  public static String getPassivationSetting()
  {
    return Settings.getSetting("initialization/persistrequestor", "OnTimeout");
  }

  /**
   * Common part of constructors
   */
  protected final void configureRequestorImpl(PRRequestorImpl aReqImpl, String aTypeName, String aProposedName, Map aPassivatedContext) throws DatabaseException 
  {
    mThisImpl = aReqImpl;
    mTypeName = aTypeName;

    mLastAccess = System.currentTimeMillis();

    // Set up PAL
    Object palPassivatedData = null;
    if (aPassivatedContext != null)
      palPassivatedData = aPassivatedContext.get("mPAL");
    mPAL = new PALImpl(mThisImpl, palPassivatedData);

    // Allocate PAL LU Statistic helper
    if (mLUStatistic == null)
    {
      mLUStatistic = LUStatisticFactory.acquire();
    }
    else
    {
      mLUStatistic.clear();
    }

    // Establish timeout based on type of requestor, construct ID
    String useTypeCode;
    // The code letter becomes the first character of the requestor ID. A null type gets N, and any
    // unknown type gets Z. Both use the OTHER timeout.
    if (aTypeName == null)
    {
      useTypeCode = "N";
      mDeleteTimeout = gTimeoutOTHER;
    }
    else if (aTypeName.equals("BROWSER"))
    {
      useTypeCode = "H";
      mDeleteTimeout = gTimeoutBROWSER;
    }
    else if (aTypeName.equals("BATCH"))
    {
      useTypeCode = "B";
      mDeleteTimeout = gTimeoutBATCH;
    }
    else if (aTypeName.equals("APP"))
    {
      useTypeCode = "A";
      mDeleteTimeout = gTimeoutAPPLICATION;
    }
    else if (aTypeName.equals("PORTAL"))
    {
      useTypeCode = "P";
      mDeleteTimeout = gTimeoutPORTAL;
    }
    else
    {
      useTypeCode = "Z";
      mDeleteTimeout = gTimeoutOTHER;
    }

    // The ID is the type code followed by an upper-cased digest of the time, the requestor and
    // thread hash codes, and the node ID. This makes two requestors created at the same instant
    // unlikely to collide.
    if (aProposedName == null)
    {
      // generate a unique ID
      String text = StringUtils.concat(0, Long.toHexString(System.currentTimeMillis()), Integer.toHexString(Math.abs(mThisImpl.hashCode())), Integer.toHexString(Math.abs(Thread.currentThread().hashCode())), mNode.getNodeUniqueID());
      mId = new StringBuffer().append(useTypeCode).append(StringUtils.toUpperCase(null, PRCryptoUtils.digestString(text))).toString();
    }
    else
    {
      // use the passed in ID
      mId = aProposedName;
    }

    boolean initComplete = false;
    String reservedId = null;
    try {

    	// register the ID on the node - if there is an existing one then generate new one until successful

    	while (!mNode.reserveRequestorName(mId))
    	{
    		mId = StringUtils.concat(0, useTypeCode, StringUtils.toUpperCase(null, PRCryptoUtils.digestString(mId)));
    	}
    	// This is set only after a successful reservation, so the finally block releases only a
    	// name this call reserved itself.
    	reservedId = mId;  // released again below if the following init fails

    	mDiagID = StringUtils.concat(0, "(", mId, ") ");

    	// Restoring from passivated data skips the rest of the initialization

    	if (aPassivatedContext != null)
    	{
    		// Activation replaces the whole fresh setup. The requestor page, authorization,
    		// threads and personal rules container all come from the passivated map. initComplete
    		// must be set before returning so the finally block keeps the name.
    		activateRequestor(aPassivatedContext);
    		initComplete = true;
    		return;
    	}


    	// Initialize requestor information

    	mRequestorPage = createPage("Code-Pega-Requestor", "pxRequestor", true);

    	mRequestorPage.putString("pxRequestorStart", PREnvironment.oDateTimeUtils.getCurrentTimeStamp());
    	mRequestorPage.putString("pzRequestorId", mId);
    	mRequestorPage.putString("pxClientSession", mId);
    	mRequestorPage.putString("pxClientConnection", mId);

    	mDeclarativesEnabled = Settings.getAsBoolean("declarative/enabled", true);

    	// Set up Usage Tracking for Requestor - save page and take a snapshot
    	if (UsageDaemon.isUsageTrackingEnabled())
    	{
    		mRequestorPage.putString("pxSnapshotIndex", Integer.toString(UsageDaemon.getInstance().getMasterIndex()));
    		takeUsageSnapshot("INITIALIZE");
    	}

    	// Set up authorization and create Thread 'STANDARD'

    	if (mAuthorization != null) // if was cleared it still exists, call initialize
    	{
    		mAuthorization.initialize(mThisImpl);
    	}
    	else
    	{
    		mAuthorization = new Authorization(mThisImpl);
    	}

    	// The STANDARD thread is created and placed in the thread container before authentication
    	// and resetRuleSetsAndRoles run, because both work against the current thread.
    	PRThread defaultThread = getOrCreateThread("STANDARD");
    	// Later steps in this method, such as getThread() in resetRuleSetsAndRoles, expect this
    	// thread to be current.
    	ThreadContainer.put(defaultThread);

    	// Authentication is handled the same way: it is re-initialized on a recycled requestor and
    	// created on a new one.
    	if (mAuthentication != null) // if was cleared it still exists, call initialize
    	{
    		mAuthentication.initialize(mThisImpl, null);
    	}
    	else
    	{
    		mAuthentication = new Authentication(mThisImpl, null);
    	}

    	// Get RuleSets, Roles and the Starting Activity for the requestor type

    	resetRuleSetsAndRoles();

    	// Create the DSS container

    	mPRC = new PersonalRulesContainer(mThisImpl, null);

    	// Initialize published information: access group and environment
    	super.setPublishedInfo(mAuthorization.getCurrentAccessGroup(), mThisImpl.new Information());

    	// check if we have tracing

    	try
    	{
    		// If the HTTP logger cannot be started, only the error is logged and initialization
    		// continues without tracing.
    		mHTTPLogger = HTTPLogger.isTracingEnabled(mThisImpl) ? new HTTPLogger(mThisImpl) : null;
    	}
    	catch (IOException ioEx)
    	{
    		oLog.error("Unable to start HTTP event logging", ioEx);
    		mHTTPLogger = null;
    	}

    	initComplete = true;
    }
    finally
    {
        // If any step after the reservation throws, the reserved name is handed back to the node
        // so it is not held by a requestor that never finished initializing.
        if (!initComplete) {
            if (reservedId != null) {
                PRNodeImpl.removeRequestorName(reservedId);
            }

        }
    }
  }
  
  

// Resync our starting activity, list of Rule-Sets, and Roles with the Data-Admin-Requestor definition
  public final void resetRuleSetsAndRoles() throws DatabaseException
  {
    // every requestor instance in the node (even web users)
    //  loads the Data-Admin-Requestor data for its type
    String systemName = mNode.getPage("pxProcess").getString("pxSystemName");
    // Data-Admin-Requestor data is looked up per requestor type through NodeRequestorMgt. A
    // missing instance is only logged, and authorization and the starting activity are then left
    // unchanged.
    ClipboardPage cpRequestor = ((NodeRequestorMgt) mNode).getDataForRequestor(mThisBase);
    // this has to use NodeRequestorMgt to get Data-Admin-Requestor data (since there are many)
    
    if (cpRequestor == null)
    {
      oLog.error("Data-Admin-Requestor instance \""+systemName+"!"+mTypeName+"\" not found");
    }
    else
    {

      // Cleanup some pages to be refreshed below
      removePage("AccessGroup");
      // These pages are dropped so they can be rebuilt from the refreshed access group.
      removePage("Org");
      removePage("OrgDivision");

      // Determine which constructor to use for setting up the RuleSet List
      //  Regardless use the Access Group set from the Requestor Type
      boolean bUseApplications = cpRequestor.getBoolean("pyUseApplications");
      if (bUseApplications)
      {	  
        // NEW STYLE: Set Applications and retrieve AccessGroup object
        ClipboardProperty propAccessGroups = cpRequestor.getProperty("pyAccessGroups");
        String sDefaultApplication = cpRequestor.getString("pyDefaultAccessGroup");
        // make sure the default application is part of the application list
        ArrayList alTemp = new ArrayList();
        // Clipboard list properties are indexed from 1 to size(), not from 0.
        for (int i = 1; i <= propAccessGroups.size(); i++)
        {
          alTemp.add(propAccessGroups.getStringValue(i));
        }
        // The default access group is appended if it is not already listed. For example, groups
        // [A, B] with default C become [A, B, C], while default B leaves [A, B] unchanged.
        if (!alTemp.contains(sDefaultApplication)) 
        {
          alTemp.add(sDefaultApplication);
        }
        try 
        {
          mAuthorization.setAvailableAccessGroups(getThread(), alTemp, sDefaultApplication);
        } 
        catch (InvalidLocaleException ilEx)
        {
          throw new PRRuntimeException("Error establishing base environment for requestor; invalid locale", ilEx);
        }
        catch (InvalidConfigurationException icEx)
        {
          throw new PRRuntimeException("Error establishing base environment for requestor; bad configuration for Access Group "+sDefaultApplication, icEx);
        } 
        catch (LegacyConfigurationException lcEx) 
        {
          // The counters are static and shared by every requestor, so updates are synchronized.
          // Each counter stops at 10 and never goes higher.
          synchronized (mLegacyRequestorErrorCount)
          {
            if (mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)] < 10)
            {
              mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)]++;
            }
          }
          // A LegacyConfigurationException falls back to the old-style path. The rule sets and
          // roles then come from the requestor type itself.
          try
          {
            // Use configuration from Requestor Type but in legacy mode
            mAuthorization.convertToLegacy();
            mAuthorization.alterRuleSetList(4, AuthorizationUtils.getRuleSetsFromPageList(cpRequestor.getProperty("pyStartingRuleSets")));
            // Also make sure the roles get added to the legacy context, done at the Requestor level only
            mAuthorization.alterRoleList(4, AuthorizationUtils.getRolesFromPageList(cpRequestor.getProperty("pyGuestRoleList")));
            // The authorization context is refreshed only after both lists have been altered, so
            // it reflects the rule sets and the roles together.
            mAuthorization.refreshAuthorizationContext(getThread());
          }
          catch (InvalidLocaleException ilEx)
          {
            throw new PRRuntimeException("Error establishing base environment for requestor; invalid locale", ilEx);
          }
        }        
      }
      else
      {        
        // OLD STYLE: Use configuration from Requestor Type alone
        synchronized (mLegacyRequestorErrorCount)
        {
          if (mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)] < 10)
          {
            mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)]++;
          }
        }
        try
        {
          // force change to legacy context and apply Requestor Data-Admin
          mAuthorization.convertToLegacy();
          mAuthorization.alterRuleSetList(4, AuthorizationUtils.getRuleSetsFromPageList(cpRequestor.getProperty("pyStartingRuleSets")));
          // Also make sure the roles get added to the legacy context, done at the Requestor level only
          mAuthorization.alterRoleList(4, AuthorizationUtils.getRolesFromPageList(cpRequestor.getProperty("pyGuestRoleList")));
          mAuthorization.refreshAuthorizationContext(getThread()); 
        } 
        catch (InvalidLocaleException ilEx)
        {
          throw new PRRuntimeException("Error establishing base environment for requestor; invalid locale", ilEx);
        }
      }
     
      // Read the Starting Activity and put it into mStartingActivity
      mStartingActivity = cpRequestor.getString("pyStartingActivityRequestor");
      // The starting activity is kept both in the field and on the requestor page.
      mRequestorPage.putString("pyOperatorStartingActivity", cpRequestor.getString("pyStartingActivityRequestor"));
    }
  }

  /**
   * remove this requestor, from nodal control and from all threads in this requestor
   * @param aDestroy 0=remove all, 3=save the requestor to the database first; passed on to each thread's cleanup
   */
  protected final synchronized boolean cleanupImpl(int aDestroy)
  {
    // NOTE this function does *not* report errors to the caller

    if (oLog.isDebugEnabled())
    {
      oLog.debug("cleanup("+ aDestroy +"): " + mId);
    }

    boolean result = false;

    try
      {
        // Unlock things held at Requestor level or save state...
        if (aDestroy == 0)
          {
            // remove all
            if (!getPassivationSetting().equalsIgnoreCase("Never"))
              {
                // Any saved copy of the requestor is deleted from the database unless persistence
                // is set to Never.
                PRNodeImpl.deleteRequestorFromDB(mId, mHadPassivatedThreads);
              }


            // get the last used thread to release the requestor's locks
            // if the mLastThreadName does not exist, use or make another one, flag the fact as an error...
            PRThread lastThread = getThread(mLastThreadName);
            // Releasing locks needs a thread. If the last-used one is gone, the first remaining
            // thread is used. If none remain, a thread is created under the last-used name.
            if (lastThread == null) {
              // log the fact that this has happened
              oLog.error(
                "Trying to time out Requestor " + mId
                  + " but the last-used Thread, " + mLastThreadName
                  + ", no longer exists",
                new Throwable());
              // now iterate through the list of threads for this requestor and find one!
              Set threadNamesSet = mThreads.keySet();
              String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
              if (threadNames.length > 0) {
                // log what threads are for this requestor and continue on with the first one
                oLog.error("Existing Threads for this Requestor: ");
                for (int threadIdx = 0; threadIdx < threadNames.length; threadIdx++)
                  oLog.error("\t" + threadNames[threadIdx]);

                lastThread = getThread(threadNames[0]);
              } else {
                // no threads, log error and create one!
                oLog.error("This Requestor has no remaining Threads");
                lastThread = getOrCreateThread(mLastThreadName);
              }
            }

            Database db = lastThread.getDatabase();
            if (db != null)
              {
                ((DatabaseImpl)db).cancelDeferredOps();
                LockManager lm = db.getLockManager();
                if (lm != null)
                  {
                    // put the thread and cleanup
                    ThreadContainer.put(lastThread);
                    lm.unlockForRequestor();
                    ThreadContainer.clear();
                  }
              }
          }
        else if (aDestroy == 3)
          {
            // passivate all
            PRNodeImpl.passivateRequestorToDB(mThisImpl, "saved at Timeout", null);
          }

        // Authentication is ended before the threads go away, for every value of aDestroy.
        if( mAuthentication.isAuthenticatedInternal() )
          mAuthentication.unauthenticateInternal();

        Set threadNamesSet = mThreads.keySet();
        // Names are copied to an array first because cleanupThread removes entries from mThreads
        // while this loop runs.
        String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
        for (int i = 0; i < threadNames.length; i++)
          {
            String threadName = threadNames[i];
            cleanupThread(threadName, aDestroy);
          }

        result = true;
      }
    catch (Exception e)
      {
        // paranoid...
        oLog.error(
          "Error destroying requestor",
          e);
        result = false;
      }

    // recycle the requestor if it has a base object, otherwise dispose of it

    try
      {
        // A requestor with a base object is cleared and returned to the factory for reuse.
        // Otherwise it is cleared for disposal.
        PRRequestorBase thisBase = mThisBase;
        if (thisBase != null)
          {
            clearForReuse();
            PRRequestorFactory.release(thisBase);
          }
        else
          clearForDisposal();
      }
    catch (Exception e)
      {
        oLog.error(
          "Error clearing/recycling requestor",
          e);
      }

    return result;
  }
  
  public final synchronized boolean destroyThread(String aName)
  {
    // remove only...no passivation!
    cleanupThread(aName, 0);  
    return true;
  }
  
 /**
  * This method will remove a given thread if that thread is not actually processing.
  * @param aThreadName thread name
  */
  public void removeInactiveThread(String aThreadName)
  {
    
      if (aThreadName == null)
      {
        throw new IllegalArgumentException("You must specify a thread name");
      }
      
      // The thread that is running the caller cannot remove itself.
      if (aThreadName.equals(mThisImpl.getThread().getName()))
      {
        throw new IllegalArgumentException("You may not remove the thread currently processing");
      }
      
      if (!mThreads.containsKey(aThreadName))
      {
        throw new IllegalArgumentException("There is no thread named \"" + aThreadName + "\"");
      }
      
      cleanupThread(aThreadName, 0);
      
  }

  /**
 * destroy resources related to given thread, keeping its state unless persistence is disabled
 */
  public final synchronized boolean timeoutThread(String aName)
  {
    // Persistence is read through getPassivationSetting, whose default is OnTimeout, so an unset
    // value keeps the thread's state as requestor cleanup assumes. Mode 2 keeps the thread's
    // state.
    if (getPassivationSetting().equalsIgnoreCase("Never"))
      {
        cleanupThread(aName, 0);
      }
    else
      {
        cleanupThread(aName, 2);
      }
    return true;
  }


  /**
   * cleanup a thread. removes from nodal controller. 
   */
  private final synchronized void cleanupThread( String aName, int aDestroy ) 
  {
    PRThreadImpl thread = (PRThreadImpl) getThread(aName);

    // NOTE this function does *not* report errors to the caller

    if (thread == null)
      {
        // nothing to clean up
        return;
      }

    thread.cleanup(aDestroy);

    // If the removed thread is the current one, the thread container is cleared so no stale thread
    // stays current.
    PRThreadImpl localThread = (PRThreadImpl) ThreadContainer.get();
    if (localThread == thread)
      {
        ThreadContainer.clear();
        localThread = null;
      }

    // take Thread out of list
    thread = null;
    localThread = null;
    mThreads.remove(aName);
  }


   final public Map passivateRequestor(boolean aSaveAllPages, boolean aDelete)
  // save a full suspended requestor state
  {
    // Batch activities are stopped before any state is captured.
    stopBatchActivities();
    Map theContext = new HashMap(64, 1.0f);

    // the map of Threads
    Map threadMap = new HashMap(mThreads.size(), (float)1.0);
    theContext.put("mThreads", threadMap);
    Set threadNamesSet = mThreads.keySet();
    // Every entry in this map is read back by activateRequestor under the same key. A key added
    // here needs a matching read there. Several boolean and long entries are unboxed there without
    // a null check.
    String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
    for (int i = 0; i < threadNames.length; i++)
      {
        String threadName = threadNames[i];
        PRThreadImpl theThread = (PRThreadImpl) mThreads.get(threadName);
        Map threadContext = theThread.passivateThread(aSaveAllPages, aDelete);
        threadMap.put(threadName, threadContext);
      }

    // the map of requestor-level pages (thread-shared, like pxRequestor)
    Map pageMap = new HashMap(mRequestorPages.size(), (float)1.0);
    theContext.put("mRequestorPages", pageMap);
    Object[] requestorPages = mRequestorPages.values().toArray();
    for (int i = 0; i < requestorPages.length; i++)
      {
        ClipboardPageAPI userPage = (ClipboardPageAPI) requestorPages[i];
        String pageName = userPage.getName();
        boolean saveThisPage = true;

        // Unless every page is saved, pages of Code- classes are skipped, except pxRequestor,
        // which is always kept.
        if (!aSaveAllPages)
          {
            if (pageName.equals("pxRequestor"))
              {
                // the requestor page is always saved
                saveThisPage = true;
              }
            else if (userPage.getClassName().startsWith("Code-"))
              {
                // skip all pages of internal data
                saveThisPage = false;
              }
          }

        // The servlet request and servlet are removed from the live pxRequestor page itself, not
        // only from the saved copy.
        if (pageName.equals("pxRequestor"))
          {
            // the servlet request and the servlet are not saved with the passivated pxRequestor page
            userPage.remove("pxHTTPServletRequest");
            userPage.remove("pxHTTPServlet");
          }

        if (saveThisPage)
          {
            // for efficiency we create a stream/object now
            if (oLog.isDebugEnabled())
              oLog.debug("saving user page "+pageName+" of class "+userPage.getClassName()+" in requestor "+mId);
            try
              {
                // Pages are stored in stream form. A page that fails to serialize is logged and
                // left out, and the rest are still saved.
                byte[] pageData = userPage.getStreamForm();
                pageMap.put(pageName, pageData);
              }
            catch (InvalidStreamError ise)
              {
                oLog.error("Problem serializing page "+pageName, ise);
              }
          }

      }

    theContext.put("mAuthentication", (mAuthentication == null ? null : mAuthentication.passivateData()));

    // NOTE mAuthorization *must* be kept around, even during on-demand destroy !
    theContext.put("mAuthorization", (mAuthorization == null ? null : mAuthorization.passivateData()));

    theContext.put("mPRC", (mPRC == null ? null : mPRC.getSet()));

    theContext.put("mClientIPAddress", mClientIPAddress);
    theContext.put("mDeleteTimeout", IntegerPool.get(mDeleteTimeout));
    theContext.put("mDiagId", mDiagID);
    theContext.put("mFirstActivityID", mFirstActivityID);
    theContext.put("mFirstActivityStart", new Long(mFirstActivityStart));
    theContext.put("mGlobalLocksHeld", IntegerPool.get(mGlobalLocksHeld));
    theContext.put("mId", mId);
    theContext.put("mIsChild", new Boolean(mIsChild));
    theContext.put("mLastAccess", new Long(mLastAccess));
    theContext.put("mLastActivityID", mLastActivityID);
    theContext.put("mLastActivityStart", new Long(mLastActivityStart));
    theContext.put("mLastActivityStep", mLastActivityStep);
    theContext.put("mLastInputForDiag", mLastInputForDiag);
    theContext.put("mLastThreadName", mLastThreadName);
    theContext.put("mPAL", mPAL.passivateData());
    theContext.put("mParentRequestorID", mParentRequestorID);
    theContext.put("mPersonalRuleSet", new Boolean(mPersonalRuleSet));
    theContext.put("mPublicTerminationAllowed", new Boolean(mPublicTerminationAllowed));
    theContext.put("mRunningStatus", IntegerPool.get(mRunningStatus));
    theContext.put("mShortTimeout", new Boolean(mShortTimeout));
    theContext.put("mSuppressShowMethod", new Boolean(mSuppressShowMethod));
    theContext.put("mThreadNameSequence", IntegerPool.get(mThreadNameSequence));
    theContext.put("mTypeName", mTypeName);
    theContext.put("mUseLocale", mUseLocale);
    theContext.put("mStartingActivity", mStartingActivity);
    theContext.put("mHadPassivatedThreads", new Boolean(mHadPassivatedThreads));
    theContext.put("mSessionIDList", mSessionIDList);
    theContext.put("mShowMeInsertEnabled", new Boolean(mShowMeInsertEnabled));
    theContext.put("mShowMePropertyEnabled", new Boolean(mShowMePropertyEnabled));
    theContext.put("mShowMeDeclarativeEnabled", new Boolean(mShowMeDeclarativeEnabled));
    
    return theContext;
  }
  
 /**
   * restore a requestor from a suspended state
  */
  public final void activateRequestor(Map aContext)
  // this is called from configureRequestorImpl
  {

    if( aContext == null ) 
      return;
    // NOTE this does not invoke the base class

    // for on-demand requestors that are still in memory,
    //  the existing last thread is re-used
    boolean restoreIntoExisting = false;
    String onDemand = (String)aContext.get("pzOnDemand");
    // For on-demand activation, a thread still in memory under the last-used name is reused
    // instead of being rebuilt.
    if (onDemand != null && "true".equals(onDemand))
      restoreIntoExisting = true;

    mClientIPAddress = (String) aContext.get("mClientIPAddress");
    mDeleteTimeout = (Integer) aContext.get("mDeleteTimeout");
    mDiagID = (String) aContext.get("mDiagId");
    mFirstActivityID = (String) aContext.get("mFirstActivityID");
    mFirstActivityStart = ((Long) aContext.get("mFirstActivityStart")).longValue();
    mGlobalLocksHeld = (Integer) aContext.get("mGlobalLocksHeld");
    mIsChild = ((Boolean) aContext.get("mIsChild")).booleanValue();
    mLastAccess = ((Long) aContext.get("mLastAccess")).longValue();
    mLastActivityID = (String) aContext.get("mLastActivityID");
    mLastActivityStart = ((Long) aContext.get("mLastActivityStart")).longValue();
    mLastActivityStep = (String) aContext.get("mLastActivityStep");
    mLastInputForDiag = (String) aContext.get("mLastInputForDiag");
    mLastThreadName = (String) aContext.get("mLastThreadName");
    mParentRequestorID = (String) aContext.get("mParentRequestorID");
    mPersonalRuleSet = ((Boolean) aContext.get("mPersonalRuleSet")).booleanValue();
    mPublicTerminationAllowed = ((Boolean) aContext.get("mPublicTerminationAllowed")).booleanValue();
    mRunningStatus = (Integer) aContext.get("mRunningStatus");
    mShortTimeout = ((Boolean) aContext.get("mShortTimeout")).booleanValue();
    mSuppressShowMethod = ((Boolean) aContext.get("mSuppressShowMethod")).booleanValue();
    mThreadNameSequence = (Integer) aContext.get("mThreadNameSequence");
    mTypeName = (String) aContext.get("mTypeName");
    mUseLocale = (String) aContext.get("mUseLocale");
    mStartingActivity = (String) aContext.get("mStartingActivity");
     mHadPassivatedThreads = ((Boolean)aContext.get("mHadPassivatedThreads")).booleanValue();
     mSessionIDList = (ArrayList) aContext.get("mSessionIDList");
     // Older saved states may not contain a session list, so an empty list is used instead.
     if ( mSessionIDList == null) 
     {
        mSessionIDList = new ArrayList();
     }
     
     mShowMeInsertEnabled = (Boolean)aContext.get("mShowMeInsertEnabled");
     mShowMePropertyEnabled = (Boolean)aContext.get("mShowMePropertyEnabled");
     mShowMeDeclarativeEnabled = (Boolean)aContext.get("mShowMeDeclarativeEnabled");
     
    // Restore the pxRequestor page (and shared pages)
    Map pageMap = (Map) aContext.get("mRequestorPages");
    if (pageMap != null)
      {
        // create pages from the passivated data
        Iterator itr = pageMap.keySet().iterator();
        while (itr.hasNext())
          {
            String name = (String) itr.next();
            byte[] pageData = (byte[]) pageMap.get(name);
            ClipboardPageAPI thePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
            try
              {
                thePage.adoptStreamForm(pageData);
                // pxRequestor is restored into the existing page object so that references already
                // held to mRequestorPage remain valid.
                if (name.equals("pxRequestor")) 
                {
                  // the existing requestor page is replaced in place rather than swapped for a new object
                  mRequestorPage.replace(thePage, true);
                }
                else
                {
                  // this doesn't add a record into the database
                  PageDirectoryImpl.putPage(mRequestorPages, this, thePage, name);
                }
              }
            catch (InvalidStreamError e)
              {
                // should never happen
                oLog.error("Error restoring page '"+name+"' -- invalid stream", e);
              }
            catch (InvalidParameterException e)
              {
                // should never happen
                oLog.error("Error restoring page '"+name+"'", e);
              }
          }
      }

    // create thread for each context
    Map threadMap = (Map) aContext.get("mThreads");
    // The current threads are copied before mThreads is cleared, so the last-used thread can still
    // be reused below.
    Map savedThreads = new HashMap(mThreads);
    PRThreadImpl oneRestoredThread = null;
    mThreads.clear();
    if (threadMap != null)
      {
        Iterator itr = threadMap.keySet().iterator();
        while (itr.hasNext())
          {
            String name = (String) itr.next();
            Map threadContext = (Map) threadMap.get(name);
            PRThreadImpl theThread = null;

            if (restoreIntoExisting && (name.equals(mLastThreadName)))
              {
                // attempt to use existing last thread
                theThread = (PRThreadImpl) savedThreads.get(name);
              }
            // A thread that is not reused is acquired fresh from its saved context.
            if (theThread == null)
              theThread = PRThreadImpl.acquire(mThisImpl, name, threadContext);
            else
              {
                // re-use existing thread and re-activate it from the passivated data
                theThread.activateThread(threadContext);
              }
              
            mThreads.put(name, theThread);
            oneRestoredThread = theThread;
          }
      }

    // Set correct Thread context for restoration
    PRThreadImpl theThread = (PRThreadImpl) mThreads.get(mLastThreadName);
    // If the last-used thread was not restored, any restored thread becomes current. When no
    // threads were saved, this is null.
    if (theThread == null)
      {
        // fall back to any restored thread
        theThread = oneRestoredThread;
      }

    ThreadContainer.put(theThread);

    // re-create authorization object
    Map datum = (Map) aContext.get("mAuthorization");
    // With no saved authorization data, a new object is built. Otherwise the existing object is
    // kept and only resynchronized, so it must already exist.
    if( datum == null )
      {
        mAuthorization = new Authorization(mThisImpl);
      }
    else
      {
         // the existing authorization object is kept and only resynchronized
        mAuthorization.resyncAfterPassivation();
      }

    // re-create authentication object
    datum = (Map) aContext.get("mAuthentication");
    if( datum == null )
      {
        mAuthentication = new Authentication(mThisImpl, null);
      }
    else
      {
        // Saved authentication data is used to rebuild the object through the data-first
        // constructor.
        mAuthentication = new Authentication(datum, mThisImpl);
      }
      
    // new PRC for DSS
    mPRC = new PersonalRulesContainer(mThisImpl, (Set)aContext.get("mPRC"));

    // Indicate that this was restored
    mWasRestoredFromPassivatedData = true;
  } // end activateRequestor()

 /**
  * This is a light weight passivation of a requestor and it's threads.
  * It does not return back a full state of the requestor, just things that can not be reconstructed on demand.
  * @return a map of the current live data
  */
  protected final Map saveLiveDataImpl()
  {
    Map theContext = new HashMap(64, (float)1.0);
    Map threadMap = new HashMap(mThreads.size(), (float)1.0); // create a thread sub map
    
    theContext.put("mThreads", threadMap);
    
    // save live data for each thread
     Set threadNamesSet = mThreads.keySet();
     String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
     for (int i = 0; i < threadNames.length; i++)
     {
       String threadName = threadNames[i];
       PRThreadImpl theThread = (PRThreadImpl)mThreads.get(threadName);
       // Only data that cannot be rebuilt on demand is saved for each thread, together with the
       // client and servlet values from the requestor page.
       Map threadContext = theThread.saveLiveData();
       threadMap.put(threadName,threadContext);
     }
     
    theContext.put("mLastThreadName",mLastThreadName); 
    theContext.put("pxClientConnection", mRequestorPage.getString("pxClientConnection"));
    theContext.put("pxClientSession", mRequestorPage.getString("pxClientSession"));
    theContext.put("pxHTTPServletRequest", mRequestorPage.getObject("pxHTTPServletRequest"));
    theContext.put("pxHTTPServlet", mRequestorPage.getObject("pxHTTPServlet"));
    
    return theContext;
  } //end saveLiveDataImpl()
  
  /**
   * This is a lightweight restore of a requestor and it's threads after a previous light weight save (saveLiveDataImpl).
   * It does not recreate a new requestor, it assumes you know what you are doing.
   * @param aContext map of live data
   */
  protected final void restoreLiveDataImpl(Map aContext)
  {
    
    // restore the requestor page values
    mRequestorPage.putString("pxClientConnection", (String)aContext.get("pxClientConnection"));
    mRequestorPage.putString("pxClientSession", (String)aContext.get("pxClientSession"));
    Object theObject = aContext.get("pxHTTPServletRequest");
    // Servlet objects are written back only when they were saved, so an existing value is not
    // overwritten with null.
    if( theObject != null )
      mRequestorPage.putObject("pxHTTPServletRequest", theObject);
    theObject = aContext.get("pxHTTPServlet");
    if( theObject != null )
      mRequestorPage.putObject("pxHTTPServlet", theObject);
    
    // the map of Threads
    Map threadMap = (Map)aContext.get("mThreads");
    PRThreadImpl oneRestoredThread = null;
    if (threadMap != null)
    {
      Iterator itr = threadMap.keySet().iterator();
      while (itr.hasNext())
      {
         String name = (String)itr.next();
         Map threadContext = (Map)threadMap.get(name);
         // get the thread from the requestor hash map
         PRThreadImpl theThread = (PRThreadImpl)getThread(name, false);
         // restore the live data for the thread
         if (theThread != null)
         {
           theThread.restoreLiveData(threadContext);
           oneRestoredThread = theThread;
         }
      }
    }
    
    // Set the last thread if it's there, otherwise "STANDARD", otherwise any restored thread
    String currentThread = (String)aContext.get("mLastThreadName");
    PRThreadImpl theThread = null;
    // The current thread is chosen in this order: the saved last thread, then STANDARD, then any
    // restored thread.
    theThread = (PRThreadImpl)mThreads.get(currentThread);
    if (theThread == null) {
      theThread = (PRThreadImpl)mThreads.get("STANDARD");
    }
    if (theThread == null) {
      theThread = oneRestoredThread;
    }
    
    ThreadContainer.put(theThread);
    
  } //end restoreLiveDataImpl()

  public final String getPassivatedStateID()
  // for the external handle of the passivated state
  {
    if (mPassivatedStatePage == null)
      return null;
    // The handle for the saved state is the pxOperator value on the state page, or null when no
    // page has been set.
    return mPassivatedStatePage.getString("pxOperator");
  }

    
  public final void setPassivatedContext(ClipboardPage aPassivatedStatePage, Object aTimer)
  // May NOT cause side-effects beyond initializing the members
  {
    // Only the two fields are assigned here, and callers may rely on nothing else happening.
    mPassivatedStatePage = aPassivatedStatePage;
    mActivationTimer = aTimer;
  }

  public final ClipboardPage getPassivatedStatePage()
  {
    return mPassivatedStatePage;
  }

  public final Object getActivationTimer()
  {
    return mActivationTimer;
  }

    
  public final boolean getWasRestoredFromPassivatedData()
  {
    return mWasRestoredFromPassivatedData;
  }

  public final void setWasRestoredFromPassivatedData()
  {
    mWasRestoredFromPassivatedData = true;
  }
      
  public final void clearWasRestoredFromPassivatedData()
  {
    mWasRestoredFromPassivatedData = false;
  }
    
  /**
   * whether threads were passivated
   */
  public final boolean haveThreadsBeenPassivated()
  {
    return mHadPassivatedThreads;
  }

  /**
   * to indicate that a thread was passivated
   */
  public final void noteThreadPassivated()
  {
    mHadPassivatedThreads = true;
  }

} // end class RequestorPassivation
