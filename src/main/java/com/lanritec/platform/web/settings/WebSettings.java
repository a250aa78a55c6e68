/*
 * Declares the web settings: slash-separated setting keys as constants, getters for the alias,
 * gateway, base HTML context, context rewrite and host validation values, and updateSettings to
 * refresh them.
 */
package com.lanritec.platform.web.settings;

import java.util.regex.Pattern;

public interface WebSettings {

    public static final String VERSION = "$Id$";

    /**
     * The two application-alias keys differ only by the default segment. One governs the alias in
     * the path, the other the redirect to the default alias.
     */
    public static final String APPALIAS_URL_SETTING_NAME = "http/url/applicationalias/enabled";

    public static final String APPALIAS_REDIRECT_SETTING_NAME = "http/url/applicationalias/default/enabled";

	public static final String GATEWAY_URL_SETTING_NAME = "initialization/gatewayurl";

	public static final String BASE_HTML_CONTEXT_SETTING_NAME = "initialization/setbasehtmlcontext";
	
	public static final String CONTEXT_REWRITE_ENABLED_SETTING_NAME = "initialization/contextrewriteenabled";

    /**
     * Updates the web settings.
     */
    void updateSettings();

    boolean isApplicationAliasInPathEnabled();

    boolean shouldRedirectToDefaultApplicationAlias();

	String getGateWayURL();

	String getBaseHTMLContext();
	
	boolean isContextRewiteEnabled();
	
	Pattern getHostValidationPattern();
}
