/*
 * Stands in for the assertion consumer step of the older SAML sign-on flow. The constructor keeps
 * neither argument. processSAMLResponse reads nothing from the page but its name, which goes into
 * the UnsupportedOperationException it always throws.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.integration.engine.internal.util.PRSAMLv2Utils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Assertion consumer service of the older SAML sign-on flow: it reads the authentication response
 * page (pxAuthnResponse) into the authentication page (pxAuthn): authenticated flag, first and
 * last name, group membership, issuer format, identity provider name identifier, custom attribute
 * and authentication service ID. The layout of the pxAuthnResponse page it reads is held by no
 * part of this version, so processing fails naming it; the SAML 2.0 flow goes through
 * PRSAMLv2Utils.processAuthenticationResponse.
 */
public class SAMLv2ACSHandler
{
  public SAMLv2ACSHandler(PRSAMLv2Utils aUtils, PublicAPI aTools)
  {
    // nothing of the utilities or the requestor is read before the response page fails
  }

  public void processSAMLResponse(ClipboardPage aAuthnResponsePage)
  {
    // getName() is called on the page first, so a null page ends in a NullPointerException
    // instead. Either way the caller gets an exception and never a return.
    throw new UnsupportedOperationException("Processing authentication response page " + aAuthnResponsePage.getName()
        + ": the layout of the pxAuthnResponse page is held by no part of this version");
  }
}
