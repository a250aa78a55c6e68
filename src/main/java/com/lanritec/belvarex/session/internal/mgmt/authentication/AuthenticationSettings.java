package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class provides system settings used by the authentication classes.
 */
public class AuthenticationSettings
{
// *** VERSION is a variable that is updated by the source control system with the latest
// *** version number information
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: $");
   /**
    * Package-visible so other authentication classes can log through it.
    */
   static final LogHelper oLog = new LogHelper(AuthenticationSettings.class);

// *** Uses the "authentication/trojanhorseprotection" to return one of the following options
   static final int SECURE_METHODS_FULLY = 0; // secured both programmatically and externally
   /**
    * Default value used when the trojanhorseprotection setting is absent.
    */
   static final int SECURE_METHODS_PREXTERNAL = 1; // secured programmatically but must be protected by external tools
   static final int SECURE_METHODS_NEVER = 2; // never secured -- use is highly discouraged in production environments

   static final boolean gVerboseDiagnostics = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/verbosediagnostics", false);
   static final boolean gAllowAuthenticationDuringStartup = PREngineProvider.getExec().getSettings().getAsBoolean("agent/startupagent/allowauthentication", true);
   static boolean gIsRedirectToLoginScreenEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/basicschemes/redirectToLoginScreen", true);
   /**
    * Read once at class load and range-checked between FULLY (0) and NEVER (2); a later settings
    * change needs a restart to take effect.
    */
   static final int gSecureMethods = PREngineProvider.getExec().getSettings().getAsInt("authentication/trojanhorseprotection", SECURE_METHODS_PREXTERNAL, "Invalid authentication/trojanhorseprotection setting", SECURE_METHODS_FULLY, SECURE_METHODS_NEVER);

   /**
    * Runs once when the class loads, so the warning appears in the log at most once per JVM.
    */
   static
   {
    // warn about trojan horse risks
      if( gSecureMethods == SECURE_METHODS_NEVER )
      {
         // warnForced writes these lines regardless of the configured log level, so the warning
         // cannot be silenced.
         oLog.warnForced("*****************************************************************************");
         oLog.warnForced("*                             SECURITY WARNING                              *");
         oLog.warnForced("* This deployment uses an authentication/trojanhorseprotection setting that *");
         oLog.warnForced("* allows Trojan Horse attacks to completely bypass authentication checks    *");
         oLog.warnForced("*****************************************************************************");
      }
   }

   /**
    * Returns the same mutable flag as getRedirectToLoginScreenFlag.
    */
   public static boolean isRedirectToLoginScreenEnabled()
   {
      return gIsRedirectToLoginScreenEnabled;

   }

   /**
    * Changes the flag process-wide; the field is neither volatile nor synchronized, so other
    * threads may not see the new value at once.
    */
   public static void setIsRedirectToLoginScreen(boolean flag)
   {
      gIsRedirectToLoginScreenEnabled = flag;
   }

   public static boolean getRedirectToLoginScreenFlag()
   {
      return gIsRedirectToLoginScreenEnabled;
   }

}
