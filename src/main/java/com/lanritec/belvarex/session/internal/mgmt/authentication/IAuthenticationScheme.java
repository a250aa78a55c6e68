package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;

import java.util.Map;

/**
 * OperatorTypes for handling the authentication for different types of operators.
 *
 */
public interface IAuthenticationScheme {

  /**
   * Registers the source revision of this module with ModuleVersion when the interface is
   * initialised.
   */
  static final String VERSION = ModuleVersion.register(
      "$Id: IAuthenticationScheme.java 190293 2016-05-02 09:45:25Z jdoe $");

  /**
   * Fallback lockout threshold used by schemes that read a configurable limit; an implementation
   * may keep it when no usable override is found.
   */
  static final int defaultLoginAttemptsCount = 3;

  /**
   * Get a unique name for this OperatorType that can be used to match an OperatorType with a
   * request. For example, the name of the Principal instance for an operator might include the
   * unique name of its OperatorType and this result might be used to match it up to the its
   * corresponding OperatorType instance.
   *
   * @return the OperatorType's unique name
   */

  public String getUniqueSchemeName();

  /**
   * Indicates whether or not the scheme is able to do an authentication based on the
   * the information available with respect to the given interface with or without
   * the LoginForm only.
   *
   * @return true if authentication is possible based on the information available
   */
  public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface,
                                   boolean aTimedOut);

  /**
   * Set the attempted operator name on the Authentication object, for display on the Login form
   * if necessary. Different schemes may store the operator name in different places.
   *
   * @param aAuth - receives the attempted operator name
   */
  public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface,
                                   boolean aTimedOut);

  /**
   * Attempt to Authenticate the operator.
   *
   * @param aAuth - The Authentication object
   * @param aInterface - Interface by which the user is trying to access
   * @param aTimedOut - true if pyTimeoutRedirect is passed
   * @return ClipboardPage The OperatorId page
   * @throws AuthenticationRequiredException if operator could not be authenticated
   */
  public ClipboardPage authenticateOperator(IAuthentication aAuth,
                                            IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context);

  /**
   * Indicates that we are going to present the authentication UX itself.
   * This is a chance for customizations to the UX to be made.
   *
   * @param aAuth - The Authentication object
   */

  public void onPresentAuthentication(IAuthentication aAuth);

  /**
   * Indicates that request context initialization is about to proceed.
   * This is a chance for customizations to the request context initialization
   */
  public void onPreContextInitCheck(IAuthentication aAuth, Map requestorDataMap);

  /**
   * Called when authentication model fails over to the next mode. Provided in case some
   * supporting UI needs to be displayed before the new UI comes up
   *
   * @param aInterface
   * @param aTimedOut
   */
  public void onAuthenticationFailure(IAuthentication aAuth,
                                      IAuthenticationInterface aInterface, boolean aTimedOut);

  /**
   * Indicates that authentication was successful.
   * This is a chance for customizations to handle the success scenario.
   *
   * @param aAuth - The Authentication object
   * @param aInterface - Interface by which the user is trying to access
   * @param aTimedOut - true if pyTimeoutRedirect is passed
   */
  public void onAuthenticationSuccess(IAuthentication aAuth,
                                      IAuthenticationInterface aInterface, boolean aTimedOut);


  /** Does this scheme support the Pega timeout / Timeout page. */
  public boolean supportsPegaTimeout();

  /**
   * Gets the overall adjustment to the number of failed logins allowable (negative means less
   * logins allowed, positive means more).
   */
  public int getFailedLoginBias(boolean aTimedOut);


  /**
   * Asks whether this scheme permits a specific activity to executed during the preauthentication
   * phase.
   *
   * @param aName
   * @return true/false
   */
  public boolean isPriviledgedAuthActivity(String aName);

  /**
   * Returns the max number of allowed login attempts after which we lock out the user.
   */
  public int getMaxLoginAttemptsCount(boolean aTimedOut);

  /** Does this scheme permit account lockouts after repeated failed logins */
  public boolean supportsPwdLockOut();

  /**
   * Whether the max-concurrent-sessions limit applies to operators signed in through this scheme.
   */
  public boolean shouldHonorMaxConcurrentSessions();

  /**
   * Returns the clipboard page describing the authentication service that backs this scheme.
   */
  public ClipboardPage getAuthServicePage();

  /**
   * Hook run before credentials are checked; the returned policy state tells the caller whether
   * authentication may go ahead.
   */
  public ISecurityPolicy.PolicyState performPreAuthentication(IPRThread thread, Authentication aAuth,
                                                              IAuthenticationInterface aInterface);

  /**
   * Hook run after credentials are checked; the returned policy state tells the caller how to
   * proceed with the authenticated session.
   */
  public ISecurityPolicy.PolicyState performPostAuthentication(IPRThread thread, Authentication aAuth,
                                                               IAuthenticationInterface aInterface);

  /**
   * Map the properties of the Login form to the pxAuthenticationService/ <<belvarex-internal>>AuthenticationScheme
   */
  public void mapAuthServiceProperties(IPRThread thread);
}
