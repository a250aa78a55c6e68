/*
 * Declares the hooks the engine's sign-on path calls. authenticate handles one HTTP request
 * through a service page and may throw any exception. validateAuthService and
 * createOrUpdateKeystore work on a service page's configuration. validateAccessGroup takes no
 * argument, so it can only answer about an operator that an earlier authenticate call signed on.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

/**
 * Single sign-on through an authentication service (SAML, OpenID Connect and the like) for the
 * engine's own authentication scheme: it carries out the sign-on of an HTTP request and says
 * whether the operator it signed on may use the access group it was given.
 */
public interface SSOHandler
{
  public static final String VERSION = ModuleVersion.register("$Id: SSOHandler.java $");

  /**
   * Signs on the requestor of the HTTP request through the authentication service of the page.
   */
  public void authenticate(ClipboardPage aAuthServicePage, IAuthentication aAuth, IAuthenticateHTTP aHttpHandle) throws Exception;

  /**
   * Checks the configuration of an authentication service page (its identity provider and keys);
   * the page's messages tell what is wrong.
   * @param aServicePageName the name the service page goes by
   */
  public boolean validateAuthService(ClipboardPage aAuthServicePage, String aServicePageName);

  /** Makes or brings up to date the keystore that the authentication service signs and decrypts with. */
  public void createOrUpdateKeystore(ClipboardPage aAuthServicePage);

  /** Whether the signed-on operator may use the access group the sign-on gave. */
  public boolean validateAccessGroup();
}
