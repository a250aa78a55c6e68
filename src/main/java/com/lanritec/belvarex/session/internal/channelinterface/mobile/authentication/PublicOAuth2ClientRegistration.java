/*
 * Registers and reads back a public OAuth 2.0 client, using its own name infix. create adds client
 * type "Public" to the shared authorization-code configuration, registers it and requires a client
 * id in the reply. retrieveConfiguration opens the stored record, makes sure the default redirect
 * URI is listed (saving only when it had to be added), and wraps the page in an
 * OAuth2Configuration whose second argument is null.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.OAuth2Configuration;

import org.json.simple.JSONObject;

public class PublicOAuth2ClientRegistration extends OAuth2ClientRegistration {

    private static final String VERSION = "$Id: PublicOAuth2ClientRegistration.java Alex Sample $";

    private static final String PUBLIC_CLIENT_REGISTRATION_NAME_INFIX = "MobileClientRegistration_Preview";

    public PublicOAuth2ClientRegistration(PegaAPI tools, String channelName, String id) {
        super(tools, channelName, id);
    }

    public PublicOAuth2ClientRegistration(PegaAPI tools, String registrationName) {
        super(tools, registrationName);
    }

    @Override
    String getInfix() {
        return PUBLIC_CLIENT_REGISTRATION_NAME_INFIX;
    }

    @Override
    public String create() throws MobileClientRegistrationException {
        JSONObject clientConfiguration = createConfiguration();

        JSONObject response = create(clientConfiguration);

        validate(response, JSONParameter.CLIENT_ID.name);

        return null;
    }

    /**
     * Returns null when the registration name is empty or no record exists.
     */
    public OAuth2Configuration retrieveConfiguration() throws MobileClientRegistrationException {
        ClipboardPage clientRegistrationPage = retrieveClientRegistration();
        if (clientRegistrationPage == null) {
            return null;
        }

        boolean shouldSave = addRedirectURI(clientRegistrationPage, DEFAULT_REDIRECT_URI);
        if (shouldSave) {
            save(clientRegistrationPage);
        }

        return new OAuth2Configuration(clientRegistrationPage, null, DEFAULT_REDIRECT_URI);
    }

    private JSONObject createConfiguration() {
        JSONObject json = createAuthCodeGrantConfiguration();

        json.put(JSONParameter.CLIENT_TYPE.name, "Public");

        return json;
    }
}
