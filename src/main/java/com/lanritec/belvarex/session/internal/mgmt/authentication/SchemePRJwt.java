/*
 * Authenticates a request from a JSON Web Token found in the interface credentials, together with
 * the name of the token profile used to validate it. isAuthenticatable checks that both are
 * present. authenticateOperator checks again, has the context's JWT utilities validate the token
 * and return its claims, stores token and claims on the requestor, and opens the operator named by
 * the operator claim. Every failure is raised as an exception rather than noted, and
 * onAuthenticationFailure also throws. The operator is marked not to be persisted, timeouts and
 * lockout are unsupported, and the concurrent-session limit applies.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.Map;

public class SchemePRJwt extends AuthenticationScheme{
	
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SchemePRJwt.class);
	/**
	 * Credential map keys read by isAuthenticatable and authenticateOperator.
	 */
	public static final String JWT_TOKEN = "jwtToken";
	public static final String JWT_TOKEN_PROFILE = "jwtTokenProfile";
	public static final String JWT_AUTHENTICATION = "JWTAuthentication";


    private static final SchemePRJwt __instance = new SchemePRJwt();
    public static IAuthenticationScheme getInstance()
    {
            return __instance;
    }

	@Override
	public String getUniqueSchemeName() {
		return JWT_AUTHENTICATION;
	}

	@Override
	public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aAuthenticationInterface,
			boolean aTimedOut) {
		Map mapCredentials = aAuthenticationInterface.getInterfaceCredentials();
		if(mapCredentials != null) {
			String jwtToken = (String) mapCredentials.get(JWT_TOKEN);
			String jwtTokenProfile = (String) mapCredentials.get(JWT_TOKEN_PROFILE);
			// The profile is checked first, and a token equal to "none" in any letter case counts
			// as absent. For example, a token of "NONE" with a profile still gives false.
			if(StringUtils.isBlank(jwtTokenProfile)){
				oLog.debug("Authentication not possible. JWTTokenProfile not available");
				return false;
			}
			else if(StringUtils.isBlank(jwtToken) || "none".equalsIgnoreCase(jwtToken)){
				oLog.debug("Authentication not possible. JWTToken not available.");
				return false;
			}
			else {
				return true;
			}
		}
		oLog.debug("Authentication not possible. JWT token and profile not available");
		return false;
	}

	@Override
	public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) {
		//no-op
	}

	@Override
	public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface,
			boolean aTimedOut, IExecutable context) {
		// Runs the same checks again, so a caller that skipped isAuthenticatable gets an
		// AuthenticationRequiredException rather than a lookup with a missing token.
		if(isAuthenticatable(aAuth, aInterface, aTimedOut))
		{
			String jwtToken = (String) aInterface.getInterfaceCredentials().get(JWT_TOKEN);
			String jwtTokenProfile = (String) aInterface.getInterfaceCredentials().get(JWT_TOKEN_PROFILE);
			
			// Claims are obtained before the requestor is given the token, and any validation
			// error is wrapped as AuthenticationRequiredException.
			Map<String, Object> claimsMap = getClaimsMap(context, jwtToken, jwtTokenProfile);		
			((IPRRequestor) context.getThread().getRequestor()).setJSONWebToken(jwtToken, claimsMap);
			
			// Missing claims or a missing operator claim throw PRSecurityException here, before
			// any database read.
			String userName = getAttemptedUserName(claimsMap, jwtTokenProfile);
			
			StringMap dbOpenMap = new HashStringMap();
			dbOpenMap.putString ("pyUserIdentifier", userName);
			dbOpenMap.putString ("pxObjClass", "Data-Admin-Operator-ID");
	
			ClipboardPage operPage = null;
			try {
				// A read error becomes AuthenticationRequiredException while a missing record
				// becomes PRSecurityException, so callers can tell the two apart.
				operPage = context.getDatabase().open(dbOpenMap, false);
			}
			catch (DatabaseException e) {
				oLog.error("Problem reading Data-Admin-Operator-ID instance", e);
				throw new  AuthenticationRequiredException("Problem reading Data-Admin-Operator-ID instance during authentication", e);
			}
			if (operPage == null) {
				throw new PRSecurityException("Unable to authenticate as " + userName +	"; the operator definition was not found.");
			}
			// Flags the returned operator page so it is not persisted.
			operPage.putString ("pzPersistOperator", "false");
			
			// This happens only after the operator record is found.
			enableReadOnlyDataPageCaching(context, claimsMap, userName, jwtTokenProfile);
			
			return operPage;
		}
		else
		{
			throw new  AuthenticationRequiredException("Authentication not possible. JWT token and/or profile not available to authenticate");
		}
		
	}

	/**
	 * Only for one fixed profile name, caching is enabled under a key made of user name, a slash
	 * and the psync_id claim. For example, operator jdoe with psync_id 42 gives jdoe/42.
	 */
	private void enableReadOnlyDataPageCaching(IExecutable context, Map<String, Object> claimsMap, String userName, String jwtTokenProfile) {
		String requestorId = (String) claimsMap.get("psync_id");
		if("PegaAAT".equals(jwtTokenProfile)){
			String uniqueSessionId = userName + "/" + requestorId;
			((IPRRequestor) context.getRequestor()).enableReadOnlyDataPagesCaching(uniqueSessionId);
		}
	}


	private String getAttemptedUserName(Map<String, Object> claimsMap, String jwtTokenProfile) {
		if(claimsMap == null){
			throw new PRSecurityException("No Claims Available in JWTToken processed via token profile : " + jwtTokenProfile);		
		}
		String userName = (String) claimsMap.get("operator");
		if(userName == null){
	    	throw new PRSecurityException("Operator ID not avialable in claims present in JWTToken processed via token profile : " + jwtTokenProfile);		
	    }
		return userName;
	}
	
	

	private Map<String, Object> getClaimsMap(IExecutable context, String jwtToken, String jwtTokenProfile) {
		try{
			JWTUtils jwtUtils = context.getJWTUtils();
			return jwtUtils.processJSONWebTokenAndGetPayload(jwtToken, jwtTokenProfile);
		}
		catch(Exception e){
			throw new  AuthenticationRequiredException(e);
		}
	}

	@Override
	public void onPresentAuthentication(IAuthentication aAuth) {
		// no-op
		
	}
	
	@Override 
	   public void onPreContextInitCheck(IAuthentication aAuth,  Map aRequestorDataMap) {
		// n/a
	}
    @Override
    public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) {
		// Throws with no arguments, so every failed attempt surfaces to the caller as an
		// exception.
		throw new  AuthenticationRequiredException();
	}

	@Override
	public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface,
			boolean aTimedOut) {
		//no-op
		
	}

	@Override
	public boolean supportsPegaTimeout() {
		return false;
	}

	@Override
	public int getFailedLoginBias(boolean aTimedOut) {
		return 0;
	}

	@Override
	public boolean isPriviledgedAuthActivity(String aName) {
		return false;
	}

	@Override
	public int getMaxLoginAttemptsCount(boolean aTimedOut) {
		return 0;
	}

	@Override
	public boolean supportsPwdLockOut() {
		return false;
	}

	/**
	 * Unlike the external-assignment scheme, sessions created here are subject to the
	 * concurrent-session limit.
	 */
	@Override
	public boolean shouldHonorMaxConcurrentSessions() {
		return true;
	}
}
