/*
 * Singleton subclass of OpenSAML's HTTPRedirectDeflateEncoder. Its buildRedirectURL overload runs
 * the encoder's steps directly, without calling encode on an outbound transport. It fills a
 * message context, strips the signature, deflates and encodes the message, and then has the
 * inherited URL builder append the query parameters.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.pub.PRRuntimeException;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.x509.BasicX509Credential;

/**
 * The HTTP-Redirect binding (SAML 2.0 bindings 3.4) of the service provider: the message, its
 * XML signature removed, deflated and Base64-encoded into the SAMLRequest or SAMLResponse query
 * parameter of the endpoint URL, with the relay state and, given a signing credential, the
 * SigAlg and Signature parameters, by OpenSAML's redirect encoder.
 */
public final class SAMLRedirectBindingDeflateEncoder extends HTTPRedirectDeflateEncoder
{
  private static final SAMLRedirectBindingDeflateEncoder gInstance = new SAMLRedirectBindingDeflateEncoder();

  private SAMLRedirectBindingDeflateEncoder()
  {
  }

  public static SAMLRedirectBindingDeflateEncoder getInstance()
  {
    return gInstance;
  }

  /** The redirect URL carrying the message to the endpoint; unsigned when aSigningCredential is null. */
  public String buildRedirectURL(BasicX509Credential aSigningCredential, String aEndpoint, SAMLObject aMessage, String aRelayState)
  {
    // The context carries what the inherited buildRedirectURL reads. The outbound message decides
    // between the SAMLRequest and SAMLResponse parameter, the credential decides whether SigAlg
    // and Signature are added, and the relay state becomes RelayState.
    BasicSAMLMessageContext context = new BasicSAMLMessageContext();
    context.setOutboundSAMLMessage(aMessage);
    context.setOutboundSAMLMessageSigningCredential(aSigningCredential);
    context.setRelayState(aRelayState);
    try {
      removeSignature(context);
      String encoded = deflateAndBase64Encode(aMessage);
      return buildRedirectURL(context, aEndpoint, encoded);
    }
    catch (MessageEncodingException e) {
      throw new PRRuntimeException("Unable to encode SAML message for the HTTP-Redirect binding to " + aEndpoint, e);
    }
  }
}
