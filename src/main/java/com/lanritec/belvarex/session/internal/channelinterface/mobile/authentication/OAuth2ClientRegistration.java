/*
 * Manages one OAuth 2.0 client registration record in the CLIENT_REGISTRATION_CLASS store, keyed
 * by a name of the form channel, underscore, subclass infix, underscore, id. A subclass builds a
 * JSON configuration, usually starting from createAuthCodeGrantConfiguration, and passes it to
 * create(JSONObject). That method sends it to the registration service, opens and re-saves the
 * stored record with the current rule set, and returns the parsed reply for validate to check.
 * retrieveClientRegistration opens an existing record and reruns the credential-generation
 * activity on it, and addRedirectURI and save let callers extend and persist that page. Instance
 * methods reach the database through the one DatabaseHandler built in the constructor.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.MobileChannel;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.OAuth2Configuration;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class OAuth2ClientRegistration {

    private static final String VERSION = "$Id: OAuth2ClientRegistration.java Alex Sample $";

    private static final LogHelper oLog = new LogHelper(MobileChannel.class);

    private static final String CLIENT_REGISTRATION_CLASS = "DATA-ADMIN-SECURITY-OAUTH2-REGISTEREDAPPLICATION";
    public static final String DEFAULT_REDIRECT_URI = "com.lanritec://redirect";
    /**
     * Sent unchanged as the refresh token lifetime in createAuthCodeGrantConfiguration.
     */
    private static final long DEFAULT_REFRESH_TOKEN_LIFETIME = 5184000;

    protected final PegaAPI tools;

    /**
     * Bound to CLIENT_REGISTRATION_CLASS and shared by exists(), create, remove,
     * retrieveClientRegistration and save.
     */
    private final DatabaseHandler clientRegistrationDatabaseHandler;

    public final String registrationName;

    /**
     * With the first constructor these hold the given values. With the second they are parsed back
     * from the name and stay null when the name cannot be split.
     */
    final String channelName;
    final String id;

    /**
     * Composes the key, e.g. channel "Sales", id "42" and infix "X" give "Sales_X_42". getInfix
     * runs here, during superclass construction, so a subclass's getInfix must not depend on its
     * own instance fields.
     */
    OAuth2ClientRegistration(PegaAPI tools, String channelName, String id) {
        this.tools = tools;
        this.clientRegistrationDatabaseHandler = new DatabaseHandler(tools, CLIENT_REGISTRATION_CLASS);

        this.registrationName = prepareName(channelName, id);
        this.channelName = channelName;
        this.id = id;
    }

    /**
     * Splits on "_" + infix + "_". With infix "X", "Sales_X_42" yields channel "Sales" and id
     * "42". A blank name or one without the separator leaves both null, and "A_X_B_X_C" keeps only
     * "A" and "B".
     */
    OAuth2ClientRegistration(PegaAPI tools, String registrationName) {
        this.tools = tools;
        this.clientRegistrationDatabaseHandler = new DatabaseHandler(tools, CLIENT_REGISTRATION_CLASS);

        this.registrationName = registrationName;
        String name = null;
        String identifier = null;
        if (!StringUtils.isBlank(registrationName)) {
            String[] channelNameAndID = registrationName.split("_" + getInfix() + "_");
            if (channelNameAndID.length >= 2) {
                name = channelNameAndID[0];
                identifier = channelNameAndID[1];
            }
        }

        this.channelName = name;
        this.id = identifier;
    }

    /**
     * Builds a throwaway handler, so callers can test a name without constructing a subclass.
     */
    public static boolean exists(PegaAPI tools, String registrationName) {
        return new DatabaseHandler(tools, CLIENT_REGISTRATION_CLASS).exists(registrationName);
    }

    public boolean exists() {
        return clientRegistrationDatabaseHandler.exists(registrationName);
    }

    private String prepareName(String channelName, String id) {
        return channelName + "_" + getInfix() + "_" + id;
    }

    public abstract String create() throws MobileClientRegistrationException;

    abstract String getInfix();

    /**
     * The service is called before the record is opened, and a null page after registration is
     * reported as a failure. The reply is parsed only after the save, so a malformed reply throws
     * even though the record has already been updated.
     */
    JSONObject create(JSONObject clientConfiguration) throws MobileClientRegistrationException {
        String configuration = clientConfiguration.toJSONString();

        oLog.debug("Client registration input JSON: " + configuration);

        String response = register(configuration);

        ClipboardPage clientRegistrationPage = clientRegistrationDatabaseHandler.openPage(registrationName);
        if (clientRegistrationPage == null) {
            throw new MobileClientRegistrationException("Cannot open instance of OAuth Client Registration: " + registrationName);
        }

        // store the registration in the rule set of the current access group
        String ruleSetName = this.tools.findPage("AccessGroup").getString("pyRuleSetName");
        clientRegistrationPage.putString("pyRuleSetName", ruleSetName);
        clientRegistrationDatabaseHandler.save(clientRegistrationPage, false, false);

        return parse(response);
    }

    public void remove() {
        clientRegistrationDatabaseHandler.remove(registrationName);
    }

    /**
     * Returns true only when it appended the URI, and the caller uses that to decide whether to
     * save. Duplicates are detected by an exact match on each element's pyValue.
     */
    boolean addRedirectURI(ClipboardPage clientRegistrationPage, String redirectURI) {
        ClipboardProperty redirectURIProp = clientRegistrationPage.getProperty(OAuth2Configuration.ClipboardPageParamNames.REDIRECT_URI.paramName);
        if (!containsRedirectUri(redirectURIProp, redirectURI)) {
            // add redirect uri only if it does not exist
            ClipboardPage redirectPage = redirectURIProp.getPageValue(-1);
            oLog.debug("Adding  redirectUri " + redirectURI);
            redirectPage.putString("pyValue", redirectURI);
            return true;
        }

        return false;
    }

    /**
     * Returns null for an empty name or a missing record. Otherwise the page comes back after
     * regenerateEndpoints has run on it, but it is not saved here.
     */
    ClipboardPage retrieveClientRegistration() {
        oLog.debug("Retrieving configuration for OAuth2 Client Registration: " + registrationName);

        if (this.registrationName == null || this.registrationName.isEmpty()) {
            oLog.error("Could not get configuration for OAuth2 Client Registration. Empty property for client registration name.");
            return null;
        }

        ClipboardPage clientRegistrationPage = clientRegistrationDatabaseHandler.openPage(registrationName);
        if (clientRegistrationPage == null) {
            return null;
        }

        regenerateEndpoints(clientRegistrationPage);
        return clientRegistrationPage;
    }

    /**
     * Builds the shared part of a registration request: name, description, a mobile flag, the
     * single grant type "authorization_code", a nested authorization-code object with the default
     * redirect URI, refresh-token and PKCE flags, the token profile and the refresh token
     * lifetime. Callers add the client type.
     */
    JSONObject createAuthCodeGrantConfiguration() {
        JSONObject json = new JSONObject();

        json.put(JSONParameter.CLIENT_NAME.name, registrationName);
        json.put(JSONParameter.CLIENT_DESCRIPTION.name, "Autogenerated client registration for mobile channel " + channelName);

        json.put(JSONParameter.IS_FOR_MOBILE.name, true);

        JSONArray grantTypes = new JSONArray();
        grantTypes.add("authorization_code");
        json.put(JSONParameter.GRANT_TYPES.name, grantTypes);

        JSONObject authorizationCode = new JSONObject();
        JSONArray redirectUri = new JSONArray();
        redirectUri.add(DEFAULT_REDIRECT_URI);
        authorizationCode.put(JSONParameter.REDIRECT_URIS.name, redirectUri);
        authorizationCode.put(JSONParameter.REFRESH_TOKEN.name, "true");
        authorizationCode.put(JSONParameter.PKCE.name, "true");

        json.put(JSONParameter.AUTHORIZATION_CODE.name, authorizationCode);

        json.put(JSONParameter.TOKEN_PROFILE.name, "pyDefaultUserInfoMapping");

        json.put(JSONParameter.REFRESH_TOKEN_LIFETIME.name, DEFAULT_REFRESH_TOKEN_LIFETIME);

        return json;
    }

    private String register(String configuration) {
        // Passes the current thread and the JSON text to the registration service and returns its
        // reply text unparsed.
        String response = this.tools.getServiceUtilsPriv().getOAuth2ClientRegistrationService().registerMobileClient(this.tools.getThread(), configuration);
        oLog.debug("Client registration output JSON: " + response);
        return response;
    }

    /**
     * A ParseException is wrapped in MobileClientRegistrationException so callers handle a single
     * exception type.
     */
    private JSONObject parse(String json) throws MobileClientRegistrationException {
        try {
            return (JSONObject) new JSONParser().parse(json);
        } catch (ParseException e) {
            throw new MobileClientRegistrationException("Problem while parsing client registration error", e);
        }
    }

    /**
     * A non-blank "error" member fails first, with a missing "error_description" shown as empty.
     * After that, each mandatory field only has to be present as a key, so a key mapped to null
     * passes.
     */
    void validate(JSONObject clientRegistrationJSON, String... mandatoryFields) throws MobileClientRegistrationException {
        String error = (String) clientRegistrationJSON.get("error");
        if (StringUtils.isNotBlank(error)) {
            String errorDescription = (String) clientRegistrationJSON.get("error_description");
            String description = errorDescription != null ? errorDescription : "";
            throw new MobileClientRegistrationException("Problem while creating OAuth 2.0 Client Registration [error: " + error + ", description: " + description + "]");
        }

        for (String mandatoryField : mandatoryFields) {
            if (!clientRegistrationJSON.containsKey(mandatoryField)) {
                throw new MobileClientRegistrationException("Client Registration JSON does not contain '" + mandatoryField + "'. Actual JSON: " + clientRegistrationJSON.toJSONString());
            }
        }
    }

    void save(ClipboardPage page) throws MobileClientRegistrationException {
        clientRegistrationDatabaseHandler.save(page, false, false);
    }

    /**
     * A null list counts as not containing the URI. The comparison is exact and case-sensitive
     * against each element page's pyValue.
     */
    private boolean containsRedirectUri(ClipboardProperty redirectUriList, String redirectURI) {
        if (redirectUriList == null) {
            return false;
        }

        for (Object aRedirectUriList : redirectUriList) {
            ClipboardProperty redirectElem = (ClipboardProperty) aRedirectUriList;
            String stringValue = redirectElem.getPageValue().getString("pyValue");
            if (redirectURI.equals(stringValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the pzGenerateClientCredentials activity of the registration class on the given page
     * with an empty parameter page. Whatever that activity writes lands on the page, which
     * retrieveClientRegistration then returns.
     */
    private void regenerateEndpoints(ClipboardPage page) {
        ParameterPage newParamsPage = new ParameterPage();
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-Activity");
        keys.putString("pyClassName", CLIENT_REGISTRATION_CLASS);
        keys.putString("pyActivityName", "pzGenerateClientCredentials");
        this.tools.doActivity(keys, page, newParamsPage);
    }
}
