package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Contract for authenticating a requestor's operator and for adjusting that operator's security
 * settings, access group, fail count and authenticated state.
 */
public interface PRAuthentication {

  /**
   * Version information for this interface.
   */
  static final String VERSION = ModuleVersion.register( "$Id: PRAuthentication.java 69724 2013-09-24 19:19:02Z DevUserA $" );

  //
  // Special marker string values used by authentication
  static final String DEFAULT_CHALLENGE = "<<DEFAULT_CHALLENGE>>";
  static final String GENERATED_CHALLENGE_STREAM = "<<GENERATED_CHALLENGE_STREAM>>";
  static final String DEFAULT_FAIL_STREAM = "<<DEFAULT_FAIL_STREAM>>";
  static final String DEFAULT_REDIRECT_URL = "<<DEFAULT_REDIRECT_URL>>";
  static final String GENERATED_REDIRECT_URL = "<<GENERATED_REDIRECT_URL>>";

  /**
   * Return state of authentication.
   * 
   * @return {@code boolean} value for user is authenticated or not
   */
  public boolean isAuthenticated();

	/**
	 * This method is used to perform the authentication for the user with the
	 * given userId and password.
	 * 
	 * @param aUserId   - Operator ID of the user, required
	 * @param aPassword - Password of the user, required
	 * @return {@code boolean} value for success of authentication
	 */
  public boolean performAuthentication(String aUserId, String aPassword);

  /**
   * Change setting values for an operator
   *
   * @param ps
   * @param userId
   * @param params
   * @return
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile( PublicAPI ps, String userId, ParameterPage params) throws PRSecurityException;
  
  /**
   * Change setting values for an operator
   *
   * @param ps {@code PublicAPI} 
   * @param userId {@code String} operator ID - the identity of the operator to process
   * @param params {@code ClipboardPage} params to apply
   * @return boolean whether it was successful or not
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile( PublicAPI ps, String userId, ClipboardPage params) throws PRSecurityException;

  /**
   * Configure the Operator as requested.
   *
   * @param ps PublicAPI as for rule execution
   * @param userId string name of target Operator to configure
   * @param profile string profile name to apply to the operator
   * @return true means successfully configured, false means some kind of error occured
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile( PublicAPI ps, String userId, String profile) throws PRSecurityException;

  /**
   * Change setting values for an operator
   *
   * @param ps PublicAPI as for rule execution
   * @param userId string name of target Operator
   * @return true means successfully configured, false means some kind of error occured
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile( PublicAPI ps, String userId) throws PRSecurityException;

  /**
   * Set the Access Group for the Ruleset list.
   *
   * @param ps PublicAPI as for rule execution
   * @param accessGroup string name of AccessGroup you wish to set.
   * @return true means successfully configured, false means some kind of error occured
   * @throws PRSecurityException
   */
  public boolean setAccessGroup(PublicAPI ps, String accessGroup) throws PRSecurityException;


  /**
   * Set the fail count explicitly
   *
   * @param ps PublicAPI as for rule execution
   * @param count numeric value for fail count
   * @throws PRSecurityException
   * @return true means successfully configured, false means some kind of error occured
   */
  public boolean setFailCount( PublicAPI ps, int count) throws PRSecurityException;

  /**
   * Authenticate the user or clear current authentication.<br>
   *
   * @param ps PublicAPI as for rule execution
   * @param success
   *  -- {@code true} means mark as successfully authenticated<br>
   *  -- {@code false} means mark as not authenticated
   * @return true means successfully configured, false means some kind of error occured
   * @throws PRSecurityException
   */
  public boolean setUserAuthenticated(PublicAPI ps, boolean success) throws PRSecurityException;
  
  /**
   * This function returns the signature as provided by an external
   * security system.
   */
  public String getExternalSignature();
  
	/**
	 * Encrypts a string.
	 * @param str {@code String}
	 * @return encrypted string.
	 */
  public String getEncryptedString(String str);
  
  
	/**
	 * Unauthenticate the current operator.
	 */
  public void unauthenticate();

  /**
   * Simulate a timeout.
   */
  public void forceTimeout();
  
  /**
   * Force the authentication scheme to be reloaded.
   */
  public void forceSchemeReload();

  /**
   * Gets the re-authentication url.
   * @param adminInterceptLevel
   *          {@code PegaAPI} instance.
   * @param portalName
   *          name of portal.
   * @param pegaLabel
   *          label name.
   * @return string containing url to the re-authentication page.
   */
  public String getReAuthURL (PegaAPI adminInterceptLevel, String portalName, String pegaLabel);

  /**
   * Start an interactive challenge - force an Authentication
   */
  public void presentAuthentication();
   /**
   * Force authentication of an anonymous user with the given access group.
   *
   * @param anonymousAGName name of the access group
   * @param aIsChildRequestor - is a child requestor 
   * @param mRequestor - the requestor
   *         
   */
    public default void forceAuthenticationForAnonymousUserwithAccessGroup(String anonymousAGName, boolean aIsChildRequestor, PRRequestor mRequestor) {}  
  
    /**
     * Unlike the method above, implementors must supply this one, since it has no default body.
     */
    public void forceAuthenticationForAnonymousUser(String aRequestlabel, boolean aRequestor, PRRequestor sessionKey, String accessGroup);
  
}
