package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * An instance of a class implementing this interface lets the user
 * API and other code query the current authorization status of this user.
 */
public interface PRAuthentication {

  /**
   * Interface fields are implicitly public static final. This one is not passed to
   * ModuleVersion.register, unlike the version strings in classes.
   */
  static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Software Inc.";

  static final String VERSION =
    "$Id: PRAuthentication.java,v 1.10 2006/04/28 19:39:05 devone Exp $";

  /* ************************************************************************ */
  /*                                                                          */
  /*  PERFORM AUTHENTICATION                                                  */
  /*  ======================                                                  */
  /*                                                                          */
  /* ************************************************************************ */

  /**
  * Perform the authentication.  This is the interface/class specific code
  * that carries out the uthentication required.  This performs the following
  * steps:
  * <ul>
  * <li> Calls the appropriate method in this class to set the user on the
  * 		thread context
  * <li> Sets the user's access group and authentication status on the
  *    temporary clipboard page pyTempUser using the calls provided in
  *    this class
  * <li> If the user is not authenticated a return code is sent to the
  *    calling method indicating the cause of the failure.
  * </ul>
  *
  * @return  a boolean indicating whether the authentication succeeded.
  */

  public boolean performAuthentication(String accessGroupSection,
                                       String pwd);

  /**
   * Set a flag indicating whether this user is authenticated (i.e. has
   * logged into the system)
   *
   * @param authenticated  indicates whether or not the current user is
   *                       authenticated
   *
   * @throws PRSecurityException A security exception has occurred.
   *
   * @pega_protected
   */
  public boolean setUserAuthenticated( PublicAPI pub,
                                 boolean authenticated )
                                 throws PRSecurityException;

  /* ************************************************************************ */
  /*                                                                          */
  /*  QUERY THIS USER'S AUTHENTICATION STATUS                                 */
  /*  =======================================                                 */
  /*                                                                          */
  /* ************************************************************************ */

  /**
   * Return a flag indicating whether or not this user is logged in to
   * the system. Note that this does NOT indicate whether this user has
   * ALREADY BEEN VERIFIED by the user methodology. No verification
   * will occur as a result of this call. This user account may have been
   * logged in through an authentication services or external login. In
   * these cases the user may be authenticated even though not yet verified
   * so some kinds of checks on this flag are not recommended.
   */
  boolean isAuthenticated();

  /**
   * Sets the access group name for this user.
   *
   * @param name          the name of the access group associated with this user
   *
   * @exception PRSecurityException A security exception has occurred.
   */
  boolean setAccessGroup( PublicAPI pub, String name )
  throws PRSecurityException;

 /**
  * Set the user's name and load the user's profile for later retrieval
  * by records and listeners.
  * <p>
  * <b>Warning:</b> Logging on a user this way avoids the normal authentication
  * process. It is recommended that you <em>not</em> use this method unless
  * you are aware of how to properly handle the security implications.
  */
  boolean setUserSecurityProfile( PublicAPI pub, String userName )
  throws PRSecurityException;

  /**
  * Download and set the user's security profile based on the qualified
  * user name and the specified url
  * <p>
  * <b>Warning:</b> Logging on a user this way avoids the normal authentication
  * process. It is recommended that you <em>not</em> use this method unless
  * you are aware of how to properly handle the security implications.
  */
  boolean setUserSecurityProfile( PublicAPI pub, String userName,
                                  String srcURL )
  throws PRSecurityException;

 /**
  * Set the user's name and load the security profile from the supplied
  * parameter page.
  * <p>
  * <b>Warning:</b> Logging on a user this way avoids the normal authentication
  * process. It is recommended that you <em>not</em> use this method unless
  * you are aware of how to properly handle the security implications.
  */
  boolean setUserSecurityProfile( PublicAPI pub, String userName,
                                  ParameterPage srcPageL )
  throws PRSecurityException;

 /**
  * Set the user's name and load the security profile from the supplied
  * clipboard page.
  * <p>
  * <b>Warning:</b> Logging on a user this way avoids the normal authentication
  * process. It is recommended that you <em>not</em> use this method unless
  * you are aware of how to properly handle the security implications.
  */
  boolean setUserSecurityProfile( PublicAPI pub, String userName,
                                  ClipboardPage srcPageL )
  throws PRSecurityException;

 /* Set the number of failed login attempts */
 boolean setFailCount( PublicAPI pub, int count  ) throws PRSecurityException;

 /* Present the caller with a means of performing authentication */
 void presentAuthentication();

 /* Perform any work necessary to unauthenticate the class */
 void unauthenticate();

 /**
  * Get the security related data which is stored externally to the BelvaRex system
  * e.g. LDAP server.
  *
  * @return  A string containing the data that is externaly visible to the BelvaRex system.
  */
 String getExternalSignature();

  /**
   * Returns the encrypted form of the given string.
   */
  String getEncryptedString( String str );

} // PRAuthentication
