/*
 * Provides the shared checks that the SAML validators build on. A subclass sets mIssuerIDP in its
 * constructor and implements validate, which calls the protected helpers below in whatever order
 * its message type needs. Each helper returns normally when the check passes and throws on the
 * first failure. validateResponseAgainstSchemas runs OpenSAML's registered schema suite and then
 * its spec suite on a 2.0 Response. validateIssuer compares the issuer text with mIssuerIDP, and
 * validateStatus accepts only the SAML 2.0 Success status code.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

public abstract class SAMLValidator
{
  private static final LogHelper oLog = new LogHelper(SAMLValidator.class);
  private static final String VERSION = ModuleVersion.register("$Id: SAMLValidator.java 134452 2015-04-29 05:08:52Z jsmith $");

  /**
   * Expected issuer of incoming messages, set by subclass constructors; validateIssuer reads it,
   * so it must be assigned before that call, and if it is null every issuer is rejected.
   */
  protected String mIssuerIDP;

  public SAMLValidator()
  {

  }
 
  // Should be overridden by all concrete implementations to validate their respective appropriate Objects.
  public abstract void validate(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools);
    
  /**
   * Runs the schema suite and then the spec suite, so spec rules are applied only to a response
   * that passed the schema checks; either suite throws ValidationException on failure.
   */
  protected void validateResponseAgainstSchemas(Response samlResponse) throws ValidationException
  {
      String shemaValidatorStr = null;
      String specValidatorStr = null;
      if(oLog.isDebugEnabled())
        oLog.debug ("Performing Schema validation for Response with ID " + samlResponse.getID() + "  and version : " + samlResponse.getVersion().toString());

      // The version is compared by its string form, so a response carrying "1.1" skips both suites
      // and throws PRRuntimeException.
      if(samlResponse.getVersion().toString().equals("2.0"))
      {
          shemaValidatorStr = "saml2-core-schema-validator";
          specValidatorStr = "saml2-core-spec-validator";

          //A ValidatorSuite is a collection of validations to be applied as a whole to one SAML object.
          ValidatorSuite schemaValidators = Configuration.getValidatorSuite(shemaValidatorStr);
          schemaValidators.validate(samlResponse);

          if(oLog.isDebugEnabled())
              oLog.debug ("Schema validation is successful");

          ValidatorSuite specValidator = Configuration.getValidatorSuite(specValidatorStr);
          specValidator.validate(samlResponse);

          if(oLog.isDebugEnabled())
              oLog.debug("Specification validation is successful");
      } else
          throw new PRRuntimeException("SAML Response version should be 2.0");
  }

  /**
   * A null issuer, a null or empty value, or a value differing from mIssuerIDP each throws
   * PRRuntimeException; the match is exact, so "idp-a" against "IDP-A" fails.
   */
  protected void validateIssuer(Issuer issuer) throws WSSecurityException
  {
      if(issuer ==  null)
          throw new PRRuntimeException("Issuer must not be null");

      String issuerValue = issuer.getValue();
      if(issuerValue == null || issuerValue.length() == 0)
          throw new PRRuntimeException("Issuer value must not be null");

      if(oLog.isDebugEnabled())
          oLog.debug("Validating Issuer : " + issuerValue);

      if(!issuerValue.equals(mIssuerIDP))
          throw new PRRuntimeException("Issuer value: " + issuer.getValue() + " does not match issuer IDP: " + mIssuerIDP);

      if(oLog.isDebugEnabled())
          oLog.debug("Validated the Issuer successfully");
  }

  /**
   * A missing Status or StatusCode throws with its own message; any other code, such as a
   * Requester status URN, throws and includes that code in the message.
   */
  protected void validateStatus(Status status) throws WSSecurityException
  {
      if(status != null && status.getStatusCode() != null)
      {
          if(!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(status.getStatusCode().getValue()))
              throw new PRRuntimeException("Received SAML token with invalid status code : " + status.getStatusCode().getValue());
      } else
          throw new PRRuntimeException("Received SAML token with No status code");
  }
}
