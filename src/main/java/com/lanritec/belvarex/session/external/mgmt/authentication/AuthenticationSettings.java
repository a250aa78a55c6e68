/*
 * Reads the authentication/UsePreAuthenticationCookie setting once, at interface initialization,
 * with true as the given default.
 */
package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;

public interface AuthenticationSettings {
	boolean gUsePreAuthenticationCookie = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/UsePreAuthenticationCookie",true);
}
