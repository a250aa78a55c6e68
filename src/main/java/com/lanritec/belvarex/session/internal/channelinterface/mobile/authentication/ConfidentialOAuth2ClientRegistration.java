/*
 * Manages the confidential OAuth 2.0 client registration of a mobile channel on top of
 * OAuth2ClientRegistration, which supplies the registration name, page lookup, saving and the
 * request body. create registers a client through the registration service and hands back the
 * generated secret. setNoLoginMode switches the password grant on the stored registration.
 * retrieveConfiguration makes sure the app's redirect URI is listed and wraps the page in an
 * OAuth2Configuration. Those last two read the registration page afresh on each call and save only
 * when they changed it.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.OAuth2Configuration;

import org.json.simple.JSONObject;

/**
 * The confidential client registration of a mobile channel: the built app signs in with its
 * client secret; in no-login mode it also may use the password grant for the operators made for
 * each device.
 */
public class ConfidentialOAuth2ClientRegistration extends OAuth2ClientRegistration {

    private static final String VERSION = "$Id: ConfidentialOAuth2ClientRegistration.java $";

    private static final LogHelper oLog = new LogHelper(ConfidentialOAuth2ClientRegistration.class);

    private static final String CONFIDENTIAL_CLIENT_REGISTRATION_NAME_INFIX = "MobileClientRegistration";
    private static final String PASSWORD_GRANT = "password";

    public ConfidentialOAuth2ClientRegistration(PegaAPI tools, String channelName, String id) {
        super(tools, channelName, id);
    }

    public ConfidentialOAuth2ClientRegistration(PegaAPI tools, String registrationName) {
        super(tools, registrationName);
    }

    /**
     * Returned to the base class as the infix that sets confidential registrations apart from
     * others by name.
     */
    @Override
    String getInfix() {
        return CONFIDENTIAL_CLIENT_REGISTRATION_NAME_INFIX;
    }

    /**
     * @return the client secret, which only the registration service's answer holds
     */
    @Override
    public String create() throws MobileClientRegistrationException {
        JSONObject json = createAuthCodeGrantConfiguration();
        // The authorization code request body is marked Confidential before it is sent. The
        // response is then checked with validate for both a client id and a secret before the
        // secret is read.
        json.put(JSONParameter.CLIENT_TYPE.name, "Confidential");

        JSONObject response = create(json);

        validate(response, JSONParameter.CLIENT_ID.name, JSONParameter.CLIENT_SECRET.name);

        // The caller must keep this secret, because retrieveConfiguration does not read it from
        // the registration and instead takes it back as a parameter.
        return (String) response.get(JSONParameter.CLIENT_SECRET.name);
    }

    /**
     * Adds the password grant to the registration in no-login mode and removes it otherwise; the
     * registration is saved only when it changed.
     */
    public void setNoLoginMode(boolean noLoginMode) throws MobileClientRegistrationException {
        ClipboardPage page = retrieveClientRegistration();
        if (page == null) {
            throw new MobileClientRegistrationException("Cannot open instance of OAuth Client Registration: " + registrationName);
        }
        ClipboardProperty grantTypes = page.getProperty(OAuth2Configuration.ClipboardPageParamNames.GRANT_TYPES.paramName);
        // Scans the 1-based page list of grants for a pyValue of password. If password is listed
        // more than once, the last index found is kept.
        int passwordIndex = -1;
        for (int i = 1; i <= grantTypes.size(); i++) {
            if (PASSWORD_GRANT.equals(grantTypes.getPageValue(i).getString("pyValue"))) {
                passwordIndex = i;
            }
        }
        boolean present = passwordIndex != -1;
        // Returns without saving when the grant's presence already matches the mode, e.g. no-login
        // on with password already listed.
        if (noLoginMode == present) {
            return;
        }
        if (noLoginMode) {
            grantTypes.getPageValue(-1).putString("pyValue", PASSWORD_GRANT);
        } else {
            // Removes by the index found above; the index is valid here because presence differed
            // from the requested mode, so password was listed.
            grantTypes.remove(passwordIndex);
        }
        oLog.debug("No-login mode of client registration " + registrationName + " set to " + noLoginMode);
        save(page);
    }

    /**
     * @param clientSecret the secret kept on the mobile channel
     * @param applicationId the app id; its redirect URI "&lt;id&gt;://redirect" is added to the registration
     * @return the configuration, or null when the registration does not exist
     */
    public OAuth2Configuration retrieveConfiguration(String clientSecret, String applicationId) throws MobileClientRegistrationException {
        ClipboardPage clientRegistrationPage = retrieveClientRegistration();
        if (clientRegistrationPage == null) {
            return null;
        }
        String redirectUri = StringUtils.isBlank(applicationId) ? DEFAULT_REDIRECT_URI : applicationId + "://redirect";
        // The registration is saved only when addRedirectURI returns true, so a call that changes
        // nothing does not write.
        if (addRedirectURI(clientRegistrationPage, redirectUri)) {
            save(clientRegistrationPage);
        }
        return new OAuth2Configuration(clientRegistrationPage, clientSecret, redirectUri);
    }
}
