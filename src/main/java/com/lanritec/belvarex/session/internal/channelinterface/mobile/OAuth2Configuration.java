/*
 * Collects the OAuth 2.0 values a mobile app needs to sign in. The constructor reads the client id
 * and scope from a client registration page once and takes the secret and redirect URI from the
 * caller. It then asks an endpoint generator, built on the current thread context, for the four
 * server endpoints. Every field is final and fixed at construction, so later edits to the
 * registration page are not reflected. The type, grant type and servlet name are constants shared
 * by every instance.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile;

import com.lanritec.belvarex.priv.runtime.mobile.IConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.services.oauth2.OAUTHEndPointsGenerator;

/**
 * The OAuth 2.0 settings a mobile app needs to sign in through a client registration: the client
 * id of the registration, its secret (confidential clients only), the redirect URI of the app and
 * the endpoints of the REST servlet, for the current requestor's context and tenant.
 */
public class OAuth2Configuration implements IConfiguration {

    private static final String VERSION = "$Id: OAuth2Configuration.java $";

    public static final String TYPE = "oauth2";
    public static final String GRANT_TYPE = "authorization_code";
    public static final String SERVLET_NAME = "PRRestService";

    /** Properties of the client registration page. */
    public enum ClipboardPageParamNames {
        CLIENT_ID("pyClientID"),
        REDIRECT_URI("pyRedirectURIList"),
        GRANT_TYPES("pyGrantTypes"),
        SCOPE("pyScope");

        public final String paramName;

        ClipboardPageParamNames(String paramName) {
            this.paramName = paramName;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String scope;
    private final String authorizationEndpoint;
    private final String tokenEndpoint;
    private final String tokenRevocationEndpoint;
    private final String userInfoEndpoint;

    /**
     * @param clientRegistrationPage the client registration
     * @param clientSecret the client secret, null for a public client
     * @param redirectUri the redirect URI of the app
     */
    public OAuth2Configuration(ClipboardPage clientRegistrationPage, String clientSecret, String redirectUri) {
        this.clientId = clientRegistrationPage.getString(ClipboardPageParamNames.CLIENT_ID.paramName);
        this.scope = clientRegistrationPage.getString(ClipboardPageParamNames.SCOPE.paramName);
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        // The endpoints depend on the requestor context taken from the current thread. Without a
        // thread context (ThreadContainer returns null), all four endpoints stay null, while
        // client id, scope, secret and redirect URI are still set.
        PRThread thread = ThreadContainer.get();
        if (thread != null) {
            OAUTHEndPointsGenerator endpoints = new OAUTHEndPointsGenerator(thread);
            this.authorizationEndpoint = endpoints.getAuthorizationEndPoint();
            this.tokenEndpoint = endpoints.getAccesssTokenEndPoint();
            this.tokenRevocationEndpoint = endpoints.getTokenRevocationEndpoint();
            this.userInfoEndpoint = endpoints.getUserInfoEndpoint();
        } else {
            this.authorizationEndpoint = null;
            this.tokenEndpoint = null;
            this.tokenRevocationEndpoint = null;
            this.userInfoEndpoint = null;
        }
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Always reports the authorization code grant, whatever grants the registration page lists.
     */
    public String getGrandType() {
        return GRANT_TYPE;
    }

    public String getServletName() {
        return SERVLET_NAME;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getTokenRevocationEndpoint() {
        return tokenRevocationEndpoint;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }
}
