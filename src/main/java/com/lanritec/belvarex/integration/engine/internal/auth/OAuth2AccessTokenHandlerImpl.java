/*
 * Keeps the PublicAPI, the request's ParameterPage and an OAuth2AccessTokenValidationService given
 * at construction. It offers two operations: validate and then fetch the operator, or validate and
 * return the validation result. Both operations throw the UnsupportedOperationException built by
 * missing(), so neither the page nor the validator is read, and callers always receive that
 * exception.
 */
package com.lanritec.belvarex.integration.engine.internal.auth;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidation;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenHandler;

/**
 * Validates the OAuth 2 access token of a request for the custom authentication scheme
 * (SchemePRCustom) with the given validation service. The engine's OAuth 2 authorization server
 * (its token validation service and the operator lookup of a token) is not shipped in any part, so
 * both members fail naming it.
 */
public class OAuth2AccessTokenHandlerImpl implements OAuth2AccessTokenHandler
{
	private final PublicAPI mTools;

	private final ParameterPage mParameterPage;

	private final OAuth2AccessTokenValidationService mValidator;

	public OAuth2AccessTokenHandlerImpl(PublicAPI aTools, ParameterPage aParameterPage, OAuth2AccessTokenValidationService aValidator)
	{
		mTools = aTools;
		mParameterPage = aParameterPage;
		mValidator = aValidator;
	}

	/**
	 * One factory for the shared message. Callers write "throw missing()" so each method visibly
	 * ends there.
	 */
	private static UnsupportedOperationException missing()
	{
		return new UnsupportedOperationException("OAuth 2 access token validation: no part of this version holds it");
	}

	public void validateAccessTokenAndFetchOperator()
	{
		throw missing();
	}

	public OAuth2AccessTokenValidation validateAccessTokenAndReturnValidator()
	{
		throw missing();
	}
}
