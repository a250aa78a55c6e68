/*
 * Base class that stores the PublicAPI and ParameterPage each single sign-on handler is built
 * with, for subclasses to read and write. Its static getInstance factory takes an authentication
 * service name or type and always throws UnsupportedOperationException with that name in the
 * message, so callers must be ready for the exception.
 */
package com.lanritec.belvarex.integration.engine.internal.auth;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.SSOHandler;

/**
 * Base of the single sign-on handlers of the engine's authentication scheme (SchemePRAuth): a
 * handler signs on through its authentication service and leaves its results on the parameter
 * page it was made with (pyOperPage, pyFailMessage, pyChallenge, pyRedirectTo, ...), which the
 * scheme reads back. getInstance picks the handler for an authentication service name or type;
 * the handlers of the service types (SAML 2.0, OpenID Connect, ...) are not shipped in any part,
 * so it fails naming the one asked for.
 */
public abstract class AbstractSSOHandler implements SSOHandler
{
	/**
	 * Shared with subclasses. Both fields are final, so a handler stays bound to one parameter
	 * page for its whole life.
	 */
	protected final PublicAPI mTools;

	protected final ParameterPage mParamPage;

	protected AbstractSSOHandler(PublicAPI aTools, ParameterPage aParamPage)
	{
		mTools = aTools;
		mParamPage = aParamPage;
	}

	public static SSOHandler getInstance(PublicAPI aTools, String aAuthServiceNameOrType, ParameterPage aParamPage)
	{
		throw new UnsupportedOperationException("Single sign-on handler for authentication service " + aAuthServiceNameOrType
			+ ": no part of this version holds it");
	}
}
