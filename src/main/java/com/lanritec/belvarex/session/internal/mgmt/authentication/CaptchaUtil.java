/*
 * Gates logins behind CAPTCHA checks that share state through two thread pages, LoginError and
 * AlwaysCaptcha, each holding a pxShowCaptcha flag. handleFirstTimeLoginFromClient rejects a first
 * login whose cookie lacks the user's hash and sets the LoginError flag. ensureAlwaysShowCaptcha
 * recomputes both flags from security settings for each login. validateCaptcha reads those flags
 * to decide whether a CAPTCHA response must be checked, either against a stored answer or by
 * running a custom activity. The always-show setting is read once into a static field when the
 * class loads.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;

import java.util.Collections;
import java.util.Map;

public class CaptchaUtil
{
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: CaptchaUtil.java 115470 2014-12-05 09:57:57Z adeveloper $");

   private static final LogHelper oLog = new LogHelper(CaptchaUtil.class);

   public static final String CAPTCHA_RESPONSE = "captchaResponse";
   public static final String IS_VALID_CAPTCHA = "pyIsValidCaptcha";
   public static final String CUSTOM = "custom";
   public static final String DEFAULT = "default";
   public static final String CAPTCHA_ANSWER = "pzCaptchaAnswer";
   public static final String POLICY_IN_PROGRESS = "policyInProgress";
   public static final String POLICY_IN_PROGRESS_FOR_DEFAULT = "policyInProgressForDefault";
   public static final String PEGA_CAPTCHA = "Pega-Captcha";
   public static final String PY_VALIDATE_CUSTOM_CAPTCHA = "pyValidateCustomCaptcha";
   public static final String PX_SHOW_CAPTCHA = "pxShowCaptcha";
	public static final String ALWAYS_CAPTCHA = "AlwaysCaptcha";
   private final static String SHOW_CAPTCHA_ALWAYS_DSS = "security/captcha/alwaysshow";
   private final static String PEGA_ENGINE = "Pega-Engine";
   private final static String CAPTCHA_ERROR_MESSAGE = "CAPTCHA verification failed";
   public static final String LOGINERROR = "LoginError";


   /**
    * Only the exact text "true", ignoring case, enables it; a missing or other value gives false.
    * The field is public and not final, so other code can change it at runtime.
    */
   public static boolean gAlwaysShowCaptcha = "true".equalsIgnoreCase(PREngineProvider.getExec().getSystemSettings().getDynamic(PEGA_ENGINE, SHOW_CAPTCHA_ALWAYS_DSS));
   /**
    * Single shared instance; the private constructor prevents any other.
    */
   private static final CaptchaUtil gInstance = new CaptchaUtil();

   private CaptchaUtil()
   {
   }

   public final static CaptchaUtil getInstance()
   {
      return gInstance;
   }

   /**
    * If CAPTCHA at initial login is enabled, a login whose CAPTCHA cookie does not contain the user's hash is
    * rejected and the CAPTCHA flag is set on the LoginError page.
    *
    * @param aAuth Authentication instance
    * @param sUserName Name of the user logging in
    * @param aHttpAuthHandler HttpAuthenticationHandler instance
    * @return true if first time login, false otherwise
    */
   protected boolean handleFirstTimeLoginFromClient(IAuthentication aAuth, String sUserName, IAuthenticateHTTP aHttpAuthHandler)
   {
      // If the CAPTCHA module setting is off, the method returns false without touching any page.
      if(aAuth.getSecuritySettingAsBoolean("pyEnableCaptchaRTTModule"))
      {
         final boolean initRTTEnabled = aAuth.getSecuritySettingAsBoolean("pyEnableCaptchaAtIntitialLogin");
         final boolean authPolicyEnabled = aAuth.getSecuritySettingAsBoolean("pyEnableAuthPolicies");

         // Only an HttpAPI handler gives access to cookies, so other handlers skip this check
         // entirely.
         if (authPolicyEnabled && initRTTEnabled && aHttpAuthHandler instanceof HttpAPI)
         {

            if(null == sUserName)
            {
               return false;
            }
            final String sCaptchaCookie = ((HttpAPI)aHttpAuthHandler).getCookie(PEGA_CAPTCHA);
            IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
            // The name is lower-cased before hashing, so "Alice" and "alice" produce the same
            // digest. The cookie is tested with contains, so one cookie may carry hashes for
            // several users.
            String hashedUserName = crypto.digestString(sUserName.toLowerCase(), null);
            // Once the LoginError flag is already "true", this branch is skipped and the method
            // returns false, so a repeat attempt proceeds to validateCaptcha instead of being
            // rejected again.
            if(((null == sCaptchaCookie) || (!sCaptchaCookie.contains(hashedUserName))) && !"true".equals(aAuth.getThread().getPage(LOGINERROR).getString(PX_SHOW_CAPTCHA)))
            {
               aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
               aAuth.getThread().getPage(LOGINERROR).putString(PX_SHOW_CAPTCHA, "true");
               aAuth.setAttemptedUserName(sUserName);
               // True tells the caller that the failure is already noted and a CAPTCHA must be
               // shown before the next attempt.
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Validates the captcha data submitted
    *
    * @param aAuth Authentication instance
    * @param aInterface IAuthenticationInterface instance, may be behind HTTP but may not be
    * @param sUserName the user logging in
    * @param sPassword User's password. 
    * @return true if CAPTCHA validation is successful, else false.
    */
   protected boolean validateCaptcha(IAuthentication aAuth, IAuthenticationInterface aInterface, String sUserName, String sPassword)
   {
      // Interfaces that are not HTTP skip all CAPTCHA checks and reach the final return of true.
      if(aInterface instanceof IAuthenticateHTTP)
      {
         IAuthenticateHTTP aHttpAuthHandler = (IAuthenticateHTTP)aInterface;
         final String sCaptchaResp = aHttpAuthHandler.getRequestParameter(CAPTCHA_RESPONSE);
         ClipboardPage alwaysCaptcha = aAuth.getThread().getPublicAPI().findPage(ALWAYS_CAPTCHA, true);

         // Validate when CAPTCHA is always shown or was requested on the LoginError page
         if(gAlwaysShowCaptcha  && alwaysCaptcha != null && alwaysCaptcha.getBoolean(PX_SHOW_CAPTCHA)
            || (("true".equals(aAuth.getThread().getPage(LOGINERROR).getString(PX_SHOW_CAPTCHA)))))
         {
            // A type other than default or custom performs no check and falls through to success.
            String captchaType = aAuth.getSecuritySettingAsString("pyCaptchaType");
            if(captchaType.equals(DEFAULT))
            {
               final String sCaptchaAnswer = aAuth.getRequestor().getRequestorPage().getString(CAPTCHA_ANSWER);
               // A blank stored answer means no challenge was issued, so the login is rejected.
               if((null == sCaptchaAnswer || "".equals(sCaptchaAnswer)) || ((null == sCaptchaResp) || !sCaptchaResp.equals(sCaptchaAnswer)))
               {
                  aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
                  return false;
               } 
               else if(null != sCaptchaAnswer && !"".equals(sCaptchaAnswer))
               {
                  // Clearing the stored answer after a match makes it single-use: replaying the
                  // same response finds a blank answer and is rejected.
                  aAuth.getRequestor().getRequestorPage().clearValue(CAPTCHA_ANSWER);
               }
            }
            else if(captchaType.equals(CUSTOM))
            {
               // The custom activity receives the post data, query strings and credentials through
               // this parameter page. Null credentials are passed as empty strings.
               ClipboardPage thePrimaryPage = aAuth.getThread().createPage("Code-Security", null);
               ParameterPage pp = PREngineProvider.getSession().ctorParameterPage();
               Map pdata = Collections.unmodifiableMap(aHttpAuthHandler.getPostDataMap());
               pp.putAll(pdata);
               pp.putString(IS_VALID_CAPTCHA, "false");
               aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", aHttpAuthHandler.getRequestFacade());

               // pzPostData carries the ID of previously saved post data
               String sPreviousPostDataID = (String)pdata.get("pzPostData");
               Map previousPostDataMap = null;
               if( !(StringUtils.isBlank(sPreviousPostDataID))) {
                  previousPostDataMap = aAuth.getRequestor().getPostDataMapForRedirect(sPreviousPostDataID);
               }
               // Stays null when the post data carries no pzPostData ID.
               pp.putObject("pyPostDataMap", previousPostDataMap);
               pp.putString("pyQueryString", aHttpAuthHandler.getQueryString());
               pp.putString("pyUnmodifiedQueryString", aHttpAuthHandler.getUnmodifiedQueryString());
               pp.putObject("pyQueryMap", pdata);
               pp.putString("UserIdentifier", sUserName == null? "" : sUserName);
               pp.putString("Password", sPassword == null? "" : sPassword);
               // A Throwable from the activity is rethrown wrapped, so an activity error never
               // counts as a passed check.
               Throwable thr = AuthenticationUtil.runActivity(aAuth,"Code-Security",PY_VALIDATE_CUSTOM_CAPTCHA, thePrimaryPage, pp);

               if(thr != null)
               {
                  throw new PRRuntimeException(thr);
               }
               // The flag was preset to "false" before the run, so an activity that never sets it
               // fails validation.
               Boolean result = "true".equals(pp.getString(IS_VALID_CAPTCHA));
               if(!result)
               {
                  aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
                  return false;
               }
            }
         }
            // Reached only when validation passed or was not required, because each failure
            // returns earlier. The AlwaysCaptcha page is removed here, so ensureAlwaysShowCaptcha
            // must set it again for the next login.
            if (alwaysCaptcha != null)
            {
               aAuth.getThread().getPage(ALWAYS_CAPTCHA).clear();
               aAuth.getThread().removePage(ALWAYS_CAPTCHA);
            }

      }
      return true;
   }

   /**
    *  recompute the captcha requirement for each login operation
    */
	protected void ensureAlwaysShowCaptcha(IAuthentication aAuth) {
		// The flag is set to true only when both the static setting and auth policies are on.
		// Otherwise an existing page is reset to false, and no page is touched if none exists.
		if (gAlwaysShowCaptcha && aAuth.getSecuritySettingAsBoolean("pyEnableAuthPolicies")) {
			aAuth.getThread().getPage(ALWAYS_CAPTCHA).putString(PX_SHOW_CAPTCHA, "true");
		} else if (aAuth.getThread().pageExists(ALWAYS_CAPTCHA)) {
			aAuth.getThread().getPage(ALWAYS_CAPTCHA).putString(PX_SHOW_CAPTCHA, "false");
		}
		// Clears a stale LoginError flag when policies or the CAPTCHA module are off. Without
		// this, validateCaptcha would still demand a CAPTCHA.
		if (aAuth.getThread().pageExists(LOGINERROR) && (!aAuth.getSecuritySettingAsBoolean("pyEnableAuthPolicies")
				|| !aAuth.getSecuritySettingAsBoolean("pyEnableCaptchaRTTModule"))) {
			aAuth.getThread().getPage(LOGINERROR).putString(PX_SHOW_CAPTCHA, "false");
		}
	}
   /**
    *  clears the CAPTCHA flag on the LoginError page set by {@link #handleFirstTimeLoginFromClient}
    */
   protected void setShowCaptchaForFirstTimeLogin(IAuthentication aAuth)
   {
      // The flag is reset unconditionally, with no check of any setting.
      aAuth.getThread().getPage(LOGINERROR).putString(PX_SHOW_CAPTCHA, "false");    
   }



}
