package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;

/**
 * SAML single sign-on helpers: building requests, handling responses and storing session data.
 */
public interface SAMLUtils
{

  public static final String VERSION =
      ModuleVersion.register("$Id: SAMLUtils.java 202972 2016-07-12 09:11:33Z DevUserG $");

  /**
   * This method processes the Authentication Response (pxAuthnResponse) page and sets the required properties, like
   * isAuthenticated, FirstName, LastName, MemberOfAttribute, IssuerFormat, IdPnameIdentifier, CustomAttrbiteNamespace,
   * CustomAttributeName, CustomAttributeValue & AuthServiceID; into the Authentication (pxAuthn) page
   * 
   * @param aStartOP public API of the current requestor
   * @param aPage pxAuthnResponse page
   */
  void processSSOResponse(PublicAPI aStartOP, ClipboardPage aPage);

  /**
   * This method constructs authentication request from the (pxAuthnRequest) page instance
   * 
   * @param objPage pxAuthnRequest page
   * @return {@link org.opensaml.saml2.core.AuthnRequest}
   */
  AuthnRequest createAuthenticationRequest(ClipboardPage objPage);

  /**
   * This method constructs logout request from the (pxLogoutRequest) page instance
   * 
   * @param objPage pxLogoutRequest page
   * @return {@link org.opensaml.saml2.core.LogoutRequest}
   */
  LogoutRequest createLogoutRequest(ClipboardPage objPage);

  /**
   * This method constructs logout response from the (pxLogoutResponse) page instance
   * 
   * @param objPage pxLogoutResponse page
   * @param inResponseToID InResponseToID fetched from LogoutRequest or Cookie.
   * @return {@link org.opensaml.saml2.core.LogoutResponse}
   */
  LogoutResponse createLogoutResponse(ClipboardPage objPage, String inResponseToID);

  /**
   * This method generates the redirect URL carrying the given SAML object.
   * 
   * @param objPage pxPegaSamlRequest page
   * @return the redirect URL
   */
  String generateRedirectURL(String redirectURL, SAMLObject requestObj, ClipboardPage objPage, String relayState);

  /**
   * This method converts SAMLObject to string
   * 
   * @param objSAMLObject SAML object to convert
   * @return string of xml document
   */
  String getSAMLObjectASString(SAMLObject objSAMLObject);

  /**
   * Process authentication response for both HTTP REDIRECT & POST binding
   * 
   * @param authResponse Authentication response
   * @param aPage page to use while processing
   * @return <code>Map</code> map having respective SAML assertions information
   */
  Map<String, Object> processAuthenticationResponse(String authResponse, ClipboardPage aPage);

  /**
   * Process logout response
   * 
   * @param authResponse Logout response
   * @param aPage page to use while processing
   * @return <code>String</code> relayState
   */
  String processLogoutResponse(String authResponse, ClipboardPage aPage);

  /**
   * Processes an incoming logout request and returns a result string.
   */
  String processLogoutRequest(String authRequest, ClipboardPage aPage);

  /**
   * Process logout request XML
   * 
   * @param authRequest logout request
   * @return <code>String</code> sessionIndex
   */
  String getSessionIdxFromLogoutRequest(String authRequest, String sessionIndex);

  /**
   * Processes the logout response XML and gets the InResponseToID values
   * 
   * @param authResponse logout response
   * @return <code>String</code> InResponseToID
   */
  String getInResponseToIDFromLogoutResponse(String authResponse, String SessionIndex);

  /**
   * Builds an artifact resolve request for the given SAML artifact.
   */
  String generateArtifactResolveRequest(String samlArtifact, ClipboardPage aPage);

  /**
   * Processes the artifact resolve response.
   */
  String processArtifactResolveResponse(String artifactResponse, ClipboardPage aPage);

  /**
   * Creates a new artifact ID from the page settings.
   */
  String generateArtifactId(ClipboardPage aPage);

  /**
   * Handles an incoming artifact resolve request.
   */
  String processArtifactResolveRequest(String artifactRequest);

  /**
   * Builds the service provider metadata URL from the page.
   */
  String createSPmetadataServiceURL(ClipboardPage aPage);

  /**
   * Reads the InResponseTo value from an authentication response.
   */
  String getInResponseToFromSamlResponse(String authnResponse, ClipboardPage iPage);

  /**
   * Removes stored data for the given artifact.
   */
  void purgeSAMLartifacts(String samlArtifact);

  /**
   * generate a cryptographically secure pseudo-random ID.
   * 
   * @return generated secure random alphanumeric String
   * @throws NoSuchAlgorithmException
   */
  String getSecureRandomID() throws NoSuchAlgorithmException;

  /**
   * Get single instance of SSO Page for the given class and PrimaryKey
   * 
   * @param className SSO class name
   * @param keyFieldValues Primary Key field-values
   * @param pageFields PageProperties
   * @return <code>ClipboardPage</code>
   * @throws DatabaseException
   */
  ClipboardPage getSSODataInstance(String className, Map<String, String> keyFieldValues, Set<String> pageFields)
          throws DatabaseException;

  /**
   * Delete all page instances of configured ssoClass
   * 
   * @param className SSO class name
   * @param keyFieldValues Primary Key field-values
   */
  void deleteSSOInstances(String className, Map<String, String> keyFieldValues);

  /**
   * Delete SAML session details record
   */
  void deleteSAMLSessionInfoRecord();

  /**
   * Lists the authentication policies carried by a SAML response.
   */
  List<String> getAuthPoliciesList(String samlResponse);

  /**
   * Checks the named authentication service against the page.
   */
  boolean validateAuthService(ClipboardPage objTemp, PublicAPI aStartOP, String serviceName);

  /**
   * Extracts assertion values as name to value pairs.
   */
  Map<String,String> processSAMLv2Assertion(Assertion assertion,String relayState);

  /**
   * Evaluates the password expression for the named service.
   */
  boolean parsePasswordRUFExpression(ClipboardPage objTemp, PublicAPI aStartOP, String serviceName);
}
