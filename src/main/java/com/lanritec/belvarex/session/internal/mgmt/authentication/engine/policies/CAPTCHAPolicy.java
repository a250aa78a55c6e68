/*
 * Decides, as one link in a chain of pre-authentication security policies, whether a login may get
 * past a CAPTCHA. The static helpers let the login flow choose when to raise the showCAPTCHA flag
 * on the requestor page: when the global always-show setting is on, when the first-login settings
 * ask for it, or after a failed login. execute later reads that flag and checks the response only
 * when the flag is "true", either through the custom validation activity or against the answer
 * kept on the requestor page. A right response lowers the flag; a wrong one records a failure and
 * returns FAIL.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil;
import com.lanritec.belvarex.session.internal.mgmt.authentication.CaptchaUtil;

/**
 * The CAPTCHA policy of an authentication service (pre-authentication): decides when the login
 * screen shows a CAPTCHA and, once one was shown, lets the login go on only with the right answer.
 */
public class CAPTCHAPolicy implements ISecurityPolicy
{
  private static final LogHelper oLog = new LogHelper(CAPTCHAPolicy.class);
  private static final String VERSION = ModuleVersion.register("$Id: CAPTCHAPolicy.java $");
  /**
   * The policy name and auth type reported below both come from this one constant, so this policy
   * always reports the CAPTCHA entry of the enum.
   */
  private static final ISecurityPolicy.SecurityPolicyType securityPolicyType = ISecurityPolicy.SecurityPolicyType.CAPTCHA;

  /** Requestor page flag that makes the login screen show a CAPTCHA. */
  public static final String SHOW_CAPTCHA = "showCAPTCHA";

  /**
   * Link to the following policy in the chain; it stays null until setNextPolicy is called, and
   * isNextPolicyAvailable reports exactly that.
   */
  private ISecurityPolicy mNextSecurityPolicy = null;

  /**
   * @return true when a CAPTCHA is shown always, or at the first login when the CAPTCHA module asks for it
   */
  public static boolean shouldShowCAPTCHAonInitialLogin(IAuthentication aAuth)
  {
    // The global flag wins on its own. Otherwise both settings must be true, so turning on the
    // first-login setting without the RTT module setting shows no CAPTCHA.
    return CaptchaUtil.gAlwaysShowCaptcha
        || (aAuth.getSecuritySettingAsBoolean("pyEnableCaptchaRTTModule")
            && aAuth.getSecuritySettingAsBoolean("pyEnableCaptchaAtIntitialLogin"));
  }

  /**
   * @return true once a login of this requestor has failed
   */
  public static boolean shouldShowCAPTCHAOnFailure(IAuthentication aAuth)
  {
    // Any count above zero counts: one failed login (count 1) is enough to ask for a CAPTCHA next
    // time.
    return aAuth.getAuthenticationFailCount() > 0;
  }

  /**
   * Makes the next login screen of the requestor show a CAPTCHA.
   */
  public static void setDirectiveToShowCAPTCHA(ClipboardPage aRequestorPage)
  {
    // execute compares against this exact string "true"; any other value, or no value, makes
    // execute skip the CAPTCHA check.
    aRequestorPage.putString(SHOW_CAPTCHA, "true");
  }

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

  @Override
  public Boolean validate()
  {
    return true;
  }

  /**
   * When a CAPTCHA was shown, the response must match: the default CAPTCHA's answer kept on the
   * requestor page, or the custom CAPTCHA's validation activity. No answer kept counts as a wrong
   * response.
   */
  @Override
  public PolicyState execute(IAuthentication authentication, ClipboardPage authServicePage, IAuthenticationInterface aHttpAuthHandler)
  {
    ClipboardPage requestorPage = authentication.getRequestor().getRequestorPage();
    // Unless the flag is exactly "true", no CAPTCHA was asked for, so the policy passes without
    // reading the request at all.
    if (!"true".equals(requestorPage.getString(SHOW_CAPTCHA)))
    {
      return PolicyState.SUCCESS;
    }
    // Both ways of checking need the HTTP request (post data, query string or a request
    // parameter); any other handler type is treated as a wrong response, with the same message as
    // a bad answer.
    if (!(aHttpAuthHandler instanceof IAuthenticateHTTP))
    {
      authentication.noteAuthenticationFailure("The information you entered was not recognized.");
      return PolicyState.FAIL;
    }
    IAuthenticateHTTP http = (IAuthenticateHTTP) aHttpAuthHandler;
    boolean valid;
    if (CaptchaUtil.CUSTOM.equals(authentication.getSecuritySettingAsString("pyCaptchaType")))
    {
      // Custom CAPTCHA: the activity runs on a fresh Code-Security page and gets the whole post
      // data and the query string as parameters.
      ClipboardPage primaryPage = authentication.getThread().createPage("Code-Security", null);
      ParameterPage pp = PREngineProvider.getSession().ctorParameterPage();
      pp.putAll(http.getPostDataMap());
      // Preset to "false" so that an activity that never sets the flag counts as a rejected
      // response rather than an accepted one.
      pp.putString(CaptchaUtil.IS_VALID_CAPTCHA, "false");
      pp.putString("pyQueryString", http.getQueryString());
      Throwable thr = AuthenticationUtil.runActivity(authentication, "Code-Security", CaptchaUtil.PY_VALIDATE_CUSTOM_CAPTCHA, primaryPage, pp);
      if (thr != null)
      {
        // An error inside the validation activity is not turned into FAIL; it leaves execute as a
        // runtime exception.
        throw new PRRuntimeException(thr);
      }
      valid = "true".equals(pp.getString(CaptchaUtil.IS_VALID_CAPTCHA));
    }
    else
    {
      // Default CAPTCHA: the expected answer was stored on the requestor page when the CAPTCHA was
      // shown.
      String answer = requestorPage.getString(CaptchaUtil.CAPTCHA_ANSWER);
      String response = http.getRequestParameter(CaptchaUtil.CAPTCHA_RESPONSE);
      // A blank or missing stored answer rejects every response, even a blank one; a missing
      // response parameter never equals a stored answer.
      valid = !StringUtils.isBlank(answer) && answer.equals(response);
      // An answer is good for one response only.
      requestorPage.clearValue(CaptchaUtil.CAPTCHA_ANSWER);
    }
    if (!valid)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("CAPTCHA response not accepted");
      }
      // The flag is left at "true" on failure, so the next login that reaches this policy is
      // checked again.
      authentication.noteAuthenticationFailure("The information you entered was not recognized.");
      return PolicyState.FAIL;
    }
    // Lower the flag so that later logins pass this policy without a check until
    // setDirectiveToShowCAPTCHA raises it again.
    requestorPage.putString(SHOW_CAPTCHA, "false");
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
}
