/*
 * Validates an incoming SAML 2.0 ArtifactResolve request. It checks that the object is non-null
 * and of the right type, and that its issuer matches the configured IdP. Only when the request
 * carries a signature is that signature verified through SAMLPostBindingHandler, using the
 * truststore and certificate alias read from the SSO configuration page. Any failure, including
 * those from the inherited checks, reaches the caller as a PRRuntimeException.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.ArtifactResolve;

public class SAMLv2ArtifactResolveRequestValidator extends SAMLValidator
{
  private static final LogHelper oLog = new LogHelper(SAMLv2ResponseSSOProfileValidator.class);
  private static final String VERSION = ModuleVersion.register("$Id: SAMLv2ArtifactResolveRequestValidator.java 134452 2015-04-29 05:08:52Z jsmith $");

  /**
   * Binds the instance to one expected issuer, which the inherited validateIssuer compares
   * against.
   */
  public SAMLv2ArtifactResolveRequestValidator(String issuerIdP)
  {
      mIssuerIDP = issuerIdP;
  }

  @Override
  public void validate(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools)
  {
      try
      {
          if(samlObject == null)
              throw new PRRuntimeException("SAML Object cannot be null");

          ArtifactResolve artResolveReq = null;
          // A non-ArtifactResolve object raises IllegalArgumentException here, and the catch below
          // converts it into PRRuntimeException.
          if(samlObject instanceof ArtifactResolve)
          {
              artResolveReq = (ArtifactResolve)samlObject;
          }
          else
              throw new IllegalArgumentException("Illegal argument specified for SAMLv2ArtifactResolveRequestValidator");

          if(oLog.isDebugEnabled())
          {
              oLog.debug("Starting SAML v2 Artifact Resolve request validation : " + artResolveReq.getID());
          }
          validateIssuer(artResolveReq.getIssuer());
          // An unsigned request passes once the issuer matches; the truststore is consulted only
          // for signed requests.
          if(artResolveReq.isSigned())
          {
              // The page must be a ClipboardPageAPI for this cast; otherwise the
              // ClassCastException is wrapped by the catch below.
              String trustStoreToVerify = ((ClipboardPageAPI)samlSSOConfigPage).getStringIndirect("pyTruststore");
              String alias = ((ClipboardPageAPI)samlSSOConfigPage).getStringIndirect("pyIDPSigningCertificateAlias");

              if(oLog.isDebugEnabled())
              {
                oLog.debug("Extracted truststore : " + trustStoreToVerify);
              }
              SAMLPostBindingHandler.getInstance().verify(artResolveReq.getSignature(),trustStoreToVerify, alias, tools);
          }

          if(oLog.isDebugEnabled())
          {
              oLog.debug("SAML v2 Artifact Resolve request validation is successful");
          }
      } catch(Exception e)
      {
          // Every exception is rewrapped, so a failed check's message is nested after this prefix,
          // with the original kept as the cause.
          throw new PRRuntimeException("Caught Exception while validating SAML2 Artifact Resolve request : " + e.getMessage(), e);
      }

  }

}
