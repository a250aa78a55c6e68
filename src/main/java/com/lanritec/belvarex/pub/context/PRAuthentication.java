package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This interface defines the public methods available on the Authentication object for a PRThread.
 *
 */
public interface PRAuthentication
{
  /**
   * Module version identifier.
   */
  public static final String VERSION =
      ModuleVersion.register(
          "$Id: PRAuthentication.java 0 2019-10-10 14:59:53Z - $");
  /**
   * The tokens below are literal placeholder markers compared as strings. Keep their exact text.
   */
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Co.";


  /**
   * Marker for the default challenge.
   */
  public final static String DEFAULT_CHALLENGE = "<<DEFAULT_CHALLENGE>>";
  public final static String GENERATED_CHALLENGE_STREAM = "<<GENERATED_CHALLENGE_STREAM>>";

  /**
   * Marker for the default failure stream.
   */
  public final static String DEFAULT_FAIL_STREAM = "<<DEFAULT_FAIL_STREAM>>";

  /**
   * Marker for a redirect URL, either default or generated.
   */
  public final static String DEFAULT_REDIRECT_URL = "<<DEFAULT_REDIRECT_URL>>";
  public final static String GENERATED_REDIRECT_URL = "<<GENERATED_REDIRECT_URL>>";


  /**
   * Returns the encrypted form of the given string.
   *
   * @return the encrypted string
   */
  abstract public String getEncryptedString(String aValue);

  /**
   * Verifies that the user name and password pair passed in has access to this
   * system and confirms that the username is the same as the one on the system
   * already (if any).
   *
   * @param aUserName The username
   * @param aPassword The password
   * @return boolean true if username and password can have access and username is the same one already on the system.
   */
  abstract public boolean performAuthentication(String aUserName, String aPassword);

  /**
   * Sets the value of the authentication flag in a PRThread.
   * <em>Use with extreme caution</em>
   *
   * @param aAuthenticated true to set the authenticated flag
   * @throws PRSecurityException Illegal use
   * @return boolean true for success, false otherwise.
   */
  abstract public boolean setUserAuthenticated(PublicAPI aPublicAPI, boolean aAuthenticated) throws PRSecurityException;

  /**
   * Sets the security profile (i.e., user, role, privilege list) for this
   * thread.
   * <em>Use with extreme caution</em>
   *
   *
   * @throws PRSecurityException
   * @return boolean true for success, false otherwise.
   */
  abstract public boolean setUserSecurityProfile(PublicAPI aPublicAPI, String aUserID) throws PRSecurityException;

  /**
   * Overloads add parameters, an access group, or a security parameter page.
   */
  abstract public boolean setUserSecurityProfile(PublicAPI aPublicAPI, String aUserID, ParameterPage aParameterPage) throws PRSecurityException;

  abstract public boolean setUserSecurityProfile(PublicAPI aPublicAPI, String aUserID, String aAccessGroup) throws PRSecurityException;
  /**
   * Sets the security profile (i.e., user, role, privilege list) for this
   * thread, plus all other security attributes for a thread.
   * <em>Use with extreme caution</em>
   *
   * @param aSecurityParams
   * @throws PRSecurityException
   * @return boolean true for success, false otherwise.
   */
  abstract public boolean setUserSecurityProfile(PublicAPI aPublicAPI, String aUserID, ClipboardPage aSecurityParams) throws PRSecurityException;

  /**
   * Sets the failure count for the user.
   *
   * @param aPublicAPI
   * @param aFailCount
   * @return boolean true for success, false otherwise.
   * @throws PRSecurityException
   */
  abstract public boolean setFailCount(PublicAPI aPublicAPI, int aFailCount)
    throws PRSecurityException;

  /**
   * Sets the access group to be used for this thread.
   * <em>Use with extreme caution</em>
   * @param aAccessGroup
   *
   * @throws PRSecurityException Illegal use
   * @return boolean true for success, false otherwise.
   */
  abstract public boolean setAccessGroup(PublicAPI aPublicAPI, String aAccessGroup)throws PRSecurityException;


  /**
   * Returns true if the logged in user is authenticated.
   *
   * @return true if authenticated
   */
  abstract public boolean isAuthenticated();

  /**
   * Gets the signature of this session if one exists.
   *
   * @return A valid signature or empty string.
   */
  abstract public String getExternalSignature();


  /**
   * Presents the authentication challenge.
   */
  abstract public void presentAuthentication();

  /**
   * Invalidates the current authentication.
   *
   */
  abstract public void unauthenticate();

  /**
   * Forces a timeout of the current PRThread.
   *
   */
  abstract public void forceTimeout();

  /**
   * Forces the configured authentication scheme to be reloaded.
   */
  abstract public void forceSchemeReload();

  /**
   * Returns the reauthentication URL for the client browser.
   *
   * @return authentication URL
   */
  abstract public String getReAuthURL(PegaAPI aPegaAPI, String aReturnValue, String value);
  
   /**
   * Forces the authentication of the current anonymous user on the current http session
   * @param aFallbackScheme A fallback scheme to use (instead of anonymous) if authentication fails
   * @param aUseAnonymousForPreload Use anonymous during any preload configured
   * @param aRequestor the requestor being used for the current thread
   * @param aSessionID the session ID to use for the session metadata
  */
  abstract public void forceAuthenticationForAnonymousUser(String aFallbackScheme, boolean aUseAnonymousForPreload, PRRequestor aRequestor, String aSessionID);
 
}
