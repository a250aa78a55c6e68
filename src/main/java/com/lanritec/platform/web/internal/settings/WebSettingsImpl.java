package com.lanritec.platform.web.internal.settings;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.web.settings.WebSettings;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Web specific system settings, read from the environment
 * {@link Configuration}.
 */
public class WebSettingsImpl implements WebSettings {

  /**
   * Registering the VERSION to ModuleVersion Mechanism
   */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Logger
   */
  private final static LogHelper oLog = new LogHelper(WebSettingsImpl.class);

  /**
   * Setting to get Application Alias presence enabled
   */
  protected static final EnvironmentSetting<Boolean> APPALIAS_URL_SETTING = env("http/url/applicationalias/enabled",
      true, describe("Application alias presence is supported in the URLs"));

  /**
   * Setting to get if we should redirect to default application when URL does not
   * have an Alias
   */
  protected static final EnvironmentSetting<Boolean> APPALIAS_REDIRECT_SETTING = env(
      "http/url/applicationalias/default/enabled", true,
      describe("Ahould we redirect to default application when URL do not have an alias"));

  /**
   * Gateway url
   */
  protected static final EnvironmentSetting<String> GATEWAY_URL_SETTING = env("initialization/gatewayurl", "",
      describe("Gateway URL"));

  /**
   * Regex used to validate the Host header
   */
  protected static final EnvironmentSetting<String> X_FORWARDED_HOST_VALIDATION_SETTING = env(
      "security/host/validationregex",
      "",
      describe("Host Validationregex"));

  /**
   * Base HTML context settings URL
   */
  protected static final EnvironmentSetting<String> BASE_HTML_CONTEXT_SETTING = env("initialization/setbasehtmlcontext",
      "", describe("Base HTML context settings URL"));

  /**
   * Is Context Rewrite Enabled
   */
  protected static final EnvironmentSetting<Boolean> CONTEXT_REWRITE_ENABLED_SETTING = env(
      "initialization/contextrewriteenabled", false, describe("Setting to get if context rewirite enabled or not"));

  /**
   * Compiled host validation regex, set by updateSettings
   */
  private static Pattern VALID_HOST_PATTERN;

  /**
   * Is AppAlias in path enabled
   */
  private static boolean isAppAliasEnabled;

  /**
   * Application alias to redirect to default application alias
   */
  private static boolean shouldRedirectToDefault;

  /**
   * getter for application alias
   *
   * @return isAppAliasEnabled
   */
  public static boolean isAppAliasEnabled() {
    return WebSettingsImpl.isAppAliasEnabled;
  }

  /**
   * Setter for redirection
   *
   * @param aShouldRedirectToDefault
   */
  public static void setShouldRedirectToDefault(boolean aShouldRedirectToDefault) {
    // This overrides the configured value for all instances, because the field is static.
    WebSettingsImpl.shouldRedirectToDefault = aShouldRedirectToDefault;
  }

  /**
   * Gateway url
   */
  private String gatewayURL;

  /**
   * base context
   */
  private String baseHTMLContext;

  /**
   * isContextRewriteEnabled
   */
  private boolean isContextRewriteEnabled;

  /**
   * config
   */
  private Configuration config;

  /**
   * WebSettingsImpl Constructor
   *
   * @param aConfig
   *            the system configuration
   */
  @Inject
  public WebSettingsImpl(final Configuration aConfig) {
    this.config = aConfig;
    // These two fields are static but are set on every construction, so the most recently built
    // instance decides the values seen by the static getter and by every other instance.
    isAppAliasEnabled = aConfig.get(APPALIAS_URL_SETTING);
    // Redirecting to the default application only applies when aliases are enabled, so a disabled
    // alias feature forces this to false whatever the redirect setting says.
    shouldRedirectToDefault = isAppAliasEnabled ? aConfig.get(APPALIAS_REDIRECT_SETTING) : Boolean.FALSE;
    gatewayURL = aConfig.get(GATEWAY_URL_SETTING);
    baseHTMLContext = aConfig.get(BASE_HTML_CONTEXT_SETTING);
    isContextRewriteEnabled = config.get(CONTEXT_REWRITE_ENABLED_SETTING);
  }

  @Override
  public void updateSettings() {
    // The pattern is compiled only here, not in the constructor, so getHostValidationPattern
    // returns null until updateSettings has run with a non-blank regex.
    String xfhostValidationRegex = config.get(X_FORWARDED_HOST_VALIDATION_SETTING);
    if (!StringUtils.isBlank(xfhostValidationRegex)) {
      oLog.infoForced("HOST validation enabled");
      try {
        // A bad regex is logged and skipped, which leaves any pattern compiled on an earlier call
        // in place. A blank setting also leaves the earlier pattern unchanged.
        VALID_HOST_PATTERN = Pattern.compile(xfhostValidationRegex);
      } catch (PatternSyntaxException e) {
        oLog.error("Invalid regex is given for Host header validation. [%s]", xfhostValidationRegex);
      }
    }
  }

  @Override
  public Pattern getHostValidationPattern() {
    return VALID_HOST_PATTERN;
  }

  /**
   * Returns the the output of this API call is true when an application alias
   * should be stored in the URLs
   *
   * @return Returns true if application alias is enabled
   */
  @Override
  public boolean isApplicationAliasInPathEnabled() {
    return isAppAliasEnabled;
  }

  /**
   * Returns the the output of this API call is true if we have to redirect to
   * default application when URL do not have an alias
   *
   * @return Returns true if default app alias is enabled
   */
  @Override
  public boolean shouldRedirectToDefaultApplicationAlias() {
    return shouldRedirectToDefault;
  }

  /**
   * get Gateway URL
   */
  @Override
  public String getGateWayURL() {
    return gatewayURL;
  }

  /**
   * get baseHTMLContext
   */
  @Override
  public String getBaseHTMLContext() {
    return baseHTMLContext;
  }

  @Override
  public boolean isContextRewiteEnabled() {
    return isContextRewriteEnabled;
  }
}
