/*
 * Static helpers that open an instance with a short-lived lock, retry lock acquisition, look up a
 * case-type lock timeout and check whether the current thread may lock a class. getInsHandle
 * drives the others: it turns the security flags into a three-valued answer ('y', 'n' or 'u'),
 * locks through performLockAttempt when allowed, resolves the rule candidate and unlocks in a
 * finally block. Lock and permission failures are reported rather than thrown, as codes in the
 * optional lock-info map and the thread's step status. Retry count and delay are read from engine
 * settings once, at class load.
 */
package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.access.RuleResolver;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

public final class LockHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: LockHelper.java 183910 2016-03-28 05:46:26Z rlee $");
  static final LogHelper oLog = new LogHelper(LockHelper.class);

  private static final String CANNOT_OPEN_INSTANCE = "Cannot open an instance of class ";
  private static final String WARN_IFLOCKUNLOCKABLE_INSTANCE = "compatibility/warnIfLockUnlockableInstance";
  private static final String WORK = "Work-";
  private static final String PX_OBJ_CLASS = "pxObjClass";

  /**
   * Attempts per lock from /database/maxlockattempts, default 2, with 1 to 100 given as the
   * allowed range; being static final, later changes to the setting are not seen.
   */
  private static final int LOCK_ATTEMPTS_MAX = PREngineProvider.getExec().getSettings().getAsInt("/database/maxlockattempts", 2, "Lock Attempts must be between 1 and 100", 1, 100);
  /**
   * Pause in milliseconds after each failed attempt, from /database/lockattemptdelayms.
   */
  private static final int LOCK_ATTEMPT_RETRYMS = PREngineProvider.getExec().getSettings().getAsInt("/database/lockattemptdelayms", 50, "Lock Attempt delay must be between 100 and 5000", 100, 5000);

  public static void reportNoPermissionToLock(ClassDefinition aClass, StringMap aKeys, String aInstanceName, StringMap aLockInfo)
  {
    // The name is derived from keys and class only when the caller passed none.
    if (aInstanceName == null)
      aInstanceName = DataProviderBridge.get().getInstanceName().getInstanceName(aKeys, aClass);
    AuthorizationException.createCannotModifyException(aInstanceName);
    // The lock-info map is optional; when given, it carries the failure code under ErrorMessage.
    if (aLockInfo != null)
      aLockInfo.putString("ErrorMessage", "Database-Authorization-NoModifyAccess");
    return;
  }

  public static void reportCannotLockUnlockableInstance(DatabaseImpl aDBImpl, ClassDefinition aClass, StringMap aLockInfo)
  {
    if (aLockInfo != null)
      aLockInfo.putString("ErrorMessage", "Database-LockFailure-NotSupported");

    // Without a thread there is no step status to set, so a forced warning with a stack trace is
    // the only trace left.
    if (aDBImpl.getThread() != null)
    {
      ProcessingStatus psHandle = aDBImpl.getThread().getStepStatus();
      if (psHandle != null)
        psHandle.set(20, "Database-LockFailure-NotSupported", aClass.getName());
      else
        // Not sure what we can really do in this case
        // - we don't have a status
        // - which means we can't tell whether the caller expects a status!
        oLog.warnForced("(1) Class " + aClass.getName() + " does not support locking", new Throwable()); // add stack to report thus allow stack inspection
    }
    else
      // Not sure what we can really do in this case
      oLog.warnForced("(2) Class " + aClass.getName() + " does not support locking", new Throwable()); // add stack to report thus allow stack inspection
  }

  public static RuleCandidate getInsHandle(DatabaseImpl aDBImpl, EngineClassDefinition.I aClass, StringMap aKeys, String aInstanceName, RulesetList aRuleSetList, String aRuleSetListHash, boolean aCheckSecurity, boolean aOnlyIfStale, boolean aLock, boolean aUnlockOnCommit, StringMap aLockInfo) throws DatabaseException
  // resolves the rule candidate for the instance; a lock taken here is released again before returning
  {
    // The reporter pushed here is popped in the outer finally, so it leaves the stack even when
    // the method throws.
    Reporter reporter = aDBImpl.getReporterStack().push(StringUtils.concat(0, "open instance of class ", aClass.getName(), ((aKeys != null) ? " by keys" : " by instance name")));
    try
    {
      int locked = -1;
      ClipboardPage cpResultPage = null;
      // Classes that can't hold written instances are rejected before any lock or rule work
      // starts.
      if (!aClass.canWriteInstances())
        throw BadInputException.createClassCannotHaveInstancesException(aClass.getName(), CANNOT_OPEN_INSTANCE + aClass.getName());
      // 'y' may lock, 'n' denied, 'u' undetermined; the permission check runs only when security
      // is checked, a lock is requested and the class allows locking, and only 'n' later blocks
      // the attempt, so 'u' proceeds like 'y'.
      char authorizedToLock;
      if (aCheckSecurity)
      {
        if (aLock)
        {
          if (aClass.allowsLocking())
            authorizedToLock = checkPermissionToLockBeforeInstanceIsOpened(aDBImpl, aClass, aKeys, aInstanceName, aLockInfo);
          else
            authorizedToLock = 'n';
        }
        else
          authorizedToLock = 'y';
      }
      else
        authorizedToLock = 'y';
      boolean authorizedToOpen = false;
      // Example: a lock request with answer 'u' on a class that allows locking, uses no rule
      // resolution and has no custom lock properties goes to performLockAttempt; the same class
      // using rule resolution is locked only when aOnlyIfStale is set.
      if (aLock)
      {
        if (!aClass.allowsLocking() || (authorizedToLock == 'n'))
        {
          // The compatibility setting, default true, can switch off the report about an unlockable
          // class.
          if (PREngineProvider.getExec().getSettings().getAsBoolean(WARN_IFLOCKUNLOCKABLE_INSTANCE, true))
            reportCannotLockUnlockableInstance(aDBImpl, aClass, aLockInfo);
        }
        else if (aOnlyIfStale || haveEnoughInfoFromKeysToLockInstance(aClass))
        {
          // The final true makes performLockAttempt look up a class-level timeout first; a result
          // of -1 means no lock was taken, which the finally block below tests.
          locked = performLockAttempt(aDBImpl, aClass, null, aKeys, aInstanceName, aUnlockOnCommit, aLockInfo, true);
        }
      }
      RuleCandidate ruleRes = null;

      try
      {
        // Only classes using inheritance or rule resolution are resolved; for others ruleRes stays
        // null and null is returned.
        if (aClass.usesInheritance() || aClass.usesRuleResolution())
        {
          // PAL statistics are optional: without a thread or PAL neither the rule count nor the
          // timer is touched.
          IPAL pal = (aDBImpl.getThread() == null ? null : (IPAL) aDBImpl.getThread().getPAL());
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          PALDuration ruleTimer = (pal == null ? null : (PALDuration) pal.getStatVal(psf.getRuleIOElapsed()));
          if (pal != null)
            ((PALCount) pal.getStatVal(psf.getRuleCount())).increment();
          // The timer is stopped in the finally below, so it also stops when resolution throws.
          if (ruleTimer != null)
            ruleTimer.startRecursiveTiming();
          try
          {
            if (aRuleSetList == null)
              throw new IllegalStateException("Cannot use Rule Resolution with a standalone Database Interface");
            // Without an instance name, one is derived from keys and class.
            ruleRes = RuleResolver.resolveAndGetRuleCandidate(
              aClass,
              (aInstanceName == null ? DataProviderBridge.get().getInstanceName().getInstanceName(aKeys, aClass) : aInstanceName), aRuleSetList, aRuleSetListHash, null, aDBImpl);
          }
          finally
          {
            if (ruleTimer != null)
              ruleTimer.stopTiming();
          }
        }

      }
      finally
      {
        // Here cpResultPage is never assigned and authorizedToOpen stays false, so the test
        // reduces to locked != -1: any lock taken above is released, by keys when given, else by
        // the handle built from the instance name.
        if ((locked != -1) && ((cpResultPage == null) || (authorizedToLock == 'n') || !authorizedToOpen))
        {
          if (cpResultPage == null)
            if (aKeys != null)
              aDBImpl.getLockManager().unlock(aKeys, false);   // unlockOnCommit is false because this is the open for view path
            else
              aDBImpl.getLockManager().unlock(InstanceName.getInstance().getHandleFromInstanceName(aClass, aInstanceName), false);
          else
            aDBImpl.getLockManager().unlock(cpResultPage, false);
        }
      }
      return ruleRes;
    }
    finally
    {
      aDBImpl.getReporterStack().pop(reporter);
    }
  }

  /**
   * Locks a handle taken, in this order, from aHandle, the lock manager's handle for aKeys, or
   * class plus instance name; returns the acquireLock result, with -1 meaning every attempt
   * failed.
   */
  public static int performLockAttempt(DatabaseImpl aDBImpl, EngineClassDefinition.I aClass, String aHandle, StringMap aKeys, String aInstanceName, boolean aUnlockOnCommit, StringMap aLockInfo, boolean checkCustomLockTimeOut) throws DatabaseException
  {
    boolean bLocked = false;
    int nAttemptCount = LOCK_ATTEMPTS_MAX;
    int lockAcquired = -1;
    String lockString;
    if (aHandle != null)
      lockString = aHandle;
    else if (aKeys != null)
      lockString = aDBImpl.getLockManager().getLockHandle(aKeys);
    else if (aInstanceName != null)
      lockString = InstanceName.getInstance().getHandleFromInstanceName(aClass, aInstanceName);
    else
      throw new IllegalArgumentException("Implementation error; attempting to lock on an object which is not a String or StringMap");

    // Runs before the attempts so a class-level timeout is already in aLockInfo when that map is
    // handed to acquireLock.
    if (checkCustomLockTimeOut)
      getCustomLockTimeOut(aDBImpl, aClass.getName(), aLockInfo);

    // Example with the default of 2: two acquireLock calls, each failure followed by a sleep,
    // including after the last, so a failed lock waits two delays.
    while (!bLocked && nAttemptCount != 0)
    {
      nAttemptCount--;
      lockAcquired = aDBImpl.getLockManager().acquireLock(lockString, aUnlockOnCommit, aLockInfo);
      bLocked = (lockAcquired != -1);
      if (!bLocked)
      {
        try
        {
          // An interrupt is only logged; the loop goes on with the next attempt.
          Thread.sleep(LOCK_ATTEMPT_RETRYMS);
        }
        catch (InterruptedException iEx)
        {
          oLog.warn("Thread was interrupted while performing sleep during performLockAttempt", iEx);
        }

      }
    }
    if (!bLocked)
    {
      StringMap smLockInfo;
      // A caller's map is used as it stands; otherwise a fresh map is filled through isLocked to
      // learn the current owner.
      if (aLockInfo != null)
        smLockInfo = aLockInfo;
      else
      {
        smLockInfo = new HashStringMap();
        aDBImpl.getLockManager().isLocked(lockString, smLockInfo);
      }
      if (aDBImpl.getThread() != null)
      {
        ProcessingStatus psInfo = aDBImpl.getThread().getStepStatus();
        // Code 30 carries the handle and, after a tab, the owner id passed through
        // RequestorIdMasker.
        if (psInfo != null)
          psInfo.set(30, "Database-LockFailure-LockHeldByAnother", lockString + "\t" + new RequestorIdMasker().mask(smLockInfo.getString("pxOwnerId")));
      }
    }

    return lockAcquired;
  }

  public static boolean haveEnoughInfoFromKeysToLockInstance(EngineClassDefinition.I aClass)
  {
    // Keys alone are enough to lock only when the class neither resolves rules nor has custom lock
    // properties.
    return !aClass.usesRuleResolution() && !aClass.hasCustomLockProperties();
  }

  public static boolean getCustomLockTimeOut(DatabaseImpl aDBimpl, String className, StringMap aLockInfo) throws DatabaseException
  {

    // Becomes true only when a non-empty timeout was found and stored under TimeOut_ClassLevel.
    boolean isCustomLockTimeOutSet = false;

    // Only classes descending from Work- are checked, and only when there is a lock-info map to
    // write into.
    if (DataProviderBridge.get().getClass(WORK).isAncestorOf(className) && aLockInfo != null)
    {
      String currentAppName = "";
      String currentAppVersion = "";

      // A missing thread leaves the application name and version empty.
      if (aDBimpl.getThread() != null && aDBimpl.getThread().getThreadPage() != null)
      {
        currentAppName = aDBimpl.getThread().getThreadPage().getString(".pxCurrentApplicationName");
        currentAppVersion = aDBimpl.getThread().getThreadPage().getString(".pxCurrentApplicationVersion");
      }

      // Both names must be non-empty; they stay empty without a thread or thread page, so
      // getThread() is non-null whenever this branch runs.
      if (!("".equals(currentAppName)) && !("".equals(currentAppVersion)) && (PREngineProvider.getProcess().getUtils().isCustomLockTimeOutSet(currentAppName, currentAppVersion, aDBimpl.getThread())))
      {

        // The case-type action is selected by class and purpose pyDefault with parameter
        // GETLOCKTIMEOUT; its answer is read back from the LockTimeOut parameter.
        ClipboardPage mTempPage = aDBimpl.getThread().createPage(className, null);
        HashStringMap keys = new HashStringMap();
        keys.putString(PX_OBJ_CLASS, "Rule-Obj-CaseType");
        keys.putString("pyPurpose", "pyDefault");
        keys.putString("pyClassName", className);
        ParameterPage pp = new ParameterPage();
        pp.putString("pyCaseTypePurpose", "GETLOCKTIMEOUT");

        try
        {
          aDBimpl.getThread().getPublicAPI().doAction(keys, mTempPage, pp);
          String sTimeout = pp.getString("LockTimeOut");
          if (sTimeout != null && !"".equals(sTimeout))
          {
            aLockInfo.putString("TimeOut_ClassLevel", sTimeout);
            isCustomLockTimeOutSet = true;
          }
          else
          {
            // An empty answer removes any TimeOut_ClassLevel left in the map, so an earlier
            // timeout is not reused.
            aLockInfo.remove("TimeOut_ClassLevel");
          }

        }
        catch (RuleNotFoundException e)
        {
          // A missing case-type rule is logged and treated as no custom timeout.
          oLog.error(e);
        }
      }
    }
    return isCustomLockTimeOutSet;
  }

  public static char checkPermissionToLockBeforeInstanceIsOpened(DatabaseImpl aDBImpl, ClassDefinition aClass, StringMap aKeys, String aInstanceName, StringMap aLockInfo)
  {
    // Classes using inheritance are not checked before opening; getInsHandle treats the 'u' like
    // 'y'.
    if (aClass.usesInheritance())
      return 'u';
    try
    {
      // An indeterminate access condition ends in the catch below as 'u', not as a denial.
      if (((IAuthorization) aDBImpl.getThread().getAuthorization()).haveAccessWithFrame(aDBImpl.getThread(), aClass.getName(), null, 1))
        return 'y';
      reportNoPermissionToLock(aClass, aKeys, aInstanceName, aLockInfo);
      return 'n';
    }
    catch (IndeterminateConditionalException ex)
    {
      oLog.warn(ex);
      return 'u';
    }
  }

  public static char checkPermissionToLockBeforeInstanceIsOpened(DatabaseImpl aDBImpl, EngineClassDefinition.I aClass, String aHandle, StringMap aLockInfo)
  {
    // Heads of class groups are not checked and answer 'u'.
    if (aClass.isHeadOfClassGroup())
      return 'u';
    String definedOnClass = null;
    // For inheriting classes the defined-on class is taken from the handle and narrows the access
    // check.
    if (aClass.usesInheritance())
      definedOnClass = DataProviderBridge.get().getInstanceName().getDefinedOnClassFromHandle(aHandle);
    try
    {
      if (((IAuthorization) aDBImpl.getThread().getAuthorization()).haveAccessWithFrame(aDBImpl.getThread(), aClass.getName(), definedOnClass, 1))
        return 'y';
      // Same outcome as reportNoPermissionToLock, but named by the handle since no keys are at
      // hand.
      AuthorizationException.createCannotModifyException(aHandle);
      if (aLockInfo != null)
        aLockInfo.putString("ErrorMessage", "Database-Authorization-NoModifyAccess");
      return 'n';
    }
    catch (IndeterminateConditionalException ex)
    {
      oLog.warn(ex);
      return 'u';
    }
  }

}
