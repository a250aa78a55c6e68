package com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;
import com.lanritec.belvarex.session.internal.async.MasterForAuthFailureTimestamps;
import com.lanritec.belvarex.session.internal.mgmt.authentication.Authentication;
import com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil;

import java.util.List;
import java.util.ListIterator;

/**
 * Lockout helpers are static; the policy-chain methods only hold the next link and report SUCCESS.
 */
public class LockoutPolicy implements ISecurityPolicy
{
  private static final LogHelper oLog = new LogHelper(LockoutPolicy.class);
  private static final String VERSION = ModuleVersion.register("$Id: LockoutPolicy.java 206968 2016-08-04 21:18:49Z jdoe $");
  private static final ISecurityPolicy.SecurityPolicyType securityPolicyType = ISecurityPolicy.SecurityPolicyType.Lockout;
  private ISecurityPolicy mNextSecurityPolicy = null;

  @Override
  public String getSecurityPolicyName()
  {
    return securityPolicyType.getSecurityPolicyName();
  }

  @Override
  public String getAuthType()
  {
    return securityPolicyType.getAuthType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean validate()
  {
      return null;
  }

  /**
   * This method evaluates locked flag from the user page and returns locked status.
   * @param operPage
   * @return true if user is locked, false otherwise.
   */
  public static boolean isOperatorLocked(ClipboardPage operPage)
  {
    if (operPage != null)
    {
      return operPage.getBoolean("pzHasOperatorLocked");
    }
    return false;
  }

  /**
   * This method clears locked flag of the user and resets failed login attempts count.
   * @param operPage
   * @param aUserName
   * @throws Exception
   */
  public static void unLockOperator(ClipboardPage operPage, String aUserName, IPRRequestor mRequestor) throws Exception
  {
	//reset thru operator page
	operPage.putString("pzHasOperatorLocked", Boolean.FALSE.toString());
	// The locked time is cleared together with the flag, so canUnlockOperator has no old timestamp
	// to measure from after an unlock.
	operPage.putString("pzLockedTime", "");
	operPage.putString("pzFailedLoginAttempts", "0");
	saveOperatorPageWithOutSecurity(mRequestor, operPage);
  }

 
  /**
   * Save operator page to database without considering any security erros/flags
   * @param requestor
   * @param operPage
   * @throws Exception
   */
  public static void saveOperatorPageWithOutSecurity(IPRRequestor requestor, ClipboardPage operPage) throws Exception
  {
      final String TEMPORARY_PAGENAME = "OperatorID";

      try
      {
        // The temporary page is looked up before the save and always removed in finally, even when
        // the save fails.
        requestor.getPage(TEMPORARY_PAGENAME);
        getThread(requestor).getDatabase().save(operPage, false, false);
      }
      catch (Exception e)
      {
        String message = StringUtils.concat(0, "Cannot save ", operPage.getClassName(), " instance to database.");

        if(oLog.isWarnEnabled()) {
		  oLog.warn(StringUtils.concat(0, "Invalid page data: ", operPage.getXML()));
		}
	    // The original exception stays as the cause; the page XML goes only to the warn log, not
	    // to the message.
	    throw new Exception(message, e);
      }
      finally
      {
        requestor.removePage(TEMPORARY_PAGENAME);
      }
  }

  
  /**
   * returns the threads handle based on the request eg: Background, Asynchronous or Synchronous.
   *
   * @param aRequestor IPRRequestor object
   * @return PRThread handle
   */
  public static PRThread getThread(IPRRequestor aRequestor)
  {
    PRThread prtHandle;   
    prtHandle = aRequestor.getThread();
    if (prtHandle == null)
    {
      // If the requestor has no current thread, its last named thread is reused or created so the
      // database save has a thread.
      prtHandle = aRequestor.getOrCreateThread(aRequestor.getLastThreadName());
    }
 
    return prtHandle;
  }

  /**
   * Returns true if only password lockout policy is enabled
   * @param executable
   * @param isNewPRAuthLoginFlow 
   * @param auth
   * @return
   */
  public static boolean isPwdLockOutOnlyEnabled(IExecutable executable, boolean isNewPRAuthLoginFlow, Authentication auth)
  {
    boolean authPolicyEnabled = false;
    if (isNewPRAuthLoginFlow){
      authPolicyEnabled = auth.getPolicyEngine().ContainsPolicy(securityPolicyType.getSecurityPolicyName());
    }else{
      authPolicyEnabled = AuthenticationUtil.getSecuritySettingAsBoolean(executable, "pyEnableAuthPolicies");
    }

    // Delay mode takes precedence: when the lockout penalty is on, this returns false even with a
    // positive lockout threshold.
    boolean delayEnabled = authPolicyEnabled
        && AuthenticationUtil.getSecuritySettingAsBoolean(executable, "pyEnableAuthLockoutPenalty");
    int pwdLockoutThreshold = AuthenticationUtil.getSecuritySettingAsInt(executable, "pyPasswordLockoutAttempts", 0);

    boolean isPwdLockoutEnabled = authPolicyEnabled && pwdLockoutThreshold > 0;
    return isPwdLockoutEnabled && !delayEnabled;
  }

  /**
   * Introduces an authentication delay once the number of recent failed attempts
   * crosses the configured threshold.
   * 
   * @param authentication
   * @param authFailTimestamps
   * @param curTimestamp
   * @param isLockoutPolicyEnabledInAuthService
   * @return
   */
  public static boolean introduceAuthDelay(Authentication authentication, List authFailTimestamps,
      String curTimestamp, boolean isLockoutPolicyEnabledInAuthService)
  {
    // Threshold number, after which the delay is introduced.
    int threshold = authentication.getSecuritySettingAsInt("pyMinLoginFailedAttemptsForLockout", 5);

    // Initial value for delay, after the threshold number.
    int initialAuthLockoutPenalty = authentication.getSecuritySettingAsInt("pyInitialAuthLockoutPenalty", 8);

    long timePeriod = 0;
    if (isLockoutPolicyEnabledInAuthService)
    {
      // The setting is in minutes and is converted to seconds; for example 60 gives 3600. A
      // setting of 0 also becomes 3600.
      timePeriod = authentication.getSecuritySettingAsInt("pyLockoutPenaltyDuration", 60) * 60;
      if (timePeriod == 0)
      {
        timePeriod = 3600; // default is 1 hour
      }
    }
    else
    {
      timePeriod = authentication.getSetting("authPolicy/delay/expireTimestamps", 3600L);
    }
    boolean delayEnabled = authentication.getSecuritySettingAsBoolean("pyEnableAuthLockoutPenalty");
    boolean authPolicyEnabled = authentication.getSecuritySettingAsBoolean("pyEnableAuthPolicies");
    if (delayEnabled && (authPolicyEnabled || isLockoutPolicyEnabledInAuthService))
    {
      String attemptedUserName = authentication.getAttemptedUserName();
      if (StringUtils.isBlank(attemptedUserName))
      {
        // fall back to the user name
        attemptedUserName = authentication.getUserName();
      }

      // With no timestamp list nothing can be counted, so the call is allowed with no delay.
      if (authFailTimestamps == null)
      {
        return true;
      }

      // Entries are removed from the front until the first one inside the window, so the list is
      // expected to be oldest first; a newer entry ahead of an older one stops the pruning early.
      synchronized (authFailTimestamps)
      { // NOSONAR using the lock of object instead of class

        // Invalidate the timestamps which are older than the time period.
        ListIterator<String> timestampIt = authFailTimestamps.listIterator();
        while (timestampIt.hasNext())
        {
          String prevTimestamp = timestampIt.next();
          if (PREngineProvider.getExec().getDateTimeUtils().dateTimeDifference(prevTimestamp, curTimestamp, "s") > timePeriod)
          {
            timestampIt.remove();
          }
          else
          {
            break;
          }
        }
      }

      // The attempt being handled counts as one more than the stored failures.
      int curAttempt = authFailTimestamps.size() + 1;

      // Delay the response, only if the attempt count has crossed the
      // threshold.
      if (curAttempt > threshold)
      {
        deleteExpiredTimeStamp();

        // The penalty grows by powers of two past the threshold: with 8 and threshold 5, attempt 6
        // waits (8 + 2) = 10 s and attempt 8 waits (8 + 8) = 16 s.
        long delay = ((long) initialAuthLockoutPenalty + (long) Math.pow(2,
            curAttempt - threshold)) * 1000L;
        try
        {
          if (oLogSecurityPolicy.isDebugEnabled())
          {
            oLogSecurityPolicy.debug("Authentication delay is being introduced for user: " + attemptedUserName);
            oLogSecurityPolicy.debug("Current Attempt: " + curAttempt);
            oLogSecurityPolicy.debug("Threshold: " + threshold);
            oLogSecurityPolicy.debug("Delay(sec): " + delay);
            oLogSecurityPolicy.debug("Time Period(sec): " + timePeriod);
            oLogSecurityPolicy.debug("Failed Timestamps:" + authFailTimestamps);
          }
          // If a maximum delay is specified in the system settings then the delay should not be more than it.
          // Maximum permissible delay is 600 seconds.
          String maxDelay = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine","authPolicy/delay/maxDelay");
          String regex = "\\d+";
          long maximumDelay = 0;
          // A value that is not all digits falls back to 600 s. A larger value is ignored and the
          // 600 s cap is used, so the delay never exceeds 10 minutes.
          if (maxDelay != null && maxDelay.matches(regex))
          {
            maximumDelay = Long.parseLong(maxDelay) * 1000L;
          }
          else
          {
            maximumDelay = 600 * 1000L; // default delay 10 min
          }
          if (maximumDelay <= 600 * 1000L)
          {
            delay = (delay < maximumDelay) ? delay : maximumDelay;
          }
          else
          {
            delay = (delay < 600 * 1000L) ? delay : 600 * 1000L;
          }
          oLog.debug("Sleep thread for " + delay + " milli seconds");
          Thread.sleep(delay);
          // Every attempt past the threshold sleeps, but only the first one past it returns true.
          if (curAttempt != threshold + 1)
          {
            // Only the first failed attempt after the threshold returns true.
            return false;
          }
        }
        catch (InterruptedException e)
        {
          // An interrupted sleep counts as a refused attempt.
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    return true;
  }

	public static void deleteExpiredTimeStamp()
	{
		MasterForAuthFailureTimestamps m = new MasterForAuthFailureTimestamps();
		m.run();
	}

  @Override
  public PolicyState execute(IAuthentication authentication, ClipboardPage authServicePage, IAuthenticationInterface aHttpAuthHandler)
  {
    return PolicyState.SUCCESS;
  }

  @Override
  public ISecurityPolicy getNextPolicy()
  {
    return mNextSecurityPolicy;
  }

  @Override
  public void setNextPolicy(ISecurityPolicy nextSecurityPolicy)
  {
    mNextSecurityPolicy = nextSecurityPolicy;
  }

  @Override
  public boolean isNextPolicyAvailable()
  {
    return mNextSecurityPolicy != null;
  }

  /**
   * This method evaluates locked time from the user page, current time and lock out duration
   * and returns whether if it can be unlocked.
   * @param executable
   * @param operPage operator page 
   * @return true if operator page can be unlocked, false otherwise.
   */
  public static boolean canUnlockOperator(IExecutable executable, ClipboardPage operPage)
  {
    boolean canUnlock = true;
    String operatorLockedTime = operPage.getString("pzLockedTime");
    int lockOutDuration = AuthenticationUtil.getSecuritySettingAsInt(executable,
        "pyPasswordLockoutDuration", 0);
    DateTimeUtils dateTimeUtils = PREngineProvider.getExec().getDateTimeUtils();
    String curTimestamp = dateTimeUtils.getCurrentTimeStamp();
    // The duration goes into the minutes field of addToDate; it is computed even when the duration
    // is 0, which is checked next.
    String expiryTime = dateTimeUtils.addToDate(operatorLockedTime, "", "", Integer.toString(lockOutDuration), "");
    // A duration of 0 means no automatic unlock, so the operator stays locked until it is cleared
    // manually.
    if (lockOutDuration == 0)
    {
      canUnlock = false;
      if (oLog.isDebugEnabled()){
        oLog.debug(StringUtils.concat(0, "Operator ",operPage.getString("pyUserIdentifier"), " will be blocked till operator is manually by admin"));
      }
    }
    else if (dateTimeUtils.isBefore(curTimestamp, expiryTime))
    {
      canUnlock = false;
      if (oLog.isDebugEnabled()){
        oLog.debug(StringUtils.concat(0, "Operator ",operPage.getString("pyUserIdentifier"), " will be blocked till ", expiryTime));
      }
    }
    return canUnlock;
  }

  /**
   * This method increases number of failed log in attempts and if it exceeds the threshold, locks the operator page
   * @param executable
   * @param operPage operator page
   */
  public static void setOperatorLockOutInfo(IExecutable executable, ClipboardPage operPage)
  {
    int failedLoginAttempts = operPage.getInteger("pzFailedLoginAttempts");
    int pwdLockoutThreshold = AuthenticationUtil.getSecuritySettingAsInt(executable,
        "pyPasswordLockoutAttempts", 0);
    ClipboardProperty hasOperatorLockedProp = operPage.getProperty("pzHasOperatorLocked");
    ClipboardProperty lockOutExpiryTimeProp = operPage.getProperty("pzLockedTime");
    // The count includes the current failure, so with a threshold of 3 the third failure locks the
    // operator. With a threshold of 0 or less, every failure locks.
    if (failedLoginAttempts + 1 >= pwdLockoutThreshold)
    {
      hasOperatorLockedProp.setValue(true);
      DateTimeUtils dateTimeUtils = PREngineProvider.getExec().getDateTimeUtils();
      String curTimestamp = dateTimeUtils.getCurrentTimeStamp();
      lockOutExpiryTimeProp.setValue(curTimestamp);
      if (oLog.isDebugEnabled()){
        oLog.debug(StringUtils.concat(0, "Operator ",operPage.getString("pyUserIdentifier"), " is locked at ", curTimestamp));
      }
    }
    // The count is raised whether or not the operator was locked; unLockOperator sets it back to
    // 0.
    operPage.getProperty("pzFailedLoginAttempts").setValue(failedLoginAttempts + 1);
    if (oLog.isDebugEnabled()){
      oLog.debug("Operator " + operPage.getString("pyUserIdentifier")
          + " failure log in attempts are updated to " + (failedLoginAttempts + 1));
    }
  }
}
