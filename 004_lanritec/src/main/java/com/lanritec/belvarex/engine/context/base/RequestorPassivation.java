/*
 * Builds, saves and restores a requestor's context. configureRequestorImpl either sets up a new
 * requestor (ID, requestor page, authorization, a default STANDARD thread, authentication,
 * rulesets and roles) or hands a passivated map to activateRequestor. passivateRequestor turns
 * threads, requestor pages and scalar fields into a map of boxed values and serialized page bytes,
 * and activateRequestor reads the same keys back under the requestor lock, so the two key sets
 * must stay in step. saveLiveDataImpl and restoreLiveDataImpl carry a lighter set: per-thread live
 * data, the last thread name and the client and servlet values of the requestor page. cleanupImpl
 * and the thread methods tear threads down through cleanupThread with a mode number passed on to
 * each thread, and cleanupImpl ends by recycling or disposing of the instance.
 */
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
import com.lanritec.belvarex.pub.database.BadRulesetException;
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
 * Implementation of requestor passivation
 *
 */
public abstract class RequestorPassivation extends RequestorChildren
{
  /**
   * VERSION holds whatever ModuleVersion.register returns for the revision string, computed once
   * when the class is initialized.
   */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.",
                             VERSION   = ModuleVersion.register("$Id: RequestorPassivation.java,v 1.44 2007/03/05 21:32:35 devuser Exp $");

  /**
   * cachedRequestorPassivationClass has no initializer of its own, so Java leaves it at null until
   * this initializer runs; the conditional then loads the class through lookupClass, and the
   * assignment inside it stays in place because no later declaration initializer overwrites it.
   */
  private static final LogHelper oLog = new LogHelper(
    RequestorPassivation.cachedRequestorPassivationClass != null ? RequestorPassivation.cachedRequestorPassivationClass :
      (cachedRequestorPassivationClass = lookupClass("com.lanritec.belvarex.engine.context.base.RequestorPassivation")));

  /** Per requestor type, counts (up to 10) requestors that run without
    * Access Groups and fall back to the legacy configuration.
    */
  private static final int[] mLegacyRequestorErrorCount = new int[4];


  /**
   * @return String indicating when requestor passivation occurs for the current deployment's settings
   */
  public static String getPassivationSetting()
  {
      // Falls back to "OnTimeout" when the setting is absent; cleanupImpl and timeoutThread only
      // test the value case-insensitively against "Never", so any other value counts as
      // passivation enabled.
      return Settings.getSetting("initialization/persistrequestor", "OnTimeout");
  }


  /**
   * Configures this requestor, either as a new one or by restoring
   * it from passivated context.
   */
  protected final void configureRequestorImpl(final PRRequestorImpl aReqImpl,
      final String aTypeName, final String aProposedName, final Map aPassivatedContext)
      throws DatabaseException
  {
    // These fields are set before anything else because the PAL, the ID generation (which hashes
    // mThisImpl) and later steps all read them.
    mThisImpl = aReqImpl;
    mTypeName = aTypeName;
    mLastAccess = System.currentTimeMillis();

    // Only the "mPAL" entry of a passivated context is used here; every other key is read later by
    // activateRequestor.
    Object palPassivatedData = null;

    if (aPassivatedContext != null)
    {
      palPassivatedData = aPassivatedContext.get("mPAL");
    }

    // With null data the PAL starts empty; with a passivated entry it is rebuilt from what
    // passivateRequestor stored under "mPAL".
    mPAL = new PALImpl(mThisImpl, palPassivatedData);

    // A reused instance keeps its statistic object and only clears it; a fresh instance acquires
    // one from the factory.
    if (mLUStatistic == null)
    {
      mLUStatistic = LUStatisticFactory.acquire();
    }
    else
    {
      mLUStatistic.clear();
    }

    // The one-letter code becomes the first character of mId, and the matching global timeout
    // becomes mDeleteTimeout; for example "BATCH" gives prefix "B" and gTimeoutBATCH, a null type
    // gives "N" and any unlisted type gives "Z", both with gTimeoutOTHER.
    String useTypeCode = null;

    // Map the requestor type to its ID prefix and timeout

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

    // look for either incoming requestor ID, or create it from scratch
    if (aProposedName == null)
    {
      // create new one
      String text = StringUtils.concat
      (
        0,
        Long.toHexString(System.currentTimeMillis()),
        Integer.toHexString(Math.abs(mThisImpl.hashCode())),
        Integer.toHexString(Math.abs(Thread.currentThread().hashCode())),
        mNode.getNodeUniqueID()
      );

      // The digest of the concatenated text (current time, instance hash, thread hash and node ID,
      // all in hex) is upper-cased and prefixed with the type code, so every generated ID starts
      // with its type letter.
      mId = new StringBuffer()
                .append(useTypeCode)
                .append(StringUtils.toUpperCase(null, PRCryptoUtils.digestString(text)))
                .toString();
    }
    else
    {
      // A proposed name, such as one carried in from a passivated requestor, is used as is and
      // only changed below if the node has already reserved it.
      mId = aProposedName;
    }

    // initComplete and reservedId drive the finally block: a name reserved here is handed back to
    // the node if setup throws before initComplete is set.
    boolean initComplete = false;
    String reservedId = null;

    // Each collision re-digests the current mId and keeps the type prefix, so the loop walks a
    // chain of new candidates until the node accepts one.
    try
    {
      // see that the requestor name is unique
      while (! mNode.reserveRequestorName(mId))
      {
        // oops, find a unique one
        mId = StringUtils.concat
                (
                  0,
                  useTypeCode,
                  StringUtils.toUpperCase(null, PRCryptoUtils.digestString(mId))
                );
      }

      // Recorded only after a reservation succeeds, so the finally block never releases a name
      // this call did not reserve.
      reservedId = mId;

      // mDiagID is the "(id) " prefix, built from the final reserved ID.
      mDiagID = StringUtils.concat(0, "(", mId, ") ");

      // The restore path returns early without building a requestor page, authorization or threads
      // here; activateRequestor restores those from the map, and initComplete is set first so the
      // reserved name is kept.
      if (aPassivatedContext != null)
      {
        // restore from the passivated context instead of building a new requestor
        activateRequestor(aPassivatedContext);
        initComplete = true;
        return;
      }

      // A fresh requestor page gets its start time and ID; client session and connection default
      // to the requestor ID until live data restoration writes real values.
      mRequestorPage = createPage("Code-Pega-Requestor", "pxRequestor", true);
      mRequestorPage.putString("pxRequestorStart", PREnvironment.oDateTimeUtils.getCurrentTimeStamp());
      mRequestorPage.putString("pzRequestorId", mId);
      mRequestorPage.putString("pxClientSession", mId);        //Only default
      mRequestorPage.putString("pxClientConnection", mId);    //Only default

      // Declarative processing defaults to enabled when the setting is missing.
      mDeclarativesEnabled = Settings.getAsBoolean("declarative/enabled", true);

      // A reused instance keeps its Authorization object and re-initializes it against the current
      // implementation rather than creating a new one.
      if (mAuthorization != null)
      {
        mAuthorization.initialize(mThisImpl);
      }
      else
      {
        mAuthorization = new Authorization(mThisImpl);
      }

      // The STANDARD thread is created and registered in ThreadContainer before authentication and
      // resetRuleSetsAndRoles run, because resetRuleSetsAndRoles passes getThread() to the
      // authorization calls.
      PRThread defaultThread = getOrCreateThread("STANDARD");
      ThreadContainer.put(defaultThread);

      if (mAuthentication != null)
      {
        // This instance is being re-used.
        mAuthentication.initialize(mThisImpl, null);
      }
      else
      {
        // As with authorization, a reused instance re-initializes its existing Authentication and
        // only a first-time instance builds one.
        mAuthentication = new Authentication(mThisImpl, null);
      }

      // set starting privileges and roles
      resetRuleSetsAndRoles();

      // Starts with no saved personal rules; activateRequestor instead builds this from the "mPRC"
      // set.
      mPRC = new PersonalRulesContainer(mThisImpl, null);

      // Must follow resetRuleSetsAndRoles, which sets the access group read here.
      super.setPublishedInfo(mAuthorization.getCurrentAccessGroup(), mThisImpl.new Information());

      // Start HTTP event logging if tracing is enabled
      try
      {
        // A logger exists only when tracing is enabled for this requestor; if it cannot open its
        // output, setup continues without it.
        mHTTPLogger = HTTPLogger.isTracingEnabled(mThisImpl) ? new HTTPLogger(mThisImpl) : null;
      }
      catch (IOException ioEx)
      {
        oLog.error("Unable to start HTTP event logging", ioEx);
        mHTTPLogger = null;
      }

      // Reached only when every step above has succeeded, which keeps the reserved name.
      initComplete = true;
    }
    finally
    {
      if (! initComplete && reservedId != null)
      {
        // Releases a name reserved by this call when setup threw, so the ID can be used again.
        PRNodeImpl.removeRequestorName(reservedId);
      }
    }
  }

  /**
   * Reset LOB and other rulesets and roles.
   * @throws DatabaseException if there's a problem reading the requestor data
   */
  public final void resetRuleSetsAndRoles() throws DatabaseException
  {
    // Clear any extra license data
    setExtraLicenseData(null);

    // The system name is used only to build the error message when the requestor data is missing.
    String systemName = mNode.getPage("pxProcess").getString("pxSystemName");

    // Get basic info on requestor...
    ClipboardPage cpRequestor = ((NodeRequestorMgt)mNode).getDataForRequestor(mThisBase);

    // With no requestor data the method only logs; the access group pages, rulesets, roles and
    // starting activity are left unchanged.
    if (cpRequestor == null)
    {
      oLog.error("Data-Admin-Requestor instance \"" + systemName + "!" + mTypeName + "\" not found");
    }
    else
    {
      // Remove old AccessGroup / Org / OrgDivision
      removePage("AccessGroup");
      // The old AccessGroup, Org and OrgDivision pages are removed before new ones are set up, so
      // values from a previous configuration do not remain.
      removePage("Org");
      removePage("OrgDivision");

      // The flag picks the path: the access group path, which can still fall back to the legacy
      // setup, or the legacy setup directly.
      boolean bUseApplications = cpRequestor.getBoolean("pyUseApplications");
      if (bUseApplications)
      {
        ClipboardProperty propAccessGroups = (ClipboardProperty) cpRequestor.getProperty("pyAccessGroups");
        String sDefaultApplication = cpRequestor.getString("pyDefaultAccessGroup");

        // Clipboard list properties are indexed from 1, so the loop runs 1..size; the default is
        // appended only if absent, so groups [A, B] with default C give [A, B, C], while default A
        // keeps [A, B].
        ArrayList alTemp = new ArrayList();

        for (int i=1; i<=propAccessGroups.size(); i++)
        {
          alTemp.add(propAccessGroups.getStringValue(i));
        }

        if (!alTemp.contains(sDefaultApplication))
        {
          //add the default to the list
          alTemp.add(sDefaultApplication);
        }

        // Locale and configuration errors abort setup as runtime exceptions, while a legacy
        // configuration error is handled below with the legacy ruleset and role setup.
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
          throw new PRRuntimeException("Error establishing base environment for requestor; bad configuration "
                                       + "for Access Group " + sDefaultApplication,
                                       icEx);
        }
        catch (LegacyConfigurationException lcEx)
        {
          // The counter for this requestor type grows only until it reaches 10; the lock on the
          // shared static array keeps concurrent requestors from losing increments.
          synchronized (mLegacyRequestorErrorCount)
          {
            if (mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)] < 10)
            {
              mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)]++;
            }
          }

          // Legacy setup: the authorization is converted, then its ruleset and role lists are
          // rebuilt from the starting rulesets and guest roles of the requestor data, and the
          // context is refreshed against the current thread.
          try
          {
            mAuthorization.convertToLegacy();
            mAuthorization.alterRuleSetList(4,
                AuthorizationUtils.getRuleSetsFromPageList(cpRequestor.getProperty("pyStartingRuleSets")));
            mAuthorization.alterRoleList(4,
                AuthorizationUtils.getRolesFromPageList(cpRequestor.getProperty("pyGuestRoleList")));
            mAuthorization.refreshAuthorizationContext(getThread());
              // Reset guest clearances/ruleset versions
          }
          catch (InvalidLocaleException ilEx)
          {
            throw new PRRuntimeException("Error establishing base environment for requestor; invalid locale",
                ilEx);
          }
        }
      }
      else
      {
        // Requestors not using applications always take the legacy path and are counted the same
        // way, per type and capped at 10.
        synchronized (mLegacyRequestorErrorCount)
        {
          if (mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)] < 10)
          {
            mLegacyRequestorErrorCount[NodeRequestorMgt.getRequestorTypeIndex(mTypeName)]++;
          }
        }

        try
        {
          // Same steps as the fallback above; only an invalid locale is caught here.
          mAuthorization.convertToLegacy();

          mAuthorization.alterRuleSetList(4,
              AuthorizationUtils.getRuleSetsFromPageList(cpRequestor.getProperty("pyStartingRuleSets")));
          mAuthorization.alterRoleList(4,
              AuthorizationUtils.getRolesFromPageList(cpRequestor.getProperty("pyGuestRoleList")));
          mAuthorization.refreshAuthorizationContext(getThread());
            // Reset guest clearances/ruleset versions
        }
        catch (InvalidLocaleException ilEx)
        {
          throw new PRRuntimeException("Error establishing base environment for requestor; invalid locale",
              ilEx);
        }
      }

      // Record the starting activity on the requestor page.
      mStartingActivity = cpRequestor.getString("pyStartingActivityRequestor");
      // The starting activity is kept both in the field and on the requestor page so page-based
      // code can read it.
      mRequestorPage.putString("pyOperatorStartingActivity", cpRequestor.getString("pyStartingActivityRequestor"));
    }
  }

  /**
   *    aDestroy - cleanup mode: 0 destroys on timeout, 3 passivates on timeout;
   *    it is also passed on to each thread's cleanup.
   */
  protected final synchronized boolean cleanupImpl(final int aDestroy)
  {
    // Synchronized on the requestor, so cleanup cannot overlap other synchronized thread
    // operations on this instance.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("cleanup(" + aDestroy + "): " + mId);
    }

    // result reports only the teardown phase; a failure while recycling or disposing is logged but
    // does not change it.
    boolean result = false;

    try
    {
      // Mode 0 removes the requestor outright, mode 3 saves it to the database, and any other mode
      // does neither but still unauthenticates and cleans up every thread.
      if (aDestroy == 0)
      {
        // Unless passivation is disabled, delete this requestor's saved state
        // from the database.
        if (! getPassivationSetting().equalsIgnoreCase("Never"))
        {
          // With passivation set to "Never" nothing was saved, so no delete is sent; otherwise
          // mHadPassivatedThreads tells the delete whether thread data exists too.
          PRNodeImpl.deleteRequestorFromDB(mId, mHadPassivatedThreads);
        }

        // Cancel deferred operations and release locks using the database
        // of the last-used Thread.
        PRThread lastThread = getThread(mLastThreadName);
        // Fallback order: the first name in the copied key-set array of the remaining threads, or,
        // if none remain, a new thread under the last-used name so a database is still available
        // for unlocking.
        if (lastThread == null)
        {
          // The last-used Thread may be gone; fall back to a remaining Thread.
          oLog.error("Trying to time out Requestor " + mId + " but the last-used "
                     + "Thread, " + mLastThreadName + ", no longer exists", new Throwable());
          Set threadNamesSet = mThreads.keySet();
          String[] threadNames = (String[])threadNamesSet.toArray(new String[0]);
          if (threadNames.length > 0)
          {
            oLog.error("Existing Threads for this Requestor: ");
            for (int threadIdx = 0; threadIdx < threadNames.length; threadIdx++)
            {
              oLog.error("\t" + threadNames[threadIdx]);
            }
            lastThread = getThread(threadNames[0]);
          }
          else
          {
            oLog.error("This Requestor has no remaining Threads");
            lastThread = getOrCreateThread(mLastThreadName);
          }
        }
        // Deferred operations are cancelled before locks are released, both through the last
        // thread's database.
        Database db = (Database)lastThread.getDatabase();
        if (db != null)
        {
          ((DatabaseImpl)db).cancelDeferredOps();
          LockManager lm = db.getLockManager();
          if (lm != null)
          {

            /*
             * Rather than trust whoever the current thread thinks he is,
             * use the last-used thread to handle unlocking THIS requestor.
             */
            ThreadContainer.put(lastThread);
            // The last thread is registered in ThreadContainer only for the unlock and removed
            // again right after, leaving no thread registered for the calling Java thread.
            lm.unlockForRequestor();
            ThreadContainer.clear();

          }
        }

      }
      else if (aDestroy == 3)
      {
        // Mode 3 writes the requestor's state to the database with the note "saved at Timeout";
        // the threads below are then cleaned up with the same mode.
        PRNodeImpl.passivateRequestorToDB(mThisImpl, "saved at Timeout", null);
      }

      // Authentication is ended before the threads are torn down.
      if (mAuthentication.isAuthenticatedInternal())
      {
        mAuthentication.unauthenticateInternal();
      }

      Set threadNamesSet = mThreads.keySet();
      // The names are copied first because cleanupThread removes each entry from mThreads, which
      // would otherwise change the key set during the loop.
      String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);

      for (int i = 0; i < threadNames.length; i++)
      {
        String threadName = threadNames[i];
        cleanupThread(threadName, aDestroy);
      }

      // Any exception in the teardown is logged and yields false, but the recycling step below
      // still runs.
      result = true;
    }
    catch (Exception e)
    {
      oLog.error("Error destroying requestor", e);
      result = false;
    }

    try
    {
      // With a base object the instance is cleared and returned to the factory for reuse; without
      // one it is cleared for disposal instead.
      PRRequestorBase thisBase = mThisBase;

      if (thisBase != null)
      {
        clearForReuse();
        PRRequestorFactory.release(thisBase);
      }
      else
      {
        // No base to recycle; clear everything for disposal.
        clearForDisposal();
      }
    }
    catch (Exception e)
    {
      oLog.error("Error clearing/recycling requestor", e);
    }

    return result;
  }


  /**
   * Destroys with mode 0 and always returns true, including when no thread has that name.
   */
  public final synchronized boolean destroyThread(final String aName)
  {
    cleanupThread(aName, 0);

    return true;
  }


  /**
  * Remove a thread from this requestor.
  * @param aThreadName the name of the thread to remove that should not be active.
  * @exception IllegalArgumentException is thrown when aThreadName is null, when aThreadName is the name of the currently active thread in this requestor, or when there is no thread of that name.
  */
  public void removeInactiveThread(final String aThreadName)
  {
    // The three checks run in order: null name, the thread currently processing, then an unknown
    // name; only a check that passes leads to destruction with mode 0.
    if (aThreadName == null)
    {
      throw new IllegalArgumentException("You must specify a thread name");
    }

    if (aThreadName.equals(mThisImpl.getThread().getName()))
    {
      throw new IllegalArgumentException("You may not remove the thread currently processing");
    }

    if (! mThreads.containsKey(aThreadName))
    {
      throw new IllegalArgumentException("There is no thread named \""+ aThreadName +"\"");
    }

    cleanupThread(aThreadName, 0);
  }

  /**
   * Uses mode 2 unless passivation is "Never", in which case the thread is destroyed with mode 0;
   * always returns true.
   */
  public final synchronized boolean timeoutThread(final String aName)
  {
    if (! getPassivationSetting().equalsIgnoreCase("Never"))
    {
      cleanupThread(aName, 2);
    }
    else
    {
      cleanupThread(aName, 0);
    }

    return true;
  }

  /**
   *    aDestroy - cleanup mode passed on to the thread's cleanup.
   */
  private final synchronized void cleanupThread(final String aName, final int aDestroy)
  {
    // A missing name makes the call a no-op, so repeated cleanup of the same thread is harmless.
    PRThreadImpl thread = (PRThreadImpl) getThread(aName);
    PRThreadImpl localThread;

    if (thread == null)
    {
      return; // No need to destroy again
    }

    // The thread does its own cleanup for the given mode before it leaves the map.
    thread.cleanup(aDestroy);

    localThread = (PRThreadImpl) ThreadContainer.get();

    // If the calling Java thread has this thread registered, the registration is cleared so no
    // cleaned-up thread stays reachable through ThreadContainer.
    if (localThread == thread)
    {
      ThreadContainer.clear();
      localThread = null;
    }

    thread = null;
    localThread = null;

    // Removal comes last, after the thread's own cleanup.
    mThreads.remove(aName);
  }

  /**
   * Passivate the requestor; this means return a map of
   * its contents and policies.
   *
   * @param aSaveAllPages  whether it should save ALL pages
   * @param aDelete  passed on to each thread's passivation
   *
   * @return a Map of context data that is used to save the
   * requestor's context
   */

  public final Map passivateRequestor(final boolean aSaveAllPages, final boolean aDelete)
  {
    // Batch activities are stopped before any state is captured.
    stopBatchActivities();

    // Each thread's context is stored under its own name inside the "mThreads" entry, the form
    // activateRequestor iterates over.
    Map theContext = new HashMap(64, 1.0F);

    Map threadMap = new HashMap(mThreads.size(), 1.0F);
    theContext.put("mThreads", threadMap);

    Set threadNamesSet = mThreads.keySet();
    String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);

    for (int i = 0; i < threadNames.length; i++)
    {
      String threadName = threadNames[i];
      PRThreadImpl theThread = (PRThreadImpl) mThreads.get(threadName);
      Map threadContext = theThread.passivateThread(aSaveAllPages, aDelete);
      threadMap.put(threadName, threadContext);
    }

    Map pageMap = new HashMap(mRequestorPages.size(), 1.0F);
    theContext.put("mRequestorPages", pageMap);

    // Pages are taken from an array copy of the page directory's values.
    Object[] requestorPages = mRequestorPages.values().toArray();

    for (int i = 0; i < requestorPages.length; i++)
    {
      ClipboardPageAPI userPage = (ClipboardPageAPI) requestorPages[i];
      String pageName = userPage.getName();
      boolean saveThisPage = true;

      // In the selective mode, pages whose class starts with "Code-" are skipped, except
      // pxRequestor; for example a "Data-X" page is kept and a "Code-X" page is dropped, while
      // with aSaveAllPages every page is kept.
      if (! aSaveAllPages)
      {
        if (pageName.equals("pxRequestor"))
        {
          // Need to save this, but then clear servlet pointers
          // from it to optimize
          saveThisPage = true;
        }
        else if (userPage.getClassName().startsWith("Code-"))
        {
          saveThisPage = false;
        }
      }

      // The two servlet entries are removed from the live pxRequestor page itself in both modes,
      // not from a copy; restoreLiveDataImpl puts them back from saved live data.
      if (pageName.equals("pxRequestor"))
      {
        // Servlet references are not saved
        userPage.remove("pxHTTPServletRequest");
        userPage.remove("pxHTTPServlet");
      }

      if (saveThisPage)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("saving user page " + pageName + " of class "
                              + userPage.getClassName()
                              + " in requestor " + mId);
        }

        // Pages are stored as serialized bytes; a page that fails to serialize is logged and left
        // out of the map, and the rest still save.
        try
        {
          // Save the serialized version of the page

          byte[] pageData = userPage.getStreamForm();
          pageMap.put(pageName, pageData);
        }
        catch (InvalidStreamError ise)
        {
          oLog.error("Problem serializing page " + pageName, ise);
        }
        // Other exceptions propagate
      }
    }

    // Scalar fields are stored as boxed values under keys that match the field names;
    // activateRequestor reads the same keys, including "mDiagId" for mDiagID, so a key renamed on
    // one side must change on the other.
    theContext.put("mAssertFlowNoInvocation", mAssertFlowNoInvocation ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mAssertNoInvocation", mAssertNoInvocation ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mAuthentication", mAuthentication == null ? null : mAuthentication.passivateData());
    theContext.put("mAuthorization", mAuthorization == null ? null : mAuthorization.passivateData());
    theContext.put("mPRC", mPRC == null ? null : mPRC.getSet());
    theContext.put("mClientIPAddress", mClientIPAddress);
    theContext.put("mDeleteTimeout", IntegerPool.get(mDeleteTimeout));
    theContext.put("mDiagId", mDiagID);
    theContext.put("mExtraLicenseData", mExtraLicenseData);
    theContext.put("mFirstActivityID", mFirstActivityID);
    theContext.put("mFirstActivityStart", new Long(mFirstActivityStart));
    theContext.put("mGlobalLocksHeld", IntegerPool.get(mGlobalLocksHeld));
    theContext.put("mHasDBCommitDuringInteraction", mHasDBCommitDuringInteraction ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mId", mId);
    theContext.put("mInvocationKeys", mInvocationKeys);
    theContext.put("mIsChild", mIsChild ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mLastAccess", new Long(mLastAccess));
    theContext.put("mLastActivityID", mLastActivityID);
    theContext.put("mLastActivityStart", new Long(mLastActivityStart));
    theContext.put("mLastActivityStep", mLastActivityStep);
    theContext.put("mLastInputForDiag", mLastInputForDiag);
    theContext.put("mLastThreadName", mLastThreadName);
    theContext.put("mModifiedRuleCount", IntegerPool.get(mModifiedRuleCount));
    // The PAL data goes under "mPAL", which configureRequestorImpl reads when it rebuilds the PAL,
    // not activateRequestor.
    theContext.put("mPAL", mPAL.passivateData());
    theContext.put("mParentRequestorID", mParentRequestorID);
    theContext.put("mProfileThisRequestor", mProfileThisRequestor ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mPublicTerminationAllowed", mPublicTerminationAllowed ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mRunningStatus", IntegerPool.get(mRunningStatus));
    theContext.put("mShortTimeout", mShortTimeout ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mSuppressShowMethod", mSuppressShowMethod ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mThreadNameSequence", IntegerPool.get(mThreadNameSequence));
    theContext.put("mTypeName", mTypeName);
    theContext.put("mUseLocale", mUseLocale);

    theContext.put("mStartingActivity", mStartingActivity);
    theContext.put("mHadPassivatedThreads", mHadPassivatedThreads ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mSessionIDList", mSessionIDList);
    theContext.put("mShowMeInsertEnabled", new Boolean(mShowMeInsertEnabled));
    theContext.put("mShowMePropertyEnabled", mShowMePropertyEnabled ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mShowMeDeclarativeEnabled", mShowMeDeclarativeEnabled ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mShowMeFieldValueEnabled", mShowMeFieldValueEnabled ? Boolean.TRUE : Boolean.FALSE);

    return theContext;
  }

  /**
   * Activate the requestor from passivated
   * data
   *
   * @param aContext  a Map of passivated information
   */

  public final void activateRequestor(final Map aContext)
  {
    // A null context restores nothing and leaves the requestor untouched.
    if (aContext == null)
    {
      return;
    }

    PRThreadImpl theThread = null;
    // haveLock ensures the finally block releases the lock and updates access times only if the
    // lock was actually acquired.
    boolean haveLock = false;

    try
    {
      lockAcquire();
      haveLock = true;

      boolean restoreIntoExisting = false;
      // Check and see if we are being activated to handle pzOnDemand container activation
      String onDemand = (String) aContext.get("pzOnDemand");
      // On-demand activation, marked by the string "true" under "pzOnDemand", reuses the existing
      // thread named mLastThreadName instead of building a new one.
      if (onDemand != null && "true".equals(onDemand))
      {
        restoreIntoExisting = true;
      }


      mAssertNoInvocation = (Boolean) aContext.get("mAssertNoInvocation");
      mAssertFlowNoInvocation = (Boolean) aContext.get("mAssertFlowNoInvocation");

      mClientIPAddress = (String) aContext.get("mClientIPAddress");
      mDeleteTimeout = (Integer) aContext.get("mDeleteTimeout");
      mDiagID = (String) aContext.get("mDiagId");
      mExtraLicenseData = (String) aContext.get("mExtraLicenseData");
      mFirstActivityID = (String) aContext.get("mFirstActivityID");
      // Both Long entries are unboxed directly, so a context lacking either key throws
      // NullPointerException.
      mFirstActivityStart = ((Long) aContext.get("mFirstActivityStart")).longValue();

      mGlobalLocksHeld = (Integer) aContext.get("mGlobalLocksHeld");
      mHasDBCommitDuringInteraction = (Boolean) aContext.get("mHasDBCommitDuringInteraction");
      mInvocationKeys = (ArrayList) aContext.get("mInvocationKeys");
      mIsChild = (Boolean) aContext.get("mIsChild");
      // The access time is reset to now rather than restored from "mLastAccess".
      mLastAccess = System.currentTimeMillis();
      mLastActivityID = (String) aContext.get("mLastActivityID");
      mLastActivityStart = ((Long) aContext.get("mLastActivityStart")).longValue();
      mLastActivityStep = (String) aContext.get("mLastActivityStep");
      mLastInputForDiag = (String) aContext.get("mLastInputForDiag");

      mLastThreadName = (String) aContext.get("mLastThreadName");
      if (mLastThreadName == null)
      {
        mLastThreadName = "STANDARD"; // default when no thread name was saved
      }

      mModifiedRuleCount = (Integer) aContext.get("mModifiedRuleCount");
      mParentRequestorID = (String) aContext.get("mParentRequestorID");
      mProfileThisRequestor = (Boolean) aContext.get("mProfileThisRequestor");
      mPublicTerminationAllowed = (Boolean) aContext.get("mPublicTerminationAllowed");
      mRunningStatus = (Integer) aContext.get("mRunningStatus");
      mShortTimeout = (Boolean) aContext.get("mShortTimeout");
      mSuppressShowMethod = (Boolean) aContext.get("mSuppressShowMethod");
      mThreadNameSequence = (Integer) aContext.get("mThreadNameSequence");
      mTypeName = (String) aContext.get("mTypeName");
      mUseLocale = (String) aContext.get("mUseLocale");

      mStartingActivity = (String) aContext.get("mStartingActivity");

      mHadPassivatedThreads = (Boolean) aContext.get("mHadPassivatedThreads");

      // Contexts without a session list get an empty one, so later code always finds a list.
      mSessionIDList = (ArrayList) aContext.get("mSessionIDList");
      if (mSessionIDList == null)
      {
        mSessionIDList = new ArrayList();
      }
      mShowMeInsertEnabled = (Boolean) aContext.get("mShowMeInsertEnabled");
      mShowMePropertyEnabled = (Boolean) aContext.get("mShowMePropertyEnabled");
      mShowMeDeclarativeEnabled = (Boolean) aContext.get("mShowMeDeclarativeEnabled");
      mShowMeFieldValueEnabled = (Boolean) aContext.get("mShowMeFieldValueEnabled");

      // restore requestor pages; a saved pxRequestor replaces
      // the existing requestor page

      Map pageMap = (Map) aContext.get("mRequestorPages");

      // Each entry is rebuilt into a newly acquired page from its bytes; pxRequestor replaces the
      // contents of the current mRequestorPage, and other pages are added to the page directory
      // under their saved names.
      if (pageMap != null)
      {
        Iterator itr = pageMap.keySet().iterator();

        while (itr.hasNext())
        {
          String name = (String) itr.next();
          byte[] pageData = (byte[]) pageMap.get(name);

          ClipboardPageAPI thePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();

          try
          {
            thePage.adoptStreamForm(pageData);

            if (name.equals("pxRequestor"))
            {
              mRequestorPage.replace(thePage, true);
            }
            else
            {
              PageDirectoryImpl.putPage(mRequestorPages, this, thePage, name);
            }
          }
          catch (InvalidStreamError e)
          {
            // A page that fails to restore is logged and skipped; the remaining pages and threads
            // are still restored.
            oLog.error("Error restoring page '"+name+"' -- invalid stream", e);
          }
          catch (InvalidParameterException e)
          {
            oLog.error("Error restoring page '"+name+"'", e);
          }
        }
      }

      Map threadMap = (Map) aContext.get("mThreads");
      // The old thread map is copied before it is cleared so on-demand activation can still find
      // the existing thread to reuse.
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

          // theThread is reset to null at the end of each pass, so only the thread named
          // mLastThreadName, in on-demand mode, is reused; every other name gets a newly acquired
          // thread built from its context.
          if (restoreIntoExisting && name.equals(mLastThreadName))
          {
            theThread = (PRThreadImpl) savedThreads.get(name);
          }
          if (theThread == null)
          {
            theThread = PRThreadImpl.acquire(mThisImpl, name, threadContext);
          }
          else
          {
            //When doing on Demand activation, we want to reuse the existing thread
            theThread.activateThread(threadContext);
          }

          mThreads.put(name, theThread);
          oneRestoredThread = theThread;
          theThread = null;
        }
      }

      // The current thread is the one saved as last used; if that name was not restored, the last
      // thread restored in iteration order is used, which is null when the context had no threads.
      theThread = (PRThreadImpl) mThreads.get(mLastThreadName);
      if (theThread == null)
      {
        theThread = oneRestoredThread;
      }

      ThreadContainer.put(theThread);

      // Without saved authentication data a new Authentication is built; otherwise it is rebuilt
      // from the saved map.
      Map datum = (Map) aContext.get("mAuthentication");
      if (datum == null)
      {
        mAuthentication = new Authentication(mThisImpl, null);
      }
      else
      {
        mAuthentication = new Authentication(datum, mThisImpl);
      }

      mPRC = new com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer(mThisImpl, (Set) aContext.get("mPRC"));

      // Authorization is restored against the thread just registered; locale and ruleset errors
      // become runtime exceptions, and the finally block still releases the lock.
      datum = (Map) aContext.get("mAuthorization");
      if (datum == null)
      {
        mAuthorization = new Authorization(mThisImpl);
      }
      else
      {
        try
        {
          mAuthorization = Authorization.getInstanceForPassivatedDataRestore();
          mAuthorization.restorePassivatedData(datum, theThread);
        }
        catch (InvalidLocaleException ilEx)
        {
          throw new PRRuntimeException("Unable to restore context due to an invalid locale", ilEx);
        }
        catch (BadRulesetException brsEx)
        {
          throw new PRRuntimeException("Unable to restore context due to an invalid ruleset", brsEx);
        }
      }

      // Set only once every step has succeeded; a failure above leaves the flag as it was.
      mWasRestoredFromPassivatedData = true;
    }
    catch (InterruptedException ie)
    {
      // nothing to do
    }
    finally
    {
      if (haveLock)
      {
        // theThread here is the thread chosen as current above, so its access time is refreshed
        // along with the requestor's before the lock is released.
        if (theThread != null)
        {
          theThread.updateLastAccess();
        }

        updateLastAccess();
        lockRelease();
      }
    }
  }

  /**
   * Unlike passivateRequestor, no pages are serialized: each thread contributes its own live data
   * and the requestor page contributes four values, with the servlet objects stored as the objects
   * themselves.
   */
  protected final Map saveLiveDataImpl()
  {
    Map theContext = new HashMap(64, 1.0F);

    Map threadMap = new HashMap(mThreads.size(), 1.0F);
    theContext.put("mThreads", threadMap);

    Set threadNamesSet = mThreads.keySet();
    String[] threadNames = (String[])  threadNamesSet.toArray(new String[0]);

    for (int i = 0; i < threadNames.length; i++)
    {
      String threadName = threadNames[i];
      PRThreadImpl theThread = (PRThreadImpl) mThreads.get(threadName);
      Map threadContext = theThread.saveLiveData();
      threadMap.put(threadName, threadContext);
    }

    theContext.put("mLastThreadName", mLastThreadName);

    // Live values from the requestor page
    theContext.put("pxClientConnection", mRequestorPage.getString("pxClientConnection"));
    theContext.put("pxClientSession", mRequestorPage.getString("pxClientSession"));
    theContext.put("pxHTTPServletRequest", mRequestorPage.getObject("pxHTTPServletRequest"));
    theContext.put("pxHTTPServlet", mRequestorPage.getObject("pxHTTPServlet"));

    return theContext;
  }

  protected final void restoreLiveDataImpl(final Map aContext)
  {
    // Connection and session are always written, even as null; the servlet objects are written
    // only when present, so existing ones are kept otherwise.
    mRequestorPage.putString("pxClientConnection", (String) aContext.get("pxClientConnection"));
    mRequestorPage.putString("pxClientSession", (String) aContext.get("pxClientSession"));

    Object theObject = aContext.get("pxHTTPServletRequest");
    if (theObject != null)
    {
      mRequestorPage.putObject("pxHTTPServletRequest", theObject);
    }
    theObject = aContext.get("pxHTTPServlet");
    if (theObject != null)
    {
      mRequestorPage.putObject("pxHTTPServlet", theObject);
    }

    Map threadMap = (Map) aContext.get("mThreads");
    PRThreadImpl oneRestoredThread = null;

    // Only threads that already exist are updated; a saved name with no thread here, where
    // getThread(name, false) returns null, is skipped.
    if (threadMap != null)
    {
      Iterator itr = threadMap.keySet().iterator();

      while (itr.hasNext())
      {
        String name = (String) itr.next();
        Map threadContext = (Map) threadMap.get(name);

        PRThreadImpl theThread = (PRThreadImpl)getThread(name,false);
        if (theThread != null)
        {
          theThread.restoreLiveData(threadContext);
          oneRestoredThread = theThread;
        }
      }
    }

    // The current thread is chosen in order: the saved last thread name, then STANDARD, then the
    // last thread updated in the loop.
    String currentThread = (String) aContext.get("mLastThreadName");
    PRThreadImpl theThread = (PRThreadImpl)mThreads.get(currentThread);
    if (theThread == null)
    {
      // prefer the STANDARD thread to whatever happened to be in the map
      theThread = (PRThreadImpl)mThreads.get("STANDARD");
    }
    if (theThread == null)
    {
      theThread = oneRestoredThread;
    }

    ThreadContainer.put(theThread);
  }


  /**
   * @return The pxOperator value of the passivated state page ({@link #mPassivatedStatePage}), or null if there is none.
   */
  public final String getPassivatedStateID()
  {
    // Returns null when no passivated state page has been set.
    return mPassivatedStatePage == null ? (String) null : mPassivatedStatePage.getString("pxOperator");
  }


  /**
   * Set the passivated context.
   *
   * @param aPage the passivated state page
   * @param aTimer the activation timer
   */
  public final void setPassivatedContext(final ClipboardPage aPage, final Object aTimer)
  {
    // The page and timer are stored together; the two getters below return exactly what was passed
    // here.
    mPassivatedStatePage = aPage;
    mActivationTimer = aTimer;
  }


  /**
   * @return The passivated context.
   */
  public final ClipboardPage getPassivatedStatePage()
  {
    return mPassivatedStatePage;
  }


  /**
   * @return The activation timer.
   */
  public final Object getActivationTimer()
  {
    return mActivationTimer;
  }


  /**
   * @return The state of this flag {@link #mWasRestoredFromPassivatedData}.
   */
  public final boolean getWasRestoredFromPassivatedData()
  {
      return mWasRestoredFromPassivatedData;
  }


  /**
   * Set the data restored flag.
   */
  public final void setWasRestoredFromPassivatedData()
  {
    // Also set by activateRequestor at the end of a successful restore.
    mWasRestoredFromPassivatedData = true;
  }


  /**
   * Clear the data restored flag ({@link #mWasRestoredFromPassivatedData}).
   */
  public final void clearWasRestoredFromPassivatedData()
  {
    mWasRestoredFromPassivatedData = false;
  }


  /**
   * @return <code>true</code> if any thread of this requestor has been passivated; otherwise <code>false</code>.
   */
  public final boolean haveThreadsBeenPassivated()
  {
    // Read by cleanupImpl to decide whether thread data is deleted with the requestor, and carried
    // through passivation.
    return mHadPassivatedThreads;
  }


  /**
   * Set flag that this requestor has passivated threads.
   */
  public final void noteThreadPassivated()
  {
    // Only ever set to true here; activateRequestor restores the value from the
    // "mHadPassivatedThreads" key.
    mHadPassivatedThreads = true;
  }


  /**
   * Filled on first use by the oLog initializer through lookupClass and reused after that.
   */
  static Class cachedRequestorPassivationClass;

  static Class lookupClass(String className)
  {
    try
    {
      // A missing class becomes NoClassDefFoundError carrying the original message, so class
      // initialization fails with an error rather than a checked exception.
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
