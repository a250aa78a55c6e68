/*
 * Validates the SAML 2.0 ArtifactResponse that answers an ArtifactResolve request sent earlier.
 * Each instance is bound to the expected issuer and to the ID of that request. Checks run in a
 * fixed order: type, issuer, Success status, then the InResponseTo match. Only after all of these
 * is the signature verified, and only if the response is signed, using the truststore and alias
 * from the SSO configuration page. Any failure is rethrown as a PRRuntimeException that keeps the
 * original as its cause.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.ArtifactResponse;

public class SAMLv2ArtifactResponseValidator extends SAMLValidator
{
  private static final LogHelper oLog = new LogHelper(SAMLv2ResponseSSOProfileValidator.class);
  private static final String VERSION = ModuleVersion.register("$Id: SAMLv2ArtifactResponseValidator.java 134452 2015-04-29 05:08:52Z jsmith $");
  /**
   * ID of the ArtifactResolve request this response must answer; it is compared exactly with
   * InResponseTo.
   */
  private String mArtifactResolveReqID = null;

  public SAMLv2ArtifactResponseValidator(String issuerIdP, String artifactResolveReqID)
  {
      mIssuerIDP = issuerIdP;
      mArtifactResolveReqID = artifactResolveReqID;
  }

  @Override
  public void validate(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools)
  {
      try
      {
          if(samlObject == null)
              throw new PRRuntimeException("SAML Object cannot be null");

          ArtifactResponse response = null;
          // Any other SAMLObject type raises IllegalArgumentException, which the catch below turns
          // into PRRuntimeException.
          if(samlObject instanceof ArtifactResponse)
          {
              response = (ArtifactResponse)samlObject;
          }
          else
              throw new IllegalArgumentException("Illegal argument specified for SAMLv2ArtifactResponseValidator");

          if(oLog.isDebugEnabled())
          {
              oLog.debug("Starting SAML v2 Artifact Response validation : " + response.getID());
          }
          validateIssuer(response.getIssuer());
          // The status is checked after the issuer, so a response from the wrong IdP is reported
          // as an issuer mismatch even if its status is not Success.
          validateStatus(response.getStatus());

          String inResponseToID = response.getInResponseTo();
          if(oLog.isDebugEnabled())
              oLog.debug("Artifact Response's InResponseToID value : " + inResponseToID);

          // For example, with request ID "_r1", an InResponseTo of "_r1" passes, while "_r2"
          // throws, because the response does not answer this request.
          if(!inResponseToID.equals(mArtifactResolveReqID))
              throw new PRRuntimeException("Artifact Resolve Request ID doesn't match with InResponseTo field of Artifact Response");

          // An unsigned response is accepted once the earlier checks pass; the truststore is not
          // read in that case.
          if(response.isSigned())
          {
              String trustStoreToVerify = ((ClipboardPageAPI)samlSSOConfigPage).getStringIndirect("pyTruststore");
              String alias = samlSSOConfigPage.getString("pyIDPSigningCertificateAlias");

              SAMLPostBindingHandler.getInstance().verify(response.getSignature(), trustStoreToVerify, alias, tools);
          }

          if(oLog.isDebugEnabled())
          {
              oLog.debug("SAML v2 Artifact Response validation is successful");
          }
      } catch(Exception e)
      {
          // All failures, including PRRuntimeExceptions from the checks above, are wrapped again,
          // so the caller sees this prefix before the original message.
          throw new PRRuntimeException("Caught Exception while validating SAML2 Artifact response : " + e.getMessage(), e);
      }
  }
}
