/*
 * Lists the field names of the JSON bodies exchanged with the OAuth 2.0 client registration
 * service. Each constant keeps its wire name in name, which ConfidentialOAuth2ClientRegistration
 * uses to set the client type and read the client id and secret.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

/**
 * Field names of the JSON exchanged with the OAuth 2.0 client registration service (the names of
 * dynamic client registration, RFC 7591, where it has one).
 */
public enum JSONParameter {
    CLIENT_NAME("client_name"),
    CLIENT_DESCRIPTION("client_description"),
    CLIENT_TYPE("client_type"),
    CLIENT_ID("client_id"),
    CLIENT_SECRET("client_secret"),
    IS_FOR_MOBILE("is_for_mobile"),
    GRANT_TYPES("grant_types"),
    AUTHORIZATION_CODE("authorization_code"),
    REDIRECT_URIS("redirect_uris"),
    REFRESH_TOKEN("refresh_token"),
    PKCE("pkce"),
    TOKEN_PROFILE("token_profile"),
    REFRESH_TOKEN_LIFETIME("refresh_token_lifetime");

    public final String name;

    JSONParameter(String name) {
        this.name = name;
    }
}
