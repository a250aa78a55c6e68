/*
 * Maps a SAML 2.0 protocol binding URI to the shared handler for that binding.
 * getSAMLBindingHandler tests the URI against the four standard binding constants in turn and
 * returns that handler's getInstance() result. Any other URI fails with PRRuntimeException.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * The binding handler of a SAML 2.0 protocol binding URI.
 */
public final class SAMLv2BindingHandlerFactory
{
  public static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
  public static final String BINDING_HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
  public static final String BINDING_HTTP_ARTIFACT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
  public static final String BINDING_SOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

  private SAMLv2BindingHandlerFactory()
  {
  }

  public static AbstractSAMLBindingHandler getSAMLBindingHandler(String aBinding)
  {
    // equalsIgnoreCase is called on the constant, so letter case in the URI does not matter. A
    // null binding matches none of the four tests and reaches the exception with "null" in its
    // message.
    if (BINDING_HTTP_POST.equalsIgnoreCase(aBinding)) {
      return SAMLPostBindingHandler.getInstance();
    }
    if (BINDING_HTTP_REDIRECT.equalsIgnoreCase(aBinding)) {
      return SAMLRedirectBindingHandler.getInstance();
    }
    if (BINDING_HTTP_ARTIFACT.equalsIgnoreCase(aBinding)) {
      return SAMLArtifactBindingHandler.getInstance();
    }
    if (BINDING_SOAP.equalsIgnoreCase(aBinding)) {
      return SAMLSOAPBindingHandler.getInstance();
    }
    throw new PRRuntimeException("Unsupported SAML 2.0 protocol binding: " + aBinding);
  }
}
