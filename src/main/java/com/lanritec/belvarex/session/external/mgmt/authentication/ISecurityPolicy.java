package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * This interface acts as the abstract definition for the security policy which is intended to be configured with each authentication service and to
 * execute authentication security policies such as CAPTCHA, Lockout etc. inorder to determine authentication.
 *
 */
public interface ISecurityPolicy {
	/**
	 * Shared logger for all policy implementations.
	 */
	public static final LogHelper oLogSecurityPolicy = new LogHelper("SecurityPolicyLogger");
	public static final String VERSION = ModuleVersion.register("$Id: ISecurityPolicy.java 206968 2016-08-04 21:18:49Z MeghaGupta $");
	/**
	 * Each type belongs to one phase: PRE_AUTH, AUTH or POST_AUTH. The phase decides when in the
	 * login flow the policy runs.
	 */
	public static enum SecurityPolicyType {	 
		
	/**
	 * CAPTCHA and Lockout run before credentials are checked.
	 */
	CAPTCHA("CAPTCHA", "PRE_AUTH"),
	Password("Password", "AUTH"),
	Lockout("Lockout", "PRE_AUTH"),
	MFA("MFA", "POST_AUTH"),
	OPERATOR_DISABLEMENT("OPERATOR_DISABLEMENT", "POST_AUTH"),
	PRE_AUTH_ACTIVITY("PRE_AUTH_ACTIVITY", "PRE_AUTH"),
	POST_AUTH_ACTIVITY("POST_AUTH_ACTIVITY", "POST_AUTH"),
	PostAuthConsent("PostAuthConsent", "POST_AUTH");
	
	/**
	 * The name and auth type are fixed when the constant is created and have no setters.
	 */
	private String securityPolicyName;
	private String authType;

	private SecurityPolicyType(String securityPolicyName, String authType) {
		this.securityPolicyName = securityPolicyName;
		this.authType = authType;
	}
	public String getSecurityPolicyName() {
		return securityPolicyName;
	}
	public String getAuthType() {
		return authType;
	}

}
	
	
/**
 * The phases of the login flow in which policies run, as SecurityPolicyType names them.
 */
public static enum AuthType {
	PRE_AUTH, AUTH, POST_AUTH;
}

/**
 * Result of execute. START and IN_PROGRESS mean the policy has not yet reached a final verdict.
 */
public static enum PolicyState {
	START,IN_PROGRESS, FAIL, SUCCESS;
}
/**
 * Method to help iterate through the chain of security policies. Note: Do not use getNextPolicy:Next(-),if you know the security policy name. Instead use
 * the utility method getPolicy(-) of AuthenticationService to get the based on the policy name from an authService;
 * Example usage: for (ISecurityPolicy policy = authService.getSecurityPolicy();policy.isNextPolicyAvailable();policy=policy.getNextPolicy();)
 * 
 * @return ISecurityPolicy
 */
public ISecurityPolicy getNextPolicy(); 
/**
 * Sets the next policy in the chain
 * 
 * @param nextPolicy
 *            ISecurityPolicy object associated with the security configuration of the authentication service
 */
public void setNextPolicy(ISecurityPolicy nextPolicy);
/**
* Indicates whether a next policy is chained after this one.
* 
* @return boolean
*/
public boolean isNextPolicyAvailable();

/**
 * Explicitly return the security policy name in the format : py<implementation class name><type> Eg: pyPasswordPreAuth, pyLockOutPreAuth
 */
public String getSecurityPolicyName();
/**
 * The active the policy event - {AUTH, PRE_AUTH, POST_AUTH, PRE_AUTH_ACTIVITY, POSt_AUTH_ACTIVITY or NONE} The default return type is AUTH
 */
public String getAuthType();
/*
 * Validate method is to check the state(illegal configuration) of the current activity/request and also to validate the internal state of the policy
 * logic. Those conditions which are considered illegal are missing data-mapper, empty object list.
 */
public Boolean validate();

/**
 * Implement the logic of the security policy for each iterator item
 */
public PolicyState execute(IAuthentication authentication, ClipboardPage oppage, IAuthenticationInterface authInterface);
}
