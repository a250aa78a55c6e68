/*
 * Implements SAML 2.0 single sign-on, single logout and artifact resolution on OpenSAML and WSS4J.
 * Incoming messages are decoded by a Redirect, POST or SOAP binding handler, unmarshalled by
 * unmarshallMessage, type-checked, then validated or answered. Outgoing objects are built with
 * buildXMLObject, optionally signed with keystore settings from the SAML SSO config page, and
 * serialized with getSAMLObjectASString. Calls share state through the PublicAPI: clipboard pages
 * such as D_SamlSsoLoginInfo and D_SAMLAssertionDataPage, parameters one method writes and a later
 * one reads (ArtifactResolveID, pyRequestorId), and database rows reached through NativeSQLUtils.
 * Most failures are logged and rethrown as PRRuntimeException.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.auth.ExpressionHelper;
import com.lanritec.belvarex.integration.engine.internal.auth.ValidateAuthService;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.AbstractSAMLBindingHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLArtifactBindingHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLHelper;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLPostBindingHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLRedirectBindingHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLSOAPBindingHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLValidator;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2ACSHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2ArtifactResolveRequestValidator;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2ArtifactResponseValidator;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2BindingHandlerFactory;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2ResponseProtocolValidator;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLv2ResponseSSOProfileValidator;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.wss4j.common.crypto.WSProviderConfig;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.EncryptedID;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PRSAMLv2Utils implements SAMLUtils {
  private static final LogHelper oLog = new LogHelper(PRSAMLv2Utils.class);

  private static final String VERSION = ModuleVersion.register(
      "$Id: PRSAMLv2Utils.java 203002 2016-07-12 10:14:47Z jsmith $");
  /**
   * PublicAPI given to the constructor; most instance methods read pages, parameters, the
   * database, crypto and date utilities through it, even where a method also receives a separate
   * tools argument.
   */
  private PublicAPI mTools;
  /**
   * Shared by all instances: the static block leaves it null and each constructor call sets it
   * from Configuration.getBuilderFactory(), so the instance buildXMLObject(Class) works only after
   * some instance has been constructed; the static buildXMLObject(QName) does not use it.
   */
  private static XMLObjectBuilderFactory mXMLObjBuilderFactory;

  static {
    // Runs once when the class loads: WSS4J provider setup and the OpenSAML default bootstrap must
    // both succeed before any builder or unmarshaller lookup through Configuration can work. A
    // failure is logged and rethrown as an unchecked PRRuntimeException, which Java reports as a
    // failed class initialization, so every later use of the class fails as well.
    try {
      WSProviderConfig.init();
      DefaultBootstrap.bootstrap();
    } catch (Exception e) {

      oLog.error("Caught Exception while bootstrapping for OpenSAML2", e);
      throw new PRRuntimeException("Caught Exception while bootstrapping for OpenSAML2 : " + e.getMessage(),
          e);
    }
    mXMLObjBuilderFactory = null;
  }

  /**
   * Initializes the SAML v2 utilities with the given PublicAPI.
   *
   * @param j_PrPegaSP
   *          - PRPC Service Provider publicAPI
   *
   */
  public PRSAMLv2Utils(final PublicAPI j_PrPegaSP) {
    // Also overwrites the static builder factory, so constructing any instance makes the factory
    // available to all of them.
    this.mTools = j_PrPegaSP;
    mXMLObjBuilderFactory = Configuration.getBuilderFactory();
  }

  @Override
  public void processSSOResponse(PublicAPI tools, ClipboardPage myServicePage) {
    // Hands the whole assertion consumer flow to SAMLv2ACSHandler, passing this object so the
    // handler can call back into the helpers below together with the tools argument it was given.
    final SAMLv2ACSHandler samlACS = new SAMLv2ACSHandler(this,tools);
    samlACS.processSAMLResponse(myServicePage);
  }

  /**
   * Utility method to convert the application's SAML object (org.opensaml.saml2.core.Response) to well formed XML similar to
   * the SAML Response received from Identity Provider.
   *
   * @param samlObject
   *          SAML object to convert to XML String
   * @return String
   *           the XML string of the SAML object
   */
  @Override
  public String getSAMLObjectASString(SAMLObject samlObject) {
    String samlObjectStr = null;
    samlObjectStr = SAMLHelper.getSAMLObjectASString(samlObject);
    return samlObjectStr;
  }

  /**
   * This method is called from the process execution and creates the
   * pre-populated AuthN Request object from the pre-configured algorithms.
   *
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return
   *          the authentication request
   */
  @Override
  public AuthnRequest createAuthenticationRequest(ClipboardPage samlSSOConfigPage) {
    oLog.debug("Fetching properties to build authentication request.");
    AuthnRequest authnRequest = null;
    try {
        // The configured single sign-on binding decides both which handler builds the request and
        // whether it is signed here; signing is on unless pyIsSigningDisabled is true.
        String authReqProtocolBinding = samlSSOConfigPage.getString("pySingleSignOnProtocolBinding");
        boolean signAuthnRequest = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");

      final AbstractSAMLBindingHandler samlBindingHandler = SAMLv2BindingHandlerFactory.getSAMLBindingHandler(authReqProtocolBinding);
      // The handler receives a fresh ID from getSecureRandomID, so each authentication request
      // carries its own identifier.
      authnRequest = samlBindingHandler.createAuthenticationRequest(samlSSOConfigPage, authReqProtocolBinding, signAuthnRequest,getSecureRandomID());
      // Requests over HTTP-Redirect get no signature on the object here; every other binding, such
      // as POST, has its signature applied to the built AuthnRequest. The URN comparison ignores
      // case.
      if (signAuthnRequest && !authReqProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {
        samlBindingHandler.signAuthRequest(samlSSOConfigPage, mTools, authnRequest);
      }
    } catch (Exception e) {
      // Any failure, including an unknown binding or a signing error, is logged and rethrown as
      // PRRuntimeException with the cause kept; LogContext.pop() runs first, as in the other
      // request-building catch blocks here.
      LogContext.pop();

      oLog.error("Caught Exception while building SAML2 Authentication request", e);
      throw new PRRuntimeException("Unable to build SAML2 Authentication request : " + e.getMessage(), e);
    }

    return authnRequest;
  }

  public <T extends XMLObject>  T buildXMLObject(Class<T> type) throws NoSuchFieldException,
      IllegalAccessException {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Building the XMLObject for : "+type);
    }

    // The QName comes from the type's own element-name constant, so builder, namespace URI, local
    // name and prefix all match what OpenSAML registered for that type; LogoutRequest.class, for
    // example, yields the LogoutRequest builder in the SAML 2.0 protocol namespace.
    final QName objectQName = getElementQName(type);
    // Reads the shared static factory, so an instance must have been constructed first.
    final XMLObjectBuilder<T> builder = mXMLObjBuilderFactory.getBuilder(objectQName);
    // A type whose QName has no registered builder is rejected with InvalidParameterException
    // rather than producing a null object.
    if (builder == null) {
      throw new InvalidParameterException(
          "No builder exists for object: " +  objectQName.getLocalPart());
    }

    final T xmlObject = builder.buildObject(objectQName.getNamespaceURI(), objectQName.getLocalPart(),
        objectQName.getPrefix());
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Successfully built the XMLObject ");
    }

    return xmlObject;
  }

  /**
   * Reads the public static QName constant by reflection, trying DEFAULT_ELEMENT_NAME first and
   * ELEMENT_NAME second; getDeclaredField sees only fields declared on the class itself, not
   * inherited ones. If neither exists, the second NoSuchFieldException reaches the caller. Passing
   * null to Field.get works because the field is static.
   */
  private <T> QName getElementQName(Class<T> type) throws NoSuchFieldException, IllegalAccessException {
    Field typeField = null;
    try {
      typeField = type.getDeclaredField("DEFAULT_ELEMENT_NAME");
    } catch(NoSuchFieldException e) {
      typeField = type.getDeclaredField("ELEMENT_NAME");
    }
    final QName objectQName = (QName) typeField.get(null);
    return objectQName;
  }

  /**
   * This method is called by the authentication response and logoutresponse handlers to unmarshal the
   * authentication response and logout response.
   *
   * @param messageStream
   *          - Input stream of the Message
   * @return
   *          the unmarshalled XMLObject
   * @throws MarshallingException, XMLParserException, UnmarshallingException
   */
  public static XMLObject unmarshallMessage(final InputStream messageStream)
      throws MarshallingException, XMLParserException, UnmarshallingException {
      // A new BasicParserPool is created on every call and the whole stream is parsed into a DOM
      // document before unmarshalling.
      final Document messageDoc = new BasicParserPool().parse(messageStream);
      final Element messageElem = messageDoc.getDocumentElement();
      // The unmarshaller is picked from the root element's name, so the class of the returned
      // object depends on the message itself; each caller here checks it with instanceof against
      // the type it expects.
      final Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(messageElem);
      final XMLObject message = unmarshaller.unmarshall(messageElem);
      return message;
  }

  /**
   * This method processes the authentication response sent by the identity provider.
   * It validates the response and retrieves the attributes list
   *
   * @param samlResponse
   *          - The saml response received from idp
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return
   *          map holding the attributes and the assertions
   */

  @Override
  public Map<String, Object> processAuthenticationResponse(final String samlResponse, final ClipboardPage samlSSOConfigPage) {
    // A null response is rejected before the try block, so it surfaces as IllegalArgumentException
    // instead of the wrapped PRRuntimeException used for all later failures.
    if (samlResponse == null) {
      throw new IllegalArgumentException("SAML Response cannot be null ");
    }

    Map<String, String> attrMap = null;
    List<String> samlAssertions = null;
    final Map<String, List> assertionMap = new HashMap<String, List>();
    final Map<String, Object> responseMaps = new HashMap<String, Object>();
    try {
      // Decodes, unmarshals and validates the response, protocol rules first and then SSO profile
      // rules, before anything is read from it.
      final Response response = validateSAMLRespose(samlResponse, samlSSOConfigPage);
      // Only the first assertion supplies the session index and NameID stored for the requestor;
      // attributes and the assertion list are gathered from the whole response.
      final Assertion assertionObj = response.getAssertions().get(0);
      final String sessionIndx = SAMLHelper.fetchSessionIndexFromAssertion(assertionObj);
      final String nameIDValue = SAMLHelper.getNameIDFromSubject(assertionObj);
      // The requestor information is written to the database before the attribute map is checked,
      // so it is stored even when the empty-attribute check below fails.
      SAMLHelper.saveRequestorInfoTODB(samlSSOConfigPage.getParentPage(), sessionIndx, nameIDValue, mTools);
      attrMap = SAMLHelper.getAttribtesMap(response);
      samlAssertions = SAMLHelper.getAssertionList(response);
      // The returned map has the shape {"Attributes": attribute map, "Assertions":
      // {"assertionList": assertion list}}.
      assertionMap.put("assertionList", samlAssertions);
      responseMaps.put("Attributes", attrMap);
      responseMaps.put("Assertions", assertionMap);
      if(oLog.isDebugEnabled())
        oLog.debug("Prepared attribute map : " + attrMap);
      // An empty attribute map is fatal because no operator can be derived; this throw is caught
      // by the catch below and reported again with the generic processing-failed prefix.
      if(attrMap.size()==0){
        LogContext.pop();
        throw new PRRuntimeException("No attribute statements found in the SAML Response,Unable to "
            + "deduce an operator record for further processing");
      }
    } catch (Exception e) {
      LogContext.pop();

      oLog.error("Caught Exception while processing SAML2 Authentication response", e);
      throw new PRRuntimeException("Unable to process SAML2 Authentication response : " + e.getMessage(), e);
    }
    return responseMaps;
  }

  /**
   * Validates the assertion and returns the attributes list as
   * map of attributes
   * @param assertion
   * @param trustStore
   * @return
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String> processSAMLv2Assertion(final Assertion assertion, final String trustStore){
    // Both guards run before any keystore access, so a blank trust store name or a null assertion
    // fails fast with PRRuntimeException.
    if(StringUtils.isBlank(trustStore)){
      throw new PRRuntimeException("trustore cannot be blank");
    }
    if(assertion==null){
      throw new PRRuntimeException("assertion cannot be null");
    }
    oLog.debug("Trying to validate SAML assertion signature");
    final SamlAssertionWrapper assertionWrapper=new SamlAssertionWrapper(assertion);
    final SAMLv2ResponseProtocolValidator validator=new SAMLv2ResponseProtocolValidator();

    // The trust store name is resolved to a KeyStore before the try block, so lookup failures
    // there are not covered by the WSSecurityException catch.
    final KeyStore keystore = KeyStoreUtilsImpl.getInstance(mTools).getKeystore(trustStore);
    try {
      // Signature verification runs before the custom validation; both use the same keystore, and
      // only a WSSecurityException from either becomes the signature-failure message. Attributes
      // are read only after both pass.
      validator.verifyAssertionSignature(assertionWrapper,keystore, "",null);
      validator.validateAssertionWithCustomValidator(assertionWrapper, keystore, null);
      oLog.debug("Successfully validated SAML assertion signature ");
    } catch (WSSecurityException e) {
      throw new PRRuntimeException("SAML Assertion signature verification failed : " + e.getMessage(), e);
    }

    oLog.debug("Trying to retrieve attributes from SAML assertion");
    final Map<String,String> attrMap = new HashMap<String, String>();
    SAMLHelper.getAttributesMapFromAssertion(attrMap,assertion);
    oLog.debug("Successfully retrieved attributes from SAML assertion");
    return attrMap;

  }

  /**
   * Validate the SAML Response. Validation rules will be applied based on the
   * settings on the SAML SSO config page
   *
   * @param samlResponse
   *          - The SAML Response to validate
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return Response - The Response object which is validated
   */
  public Response validateSAMLRespose(String samlResponse, ClipboardPage samlSSOConfigPage) {
    Response response;
    try {
      // getSAMLObject throws PRRuntimeException when the decoded XML is not a Response; that and
      // every validation error are logged and rethrown here with the original message.
      response = getSAMLObject(samlResponse);
      validateResponse(response,samlSSOConfigPage);
    } catch (Exception e) {
      final String errMsg = e.getMessage();
      oLog.error(errMsg);
      throw new PRRuntimeException(errMsg, e);
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Successfully validated the SAML response");
    return response;
  }


  /**
   * Converts the stringified saml object to SAMLObject
   *
   * @param samlResponse
   *          - The SAML Response to validate
   * @return Response - The Response object which is validated
   * @throws MarshallingException
   * @throws XMLParserException
   * @throws UnsupportedEncodingException
   * @throws UnmarshallingException
   */
  public static Response getSAMLObject(final String samlResponse) throws UnsupportedEncodingException,
      MarshallingException, XMLParserException, UnmarshallingException {
    Response response = null;

    // The input is always decoded with the HTTP-POST binding handler, whatever binding is
    // configured, then unmarshalled; any other root type, such as a LogoutResponse, is refused
    // with PRRuntimeException.
    XMLObject unMarshallMessage_obj = getXMLObjectFromSAMLString(samlResponse);
    if (unMarshallMessage_obj instanceof Response) {
      response = (Response) unMarshallMessage_obj;
    } else {
      oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to Response");
      throw new PRRuntimeException(
          "Caught Exception while unmarshalling message due to type mismatch from XMLObject to Response");
    }

    return response;
  }


  /*
  * Convenience method which return the XMLObject for the given xml string,this needs to be
  * typecasted to the corresponding XML object based on the saml element String
  *
  * @param samlResponse xml string of saml element
  *
  * return XMLObject of the saml element
  *
  * @throws UnsupportedEncodingException
  * @throws MarshallingException
  * @throws XMLParserException
  * @throws UnmarshallingException
   */
  public static XMLObject getXMLObjectFromSAMLString(String samlResponse)
      throws UnsupportedEncodingException, MarshallingException, XMLParserException,
      UnmarshallingException {
    InputStream decodedStream;
    XMLObject unMarshallMessage_obj = null;
    if (oLog.isDebugEnabled()) {
      oLog.debug("Response message received : " + samlResponse);
      oLog.debug("Converting SAML string received to SAML object");
    }
    // The binding encoding is removed here; the stream handed on must be XML, since
    // unmarshallMessage parses it directly.
    decodedStream = SAMLPostBindingHandler.getInstance().decode(samlResponse);
    unMarshallMessage_obj = unmarshallMessage(decodedStream);
    return unMarshallMessage_obj;
  }

  /**
   * Method which returns the InResponseto value form the decrypted assertions list in SAML response.
   *
   * @param samlResponse
   * @param samlSSOConfigPage
   * @return
   */
  @Override
  public String getInResponseToFromSamlResponse(String samlResponse, ClipboardPage samlSSOConfigPage){
    // The protocol validator decrypts any encrypted assertions using the config page and mTools,
    // so InResponseTo can be read even when assertions arrive encrypted; SAMLHelper then picks the
    // value from the resulting list.
    SAMLv2ResponseProtocolValidator samlValidator = new SAMLv2ResponseProtocolValidator();
    Response response = samlValidator.getDecryptedAssertions(samlResponse, samlSSOConfigPage, mTools);
    List<Assertion> assertionsList = response.getAssertions();
    return SAMLHelper.getInResponseToFromAssertionsList(assertionsList);

  }


  /**
   * Validate the SAML Response based on configurations done in SAML Service Provider landing page
   *
   * @param response
   *          Document - The SAML Response to validate
	 * @param samlSSOConfigPage
	 *          - SAML SSO config page
	 * @throws KeyStoreException,
	 *           CertificateException, SecurityException
   */
	private void validateResponse(Response response, ClipboardPage samlSSOConfigPage)
			throws ValidationException, CertificateException, KeyStoreException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = null;
		String spEntityId = null;
		String acsURL = null;
		boolean isPOSTBinding = false;
    // The cast to ClipboardPageAPI is needed for getStringIndirect, which the identifier and URL
    // reads below rely on.
    ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
		SAMLValidator samlValidator = new SAMLv2ResponseProtocolValidator();

		// Protocol-level checks run first; the SSO profile validator below replaces this one and
		// runs only if these pass, since any exception leaves the method.
		samlValidator.validate(response, samlSSOConfigPage,  mTools);
		if(oLog.isDebugEnabled())
      oLog.debug("Successfully validated the SAML Response protocol validation");

		idpEntityId = samlSSOConfigPageAPI.getStringIndirect("pyIDPIdentifier");
		spEntityId = samlSSOConfigPageAPI.getStringIndirect("pySPIdentifier");
		acsURL = samlSSOConfigPageAPI.getStringIndirect("pyAssertionConsumerServiceURL");

		final String protocolBinding = samlSSOConfigPage.getString("pySingleSignOnProtocolBinding");
		// A missing binding counts as not POST; otherwise the HTTP-POST URN is compared ignoring
		// case. The flag goes to the profile validator with the IdP and SP identifiers and the
		// assertion consumer URL.
		isPOSTBinding = (protocolBinding != null) ? protocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST") : false;

		if(oLog.isDebugEnabled())
      oLog.debug("Extracted IDP Entity Id : " + idpEntityId + "  SP Entity Id " + spEntityId + "  ACS URL : "
          + acsURL + "  isPOSTBinding : " + isPOSTBinding);

    samlValidator = new SAMLv2ResponseSSOProfileValidator(idpEntityId, acsURL, spEntityId, isPOSTBinding, null);
		samlValidator.validate(response, samlSSOConfigPage, mTools);
		if(oLog.isDebugEnabled())
      oLog.debug("Successfully validated the SAML Response profile validation");
	}


  /**
   * This method generates the redirect url containing the saml message and signature appended for the samlObject
   * This would be used in single logout service to generate redirect url for single logout request or logout response to the application
   * Ex: https://localhost:28080/PRPC/SPSSO/SNAML2?SAMLRequest=987ghhviuh7ytyf&SigAlg=2232232&Signature=2adasddf0d1ounjsdf
   * @param endpoint
   *          - Endpoint for which the redirect url to be generated
   * @param samlObject
   *          - SAMLv2.0 request or response object
   * @param samlSSOConfigPage
   *          - Configuration page instance
   * @param relayState
   *          - relayState value to be appended in the url
   * @return redirect url which will be used to redirect for sso with saml token appended
   */
  @Override
  public String generateRedirectURL(final String endpoint, final SAMLObject samlObject, final ClipboardPage samlSSOConfigPage,final String relayState) {
    String redirectURL = null;
    try {
      // All URL building happens in SAMLRedirectBindingHandler; this method only logs and wraps
      // its failures.
      redirectURL = SAMLRedirectBindingHandler.getInstance().generateRedirectURL(endpoint,
          samlObject, samlSSOConfigPage, relayState,  mTools);
    } catch (final Exception e) {
      LogContext.pop();

      oLog.error("Caught Exception while building SAML2 Logout Request Redirect URL ", e);
      throw new PRRuntimeException("Unable to build SAML2 Logout Request Redirect URL : "
          + e.getMessage(), e);
    }
    return redirectURL;
  }

  /**
   * Creation of Logout request with the mandatory information from the Data- instances of AuthService
   *
   * @param samlSSOConfigPage
   * @return LogoutRequest object
   */
  @Override
  public LogoutRequest createLogoutRequest(ClipboardPage samlSSOConfigPage) {
    LogoutRequest logoutRequest;
    NameID nameid;


    // The three required settings are checked in the order SP identifier, IdP identifier, single
    // logout URL, and the first missing one stops the build before any page or database work; null
    // and empty strings are treated alike.
    final ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
    String spEntityId = samlSSOConfigPageAPI.getStringIndirect("pySPIdentifier");

    if (spEntityId == null || spEntityId.length() == 0) {
      throw new PRRuntimeException(
          "Unable to build Logout Request. No value specified for the SP entity identifier");

    }

    String idpEntityId = samlSSOConfigPageAPI.getStringIndirect("pyIDPIdentifier");

    if (idpEntityId == null || idpEntityId.length() == 0) {
      throw new PRRuntimeException("Unable to build Logout Request. No value specified for the IdP identifier");

    }

    String sloServiceLocation = samlSSOConfigPageAPI.getStringIndirect("pySingleLogoutServiceURL");

    if (sloServiceLocation == null || sloServiceLocation.length() == 0) {
      throw new PRRuntimeException(
          "Unable to build Logout Request. No value specified for the Single Logout location");

    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Building LogOut Request with IDP Entity Id : " + idpEntityId + "  SP Entity Id " + spEntityId
          + "  Single Logout location : " + sloServiceLocation);
    }

    // Signing is on unless pyIsSigningDisabled; the single logout binding read next decides
    // further down whether the signature goes on the request object.
    boolean signLogoutRequest = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");
    String logoutProtocolBinding = samlSSOConfigPageAPI.getStringIndirect("pySingleLogoutProtocolBinding");
    ClipboardPage logoutRequestPage = null;
    try {
      // The request ID is not generated here: it comes from pyLogoutRequestID on
      // D_SamlSsoLoginInfo, the same value processLogoutResponse later compares with the
      // response's InResponseTo.
      ClipboardPage samlDataPage = mTools.findPage("D_SamlSsoLoginInfo");

      if(samlDataPage == null){
        throw new PRRuntimeException("Unable to build Logout Request. SAML SSO Login Info page is unavailable");
      }
      String logoutReqID = samlDataPage.getString("pyLogoutRequestID");

      logoutRequest = buildXMLObject(LogoutRequest.class);

      // Declares the saml2 prefix for the SAML assertion namespace on the root element, so child
      // elements such as Issuer and NameID can use it when serialized.
      Namespace namespace = new Namespace("urn:oasis:names:tc:SAML:2.0:assertion", "saml2");
      logoutRequest.addNamespace(namespace);
      logoutRequest.setIssueInstant(new DateTime());
      logoutRequest.setID(logoutReqID);

      Issuer issuer = SAMLHelper.createIssuer(spEntityId);
      logoutRequest.setIssuer(issuer);
      logoutRequest.setDestination(sloServiceLocation);

      // SPNameQualifier starts as the SP entity ID and is replaced below only when the stored
      // assertion supplies a non-empty value.
      nameid = buildXMLObject(NameID.class);

      nameid.setSPNameQualifier(spEntityId);
      String format = null;

      // The NameID parts are copied from the subject recorded on D_SAMLAssertionDataPage; each is
      // set only when non-empty, so absent parts stay unset instead of being written as empty
      // values.
      ClipboardPage assertionInfoPage = mTools.findPage("D_SAMLAssertionDataPage");
      if(assertionInfoPage == null){
        throw new PRRuntimeException("Unable to build Logout Request. SAML Assertion Info page is unavailable");
      }
      format = assertionInfoPage.getString(".Subject.NameID.Format");
      if (format != null && format.length() > 0)
        nameid.setFormat(format);
      String NameQualifier = assertionInfoPage.getString(".Subject.NameID.NameQualifier");
      if (NameQualifier != null && NameQualifier.length() > 0)
        nameid.setNameQualifier(NameQualifier);
      String SPNameQualifier = assertionInfoPage.getString(".Subject.NameID.SPNameQualifier");
      if (SPNameQualifier != null && SPNameQualifier.length() > 0)
        nameid.setSPNameQualifier(SPNameQualifier);
      String SPProvidedID = assertionInfoPage.getString(".Subject.NameID.SPProvidedID");
      if (SPProvidedID != null && SPProvidedID.length() > 0)
        nameid.setSPProvidedID(SPProvidedID);

      String nameidValue = assertionInfoPage.getString(".Subject.NameID.Value");
      if (nameidValue != null && nameidValue.length() > 0)
        nameid.setValue(nameidValue);
      logoutRequest.setNameID(nameid);

      SessionIndex sessionIndexElement = buildXMLObject(SessionIndex.class);

      ClipboardPage authnStmts = null;

      // Takes the first AuthnStatement page; clipboard page lists are indexed from 1, as the
      // 1-to-size loop in createLogoutResponse also assumes. An empty SessionIndex element is
      // still added when the stored value is missing.
      authnStmts = assertionInfoPage.getProperty("AuthnStatement").getPageValue(1);
      String sessionIndex = authnStmts.getString("SessionIndex");
      if (sessionIndex != null && sessionIndex.length() > 0)
        sessionIndexElement.setSessionIndex(sessionIndex);
      logoutRequest.getSessionIndexes().add(sessionIndexElement);

      if (oLog.isDebugEnabled())
        oLog.debug("Built LogOut Request with Name ID Value : " + nameidValue + "  Name ID Format : " + format
            + "  NameQualifier " + NameQualifier + "  SPNameQualifier : " + SPNameQualifier + "   SPProvidedID : "
            + SPProvidedID + "  and SessionIndex : " + sessionIndex);

      //save the Logout request information to database,whenever the response is arrived from
      //identity provider then the InReponseTo value is referred with this Logout request information
      logoutRequestPage = ((PegaThread) mTools.getThread()).createPageForPageNew(
          "Data-Admin-LogoutRequestInfo", "logoutRequestPage", false);
      logoutRequestPage.putString("pyRequestID", logoutReqID);

      final ClipboardPage pxThreadPage = mTools.findPage("pxThread");
      String homeURL = pxThreadPage.getString("pxReqHomeURI", true);
      // The home URL joins the requestor home URI and the thread name with "/!"; a home URI H and
      // thread STANDARD give H/!STANDARD.
      homeURL = homeURL + "/!" + pxThreadPage.getString("pxThreadName", true);

      logoutRequestPage.putString("pyHomeURL", homeURL);
      logoutRequestPage.putString("pxCreateDateTime", mTools.getDateTimeUtils().formatDateTimeStamp(new Date()));
      try{
      // A DuplicateKeyException for an already stored request ID is logged and the build continues
      // rather than failing.
      mTools.getDatabase().save(logoutRequestPage, true, false);
      }
      catch(final DuplicateKeyException e){
        if(oLog.isDebugEnabled())
        {
          oLog.debug("Got exception while saving logout request"+logoutRequestPage.getXML());
          final ClipboardPage operPage=mTools.findPage("OperatorID");
          oLog.debug("Operator ID is "+(operPage!=null ? operPage.getXML() : null));

        }
        oLog.error("Trying to save the logout request info with same keys. This might be beccause of Invalid logout configuration"+e.getMessage());
      }

      // The check uses the configured single logout binding, not the SSO binding; for
      // HTTP-Redirect nothing is signed here, and other bindings sign through the SOAP binding
      // handler.
      if (signLogoutRequest && !logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {

        // Signing material comes from the config page: keystore name, alias, and a password whose
        // source setting decides how it is obtained.
        final String signatureKeyStore = samlSSOConfigPageAPI
            .getStringIndirect("pyKeystore");
        final String signatureAlias = samlSSOConfigPageAPI.getStringIndirect("pySignatureUser");
        String signaturePassword = null;
        final String signatureSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");

        // With source RUF, the password comes from SAMLHelper.getRUFPassword with true. Otherwise
        // pySignaturePassword is used; a value beginning with a tab character is passed to
        // PRCrypto.decrypt and the result written back to the page, so later reads on the same
        // page see the decrypted value and skip this step. The final getStringIndirect re-reads
        // the property after that write.
        if (signatureSource.equalsIgnoreCase("RUF"))
        {
          signaturePassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, true, mTools);
        } else
        {
          signaturePassword = samlSSOConfigPage.getString("pySignaturePassword");

          if (signaturePassword.startsWith("\t"))
          {
            signaturePassword = mTools.getPRCrypto().decrypt(signaturePassword);
            samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
          }

          signaturePassword = samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
        }

        final SAMLSOAPBindingHandler samlBindingHandler = SAMLSOAPBindingHandler.getInstance();
        samlBindingHandler.sign(logoutRequest, signatureKeyStore, signaturePassword, signatureAlias,
          mTools);
      }

    } catch (final Exception e) {
      oLog.error("Caught Exception while creating SAML2 Logout request", e);
      throw new PRRuntimeException("Unable to create SAML2 Logout request : "
          + e.getMessage(), e);

    } finally{
      // Removes the logout request info page from the clipboard on both success and failure, after
      // any database save has already happened.
      if (logoutRequestPage != null)
        logoutRequestPage.removeFromClipboard();
    }
    return logoutRequest;
  }

  /**
   * Creation of Response for logout request for the identity provider.
   *
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @param logoutRequestString
   * @return LogoutResponse object
   */
  @Override
  public LogoutResponse createLogoutResponse(ClipboardPage samlSSOConfigPage, String logoutRequestString) {
    String sloServiceLocation = null;

    final ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
    // Only the SP identifier is required up front, and a null request string is rejected next;
    // both checks run before the try block, so they throw their own messages without the generic
    // wrapper.
    String spEntityId = samlSSOConfigPageAPI.getStringIndirect("pySPIdentifier");
    if (spEntityId == null || spEntityId.length() == 0) {

      oLog.error("Unable to build Logout Response. No value specified for the SP entity identifier");
      throw new PRRuntimeException(
          "Unable to build Logout Response. No value specified for the SP entity identifier");

    }

    if (logoutRequestString == null) {

      throw new PRRuntimeException("log out request string can not be null to create Logout Reponse");
    }

    // Two bindings are in play: the configured single logout binding, used for the signing
    // decision, and the binding the request arrived on, from the LogoutProtocolBinding parameter,
    // used to pick the destination and the decoder.
    String logoutProtocolBinding = samlSSOConfigPage.getString("pySingleLogoutProtocolBinding");
    String requestProtocolBinding = mTools.getParamValue("LogoutProtocolBinding");
    LogoutResponse logoutResponse = null;

    boolean signLogoutResponse = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");

    try {

      // When the request came over a binding other than the configured one, the destination is
      // looked up among the pySingleLogoutService entries by matching pyBinding; the first match
      // wins, and with no match it stays null. Configured POST, request over Redirect, entries
      // [POST at L1, Redirect at L2] gives L2.
      if(!requestProtocolBinding.equalsIgnoreCase(logoutProtocolBinding)){

        ClipboardProperty singleLogoutService = samlSSOConfigPage.getProperty("pySingleLogoutService");

        for(int i=1;i<singleLogoutService.size()+1;i++){

          ClipboardPage logOutService = singleLogoutService.getPageValue(i);
          if(logOutService.getString("pyBinding").equalsIgnoreCase(requestProtocolBinding)){

            sloServiceLocation = logOutService.getString("pyLocation");
            break;
          }

        }

      }else{

        sloServiceLocation = samlSSOConfigPageAPI.getStringIndirect("pySingleLogoutServiceURL");
      }
      AbstractSAMLBindingHandler samlBindingHandler = null;
      // Redirect and POST get their own handlers; any other value, SOAP included, falls through to
      // the SOAP handler.
      if (requestProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {
         samlBindingHandler = SAMLRedirectBindingHandler.getInstance();
      }else if(requestProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"))
      {
         samlBindingHandler = SAMLPostBindingHandler.getInstance();
      }else
      {
        samlBindingHandler = SAMLSOAPBindingHandler.getInstance();
      }

      InputStream tokenStream = samlBindingHandler.decode(logoutRequestString);
      LogoutRequest logoutRequest = null;
        XMLObject unMarshallMessage_obj;

        unMarshallMessage_obj = unmarshallMessage(tokenStream);
        if (unMarshallMessage_obj instanceof LogoutRequest) {
          logoutRequest = (LogoutRequest) unMarshallMessage_obj;
        } else {
          oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
          throw new PRRuntimeException(
              "Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
        }

        // Only the first SessionIndex in the request is used to find the local session.
        String sessionIdx = logoutRequest.getSessionIndexes().get(0).getSessionIndex();
        ClipboardPage aspage = null;


        // The session info row is looked up by pySessionIndex, reading only class, operator and
        // session index. A DatabaseException is only logged, so a lookup failure and a missing row
        // both leave aspage null, skip requestor termination, and still build the response.
        Map<String, String> sessionKeys = new HashMap<String, String>();
        sessionKeys.put("pySessionIndex", sessionIdx);
        try {

          Set<String> columnsList = new HashSet<String>();
          columnsList.add("pxObjClass");
          columnsList.add("pyOperatorId");
          columnsList.add("pySessionIndex");

          aspage = getSSODataInstance("Data-Admin-SessionInfo", sessionKeys, columnsList);
        } catch (final DatabaseException e) {
          String errorMessage = "Failed to open Data-Admin-SessionInfo:  ! " + sessionIdx
          + " , reason: " + e.getMessage();

          oLog.error(errorMessage);
        }
        if (aspage == null) {
          String errorMessage = "Failed to open Data-Admin-SessionInfo:  ! " + sessionIdx
          + " , record not found";

          oLog.error(errorMessage);
        } else {
          // The requestor ID comes from the pyRequestorId parameter, which processLogoutRequest
          // sets from the node info record, so that method must run first with the same
          // parameters.
          String lockRequestorId = mTools.getParamValue("pyRequestorId");

          String sLockCreator =  aspage.getString("pyOperatorId");

          boolean bTerminateOnThisNodeSuccessful = false;
          String sParamString = "";


          // Termination is first tried on the current node. If that fails, a TRREQ entry is added
          // to the updates cache keyed by the upper-cased class name and operator joined by a
          // space, e.g. operator op1 gives DATA-ADMIN-OPERATOR-ID OP1, carrying the same parameter
          // string for the other nodes.
          IPRNode oNode = (IPRNode) mTools.getThread().getRequestor().getNode();
          sParamString = oNode.generateTermReqRequestParams(lockRequestorId, sLockCreator);
          PegaNode mNode = (PegaNode) oNode;
          bTerminateOnThisNodeSuccessful = mNode.handleTerminateRequestorRequest(sParamString);
          if (!bTerminateOnThisNodeSuccessful) {
            if (oLog.isDebugEnabled()) {
              oLog.debug("Failed to terminate/logoff on this node, so send system pulse to all nodes" + sParamString);
            }
            mTools.getDatabase().addToUpdatesCache("TRREQ", "Data-Admin-Operator-ID", "Data-Admin-Operator-ID".toUpperCase() + " " + sLockCreator.toUpperCase(), sParamString, true, true);
          }

        }

      // The response always carries status Success and answers the request's ID through
      // InResponseTo; its own ID is a new secure random value, and the issuer is the SP entity ID.
      String logoutReqID= logoutRequest.getID();
      logoutResponse = buildXMLObject(LogoutResponse.class);
      logoutResponse.setID(getSecureRandomID());
      logoutResponse.setInResponseTo(logoutReqID);
      logoutResponse.setIssueInstant(new DateTime());
      Issuer issuer = SAMLHelper.createIssuer(spEntityId);
      logoutResponse.setIssuer(issuer);
      logoutResponse.setDestination(sloServiceLocation);
      Status status=buildXMLObject(Status.class);
      StatusCode statusCode=buildXMLObject(StatusCode.class);
      statusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
      status.setStatusCode(statusCode);
      logoutResponse.setStatus(status);

      if (oLog.isDebugEnabled())
        oLog.debug("Created Logout Response for Service Provider : " + spEntityId
            + "   with LogOut Request ID : " + logoutReqID);

      // As in createLogoutRequest, a configured HTTP-Redirect single logout binding means no
      // signature on the object; otherwise the SOAP handler signs it.
      if (signLogoutResponse && !logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {
        final String signatureKeyStore = samlSSOConfigPageAPI
            .getStringIndirect("pyKeystore");
        final String signatureAlias = samlSSOConfigPageAPI.getStringIndirect("pySignatureUser");
        String signaturePassword = null;
        final String signatureSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");

        // Same password resolution as createLogoutRequest: the RUF source, or the stored value,
        // decrypted and written back when it starts with a tab.
        if (signatureSource.equalsIgnoreCase("RUF"))
        {
          signaturePassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, true, mTools);
        } else
        {
          signaturePassword = samlSSOConfigPage.getString("pySignaturePassword");

          if (signaturePassword.startsWith("\t"))
          {
            signaturePassword = mTools.getPRCrypto().decrypt(signaturePassword);
            samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
          }

          signaturePassword = samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
        }

        final SAMLSOAPBindingHandler soapBindingHandler = SAMLSOAPBindingHandler.getInstance();
        soapBindingHandler.sign(logoutResponse, signatureKeyStore, signaturePassword, signatureAlias,
          mTools);
      }

      // The session info row for this session index is deleted only after the response is fully
      // built and signed; an earlier failure leaves it in place.
      NativeSQLUtils.deleteDataInstances("Data-Admin-SessionInfo", sessionKeys);

    } catch (final Exception e) {

      oLog.error("Caught Exception while creating SAML2 Logout Response", e);
      throw new PRRuntimeException("Unable to create SAML2 Logout Response " + e.getMessage(), e);
    }

    return logoutResponse;
  }


  /**
   * This method processes the LogoutResponse received from the identity provider
   *
   *
   * @param responseMessage
   * @param samlSSOConfigPage
   * @return
   */
  @Override
  public String processLogoutResponse(String responseMessage, ClipboardPage samlSSOConfigPage) {
    // The two signature flags together decide the first failure case below, a signed message whose
    // check failed; a message with no signature of either kind skips signature checks entirely.
    boolean isSignedResponse = false;
    boolean isValidSignature = false;

    String trustStore = null;

    String processResult = null;
    InputStream tokenStream = null;
    LogoutResponse response = null;
    XMLObject unMarshallMessage_obj = null;

    if (responseMessage == null) {

      throw new PRRuntimeException("Unable to Process logout response. Response message can not be null");
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Response message received : " + responseMessage);
    }

    String errMsg=null;

    try {
      ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
      AbstractSAMLBindingHandler samlBindingHandler = null;
      // The handler follows the configured single logout binding; only the Redirect, POST and SOAP
      // URNs select one, compared ignoring case.
      String logoutProtocolBinding = samlSSOConfigPage.getString("pySingleLogoutProtocolBinding");
      if(logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {
        samlBindingHandler = SAMLRedirectBindingHandler.getInstance();
      }else if(logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"))
      {
        samlBindingHandler = SAMLPostBindingHandler.getInstance();
      }else if(logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:SOAP"))
      {
        samlBindingHandler = SAMLSOAPBindingHandler.getInstance();
      }
      // In HTTP Redirect binding signature value will be available in
      // query string parameter
      final String signatureStr = mTools.getParamValue("Signature");
      if(oLog.isDebugEnabled())
        oLog.debug("Received response signature : " + signatureStr);

      // if the signature string exists, then verify signature
      if (null != signatureStr && signatureStr.length() > 0) {
        // The detached-signature check rebuilds the signed query string as SAMLResponse=msg, then
        // &RelayState=rs only when a relay state is present, then &SigAlg=alg. With message M, no
        // relay state and algorithm A the string is SAMLResponse=M&SigAlg=A.
        isSignedResponse = true;
        trustStore = samlSSOConfigPageAPI.getStringIndirect("pyTruststore");
        final String signAlias = samlSSOConfigPageAPI.getStringIndirect("pyIDPSigningCertificateAlias");
        final String relayState = mTools.getParamValue("RelayState");
        final String sgnAlg = mTools.getParamValue("SigAlg");
        final StringBuffer sBuffer = new StringBuffer();
        sBuffer.append("SAMLResponse=");
        sBuffer.append(responseMessage);
        if (null != relayState && relayState.length() > 0) {
          sBuffer.append("&RelayState=");
          sBuffer.append(relayState);
        }
        sBuffer.append("&SigAlg=");
        sBuffer.append(sgnAlg);
        final String updateStr = sBuffer.toString();
        if(oLog.isDebugEnabled())
          oLog.debug("Constructed response string to verify signature : " + updateStr);

        // As the signature string might be url, we have to url decode it and
        // then verify the signature.
        final String urlDecodedSignatureStr = StringUtils.decodeURL(signatureStr);

        try {
          // A ValidationException is caught and its message kept in errMsg, so it can become the
          // result text in place of the generic invalid-signature message.
          isValidSignature = samlBindingHandler.verify(updateStr,urlDecodedSignatureStr,trustStore,signAlias,mTools);
        } catch (final ValidationException e) {
          errMsg = e.getMessage();
          isValidSignature = false;
        }

        if(oLog.isDebugEnabled())
          oLog.debug("Response Signature validity : " + isValidSignature);

      }

      // Decoding uses the same handler as the signature check and runs after it, so the detached
      // signature is checked against the message in its received form.
      tokenStream = samlBindingHandler.decode(responseMessage);

      unMarshallMessage_obj = unmarshallMessage(tokenStream);
      if (unMarshallMessage_obj instanceof LogoutResponse) {
        response = (LogoutResponse) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutResponse");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutResponse");
      }
      // An embedded XML signature is checked as well; when both a query signature and an embedded
      // one exist, the outcome of this second check replaces the first. The trust store is read
      // here with getString, while the alias uses getStringIndirect.
      if (response.isSigned()) {
        isSignedResponse = true;
        trustStore = samlSSOConfigPage.getString("pyTruststore");
        String signature_cert_alias = samlSSOConfigPageAPI.getStringIndirect("pyIDPSigningCertificateAlias");
        if(oLog.isDebugEnabled())
          oLog.debug("Extracted truststore : " + trustStore);
        try {
          samlBindingHandler.verify(response.getSignature(), trustStore, signature_cert_alias, mTools);
          isValidSignature=true;
        }
        catch (final ValidationException e) {
           errMsg = e.getMessage();
           isValidSignature=false;
        }

      }

      ClipboardPage samlDataPage = mTools.findPage("D_SamlSsoLoginInfo");

      if(samlDataPage == null){
        throw new PRRuntimeException("Unable to process Logout Request. SAML Assertion Info page is unavailable");
      }

      // The expected InResponseTo value is the logout request ID that createLogoutRequest took
      // from this same data page.
      String storedReqID = samlDataPage.getString("pyLogoutRequestID");

      // validate signature if the response is signed
      if (isSignedResponse && !isValidSignature) {
             if(oLog.isDebugEnabled())
               oLog.debug("LogoutResponse signature verification failed. ");
             if(!StringUtils.isBlank(errMsg)){
               processResult=errMsg;
             } else {
             processResult = "InvalidSignature : LogoutResponse signature verification failed.";
             }
      }else if(!response.getInResponseTo().equals(storedReqID)){

        if(oLog.isDebugEnabled())
          oLog.debug("LogoutResponse InResponseTo ID does not match with the requested logout message. ");
        processResult = "InvalidInResponseToID : LogoutResponse InResponseTo ID does not match"
            + " with the requested logout message.";

      } else {

        final String statusMsg = response.getStatus().getStatusCode().getValue();
        if(oLog.isDebugEnabled())
          oLog.debug("Response status received : " + statusMsg);

        // Modify the return msg as per the status msg
        if ("urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(statusMsg)) {
          processResult = "Success : Received a valid LogoutResponse";

        } else {
          processResult = "InvalidStatus : Received an invalid LogoutResponse with status : " + statusMsg;
        }

      }

      // The local session info row is deleted for every outcome that gets here, including an
      // invalid signature or a mismatched ID; only an exception skips it.
      deleteSAMLSessionInfoRecord();
    } catch (Exception e) {
      oLog.error("Caught Exception while processing SAML2 Logout Response from IdP ", e);
      throw new PRRuntimeException("Unable to process SAML2 Logout Response from IdP : " + e.getMessage(), e);
    }

    return processResult;
  }


  /**
   * Process the incoming single logout request.
   *
   * @param logoutRequest
   *          - the logout request
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return
   *           the result of processing the logout request
   */
  @Override
  public String processLogoutRequest(String logoutRequest, ClipboardPage samlSSOConfigPage) {

    // The session index and NameID flags start true and are cleared by failed lookups, but
    // isValidSignature starts false and only a passing check sets it, so a request with neither a
    // Signature parameter nor an embedded signature ends as InvalidSignature.
    boolean isSignedRequest = false;
    boolean isValidSignature = false;
    boolean isValidNameId=true;
    boolean isValidSessionIndex=true;

    String trustStore = null;

    String processResult = null;
    InputStream tokenStream = null;
    LogoutRequest request = null;
    XMLObject unMarshallMessage_obj = null;

    if (logoutRequest == null) {

      throw new PRRuntimeException("Unable to Process logout request. Logout request can not be null");
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Logout request message received : " + logoutRequest);
    }

    String errMsg = null;
    try {
      AbstractSAMLBindingHandler samlBindingHandler = null;
      // Unlike processLogoutResponse, the handler follows the binding the request arrived on,
      // taken from the LogoutProtocolBinding parameter; anything other than Redirect or POST uses
      // the SOAP handler.
      String logoutProtocolBinding = mTools.getParamValue("LogoutProtocolBinding");
      if(logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"))
      {
        samlBindingHandler = SAMLRedirectBindingHandler.getInstance();
      }else if(logoutProtocolBinding.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"))
      {
        samlBindingHandler = SAMLPostBindingHandler.getInstance();
      }else
      {
        samlBindingHandler = SAMLSOAPBindingHandler.getInstance();
      }

      // In HTTP-Redirect binding signature value will be available in
      // query string parameter
      final String signatureStr = mTools.getParamValue("Signature");
      if(oLog.isDebugEnabled())
        oLog.debug("Received request signature : " + signatureStr);

      // The request is decoded and parsed before any signature check, because the session index
      // and NameID lookups decide whether the signature checks run at all.
      tokenStream = samlBindingHandler.decode(logoutRequest);
      unMarshallMessage_obj = unmarshallMessage(tokenStream);
      if (unMarshallMessage_obj instanceof LogoutRequest) {
        request = (LogoutRequest) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
      }

      // Only the first SessionIndex is used. This session info lookup has no catch of its own, so
      // a DatabaseException fails the whole call, while a missing row only marks the session index
      // invalid.
      final String sessionIndexFromLogoutRequest = request.getSessionIndexes().get(0).getSessionIndex();
      Map<String, String> sessionKeys = new HashMap<String, String>();
      sessionKeys.put("pySessionIndex", sessionIndexFromLogoutRequest);

      Set<String> columnsList = new HashSet<String>();
      columnsList.add("pxObjClass");
      columnsList.add("pySessionIndex");
      ClipboardPage sessionInfo = getSSODataInstance("Data-Admin-SessionInfo", sessionKeys, columnsList);

      if(sessionInfo == null){
          isValidSessionIndex = false;
      }else{

        final String nameIDFromLogoutRequest;
        final EncryptedID encryptedID = request.getEncryptedID();
        // An encrypted NameID must be decrypted before the node info lookup below, which needs the
        // plain value.
        if (null != encryptedID) {
          //Without a configured auth service, look it up through the Data-Admin-Security-SSO-SAML-NodeInfo
          //record so that its decryption keystore can be loaded
          if(samlSSOConfigPage == null || samlSSOConfigPage.getParentPage().getString("pyName").equals("")){
            // The lookup key holds a null NameID because the NameID is not yet known; the record
            // found supplies pyAuthServiceName, whose Data-Admin-AuthService page is loaded, its
            // pySAMLWebSSO page used as the config page, and the service page put on the thread as
            // AuthService.
            Map<String, String> requestorKeys = new HashMap<String, String>();
            requestorKeys.put("pySessionIndex", sessionIndexFromLogoutRequest);
            requestorKeys.put("pyNameID", null);
            Set<String> columnsList1 = new HashSet<String>();
            columnsList1.add("pxObjClass");
            columnsList1.add("pySessionIndex");
            columnsList1.add("pyNameID");
            columnsList1.add("pyAuthServiceName");

            ClipboardPage requestorInfoPage = getSSODataInstance("Data-Admin-Security-SSO-SAML-NodeInfo", requestorKeys, columnsList1);
            ClipboardPage authServicePage = getPageFromDatabase("Data-Admin-AuthService", new String[] {"pyName"}, new String[] {requestorInfoPage.getString("pyAuthServiceName")});
            samlSSOConfigPage = authServicePage.getPage("pySAMLWebSSO");
            final IPRThread prthread= (IPRThread) mTools.getThread();
            prthread.putPage("AuthService", authServicePage);
          }
          final ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
          final String decryptionKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionKeystore");
          String decryptionAlias=null;
          String decryptionPassword=null;
          // Decryption credentials are read only when a decryption keystore is configured;
          // otherwise alias and password stay null when passed to getSAMLDecrypter. The password
          // follows the signing-password rule, with false passed to getRUFPassword and
          // pyDecryptionPassword decrypted and written back when it starts with a tab.
          if(!decryptionKeyStore.equals(""))
          {
            decryptionAlias = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionUser");
            final String decryptionPasswordSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalDecryptionPasswordSource");
            if(decryptionPasswordSource.equalsIgnoreCase("RUF"))
              {
              decryptionPassword =  SAMLHelper.getRUFPassword(samlSSOConfigPage, false, mTools);
              }else
              {
              decryptionPassword = samlSSOConfigPage.getString("pyDecryptionPassword");
              if(decryptionPassword.startsWith("\t"))
              {
                decryptionPassword = mTools.getPRCrypto().decrypt(decryptionPassword);
                samlSSOConfigPage.putString("pyDecryptionPassword", decryptionPassword);
              }
                decryptionPassword = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionPassword");
              }
          }

          if(oLog.isDebugEnabled())
            oLog.debug("Decrypting NameID in the incoming <LogoutRequest>");
          final Decrypter samlDecrypter=SAMLv2ResponseProtocolValidator.getSAMLDecrypter(decryptionKeyStore, decryptionAlias, decryptionPassword, mTools);
          // The decrypted object is cast to NameID, and its value is used exactly like a plain
          // NameID from here on.
          nameIDFromLogoutRequest=((NameID)samlDecrypter.decrypt(encryptedID)).getValue();
        } else {
          nameIDFromLogoutRequest=request.getNameID().getValue();
        }

        // The node info record must match both the session index and the NameID; a match ties the
        // request to one requestor, while a miss marks the NameID invalid and skips both signature
        // checks.
        Map<String, String> requestorKeys = new HashMap<String, String>();
        requestorKeys.put("pySessionIndex", sessionIndexFromLogoutRequest);
        requestorKeys.put("pyNameID", nameIDFromLogoutRequest);
        Set<String> columnsList2 = new HashSet<String>();
        columnsList2.add("pxObjClass");
        columnsList2.add("pySessionIndex");
        columnsList2.add("pyNameID");
        columnsList2.add("pyAuthServiceName");
        columnsList2.add("pyRequestorID");
        ClipboardPage requestorInfoPage = getSSODataInstance("Data-Admin-Security-SSO-SAML-NodeInfo", requestorKeys, columnsList2);

        //the node info record is required to identify the requestor to log out
        if(requestorInfoPage == null){
          isValidNameId = false;
        }else{

          //Load the auth service named in the node info record when no configured one is available
          if(sessionInfo != null && (samlSSOConfigPage == null || samlSSOConfigPage.getParentPage() != null &&
          samlSSOConfigPage.getParentPage().getString("pyName").equals(""))){
            final String authServiceName = requestorInfoPage.getString("pyAuthServiceName");
            final ClipboardPage authServicePage = getPageFromDatabase("Data-Admin-AuthService", new String[] {"pyName"}, new String[] {authServiceName});
            samlSSOConfigPage = authServicePage.getPage("pySAMLWebSSO");
            final IPRThread prthread= (IPRThread) mTools.getThread();
            prthread.putPage("AuthService", authServicePage);

          }


          // These parameters pass the matched requestor ID and session index to later steps;
          // createLogoutResponse reads pyRequestorId to choose which requestor to terminate.
          mTools.
            putParamValue("pyRequestorId", requestorInfoPage.getString("pyRequestorID"));
          mTools.putParamValue("pySessionIndex", sessionIndexFromLogoutRequest);

          // The detached signature uses SAMLRequest= as the leading key and otherwise the same
          // layout as the response path, e.g. SAMLRequest=R&RelayState=S&SigAlg=A when relay state
          // S is present. A null trust store is refused before verifying.
          if (null != signatureStr && signatureStr.length() > 0) {
            isSignedRequest = true;
            trustStore = ((ClipboardPageAPI) samlSSOConfigPage).getStringIndirect("pyTruststore");
            final String signAlias = ((ClipboardPageAPI) samlSSOConfigPage).
              getStringIndirect("pyIDPSigningCertificateAlias");

            if (trustStore == null) {
              throw new PRRuntimeException("Trust store cannot be null");
            }

            final String relayState = mTools.getParamValue("RelayState");
            final String sgnAlg = mTools.getParamValue("SigAlg");
            final StringBuffer sBuffer = new StringBuffer();
            sBuffer.append("SAMLRequest=");
            sBuffer.append(logoutRequest);
            if (null != relayState && relayState.length() > 0) {
              sBuffer.append("&RelayState=");
              sBuffer.append(relayState);
            }
            sBuffer.append("&SigAlg=");
            sBuffer.append(sgnAlg);
            final String updateStr = sBuffer.toString();
            if(oLog.isDebugEnabled())
              oLog.debug("Constructed request string to verify signature : " + updateStr);

            final String urlDecodedSignatureStr = StringUtils.decodeURL(signatureStr);
            try {
              isValidSignature = samlBindingHandler.verify(updateStr,urlDecodedSignatureStr,trustStore,signAlias,mTools);
            }
            catch (final ValidationException e) {
                    errMsg = e.getMessage();
                   isValidSignature=false;
            }
            if(oLog.isDebugEnabled())
              oLog.debug("Request Signature validity : " + isValidSignature);
          }
          // The embedded signature is checked after the detached one and its outcome replaces it;
          // the alias here is read with getString rather than getStringIndirect.
          if (request.isSigned()) {
            isSignedRequest = true;
            trustStore = ((ClipboardPageAPI) samlSSOConfigPage).getStringIndirect("pyTruststore");
            if(oLog.isDebugEnabled())
              oLog.debug("Extracted truststore : " + trustStore);
            try {
              String signature_cert_alias = samlSSOConfigPage.getString("pyIDPSigningCertificateAlias");
              samlBindingHandler.verify(request.getSignature(), trustStore, signature_cert_alias, mTools);
                isValidSignature=true;
            }
            catch (final ValidationException e) {
                 errMsg = e.getMessage();

                   isValidSignature=false;
            }
          }
        }
      }
      // determine the result of the logout request validation
      if(!isValidSessionIndex){
          if(oLog.isDebugEnabled())
              oLog.debug("Session ID does not match with the requested logout message.");
            processResult = "InvalidSessionIndexID : Session ID does not match with the requested logout message.";

      }else if(!isValidNameId){
          if (oLog.isDebugEnabled())
            oLog.debug("LogoutRequest NameID verification failed. ");
          processResult = "InvalidNameID : LogoutRequest NameID verification failed.";

      }
      else if (!isValidSignature) {
          if(!StringUtils.isBlank(errMsg)){
                   processResult=errMsg;
                 }else{

          processResult = "InvalidSignature : LogoutRequest signature verification failed.";
      }
          if (oLog.isDebugEnabled())
            oLog.debug("LogoutRequest signature verification failed. ");
      }
      else {

        if (oLog.isDebugEnabled())
          oLog.debug("Received a valid LogoutRequest message.");
        processResult = "Success : Received a valid LogoutRequest";
      }

      return processResult;

    } catch (Exception e) {

      oLog.error("Caught Exception while processing SAML2 Logout Request from IdP ", e);
      throw new PRRuntimeException("Unable to process SAML2 Logout Request from IdP : "
          + e.getMessage(), e);

    }
  }

  /**
   * Returns the SessionIdx from the logout request
   *
   * @param logoutRequest
   * @param logoutBinding
   * @return
   */
  @Override
  public String getSessionIdxFromLogoutRequest(String logoutRequest,String logoutBinding){
    InputStream tokenStream;
    LogoutRequest request = null;
    XMLObject unMarshallMessage_obj = null;
    String sessionIdx = null;
    try {

      // Only the exact HTTP-POST URN, compared case-sensitively, selects POST decoding; every
      // other value, null included, is decoded as HTTP-Redirect.
      if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(logoutBinding)){
        tokenStream = SAMLPostBindingHandler.getInstance().decode(logoutRequest);
      }else{

        tokenStream = SAMLRedirectBindingHandler.getInstance().decode(logoutRequest);
      }

      unMarshallMessage_obj = unmarshallMessage(tokenStream);
      if (unMarshallMessage_obj instanceof LogoutRequest) {
        request = (LogoutRequest) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutRequest");
  }

      // Returns only the first SessionIndex; a request with none makes get(0) throw, and the catch
      // reports that as a processing error.
      sessionIdx = request.getSessionIndexes().get(0).getSessionIndex();
    } catch (Exception e) {
      oLog.error("Caught Exception while processing SAML2 Logout request", e);
      throw new PRRuntimeException("Unable to process SAML2 Logout request : "
          + e.getMessage(), e);

    }
    return sessionIdx;
  }
  /**
   * Returns the inreponseto value from the logout response
   *
   * @param logoutResponse,logoutbinding
   * @return
   */
  @Override
  public String getInResponseToIDFromLogoutResponse(String logoutResponse,
      String logoutbinding) {
    InputStream tokenStream;
    LogoutResponse response = null;
    XMLObject unMarshallMessage_obj = null;
    String inResponseToID = null;
    try {
      // The default is the reverse of getSessionIdxFromLogoutRequest: only the exact HTTP-Redirect
      // URN uses Redirect decoding, and everything else, null included, is decoded as POST.
      if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(logoutbinding)){
        tokenStream = SAMLRedirectBindingHandler.getInstance().decode(logoutResponse);
      }else
      {
        tokenStream = SAMLPostBindingHandler.getInstance().decode(logoutResponse);
      }

      unMarshallMessage_obj = unmarshallMessage(tokenStream);
      if (unMarshallMessage_obj instanceof LogoutResponse) {
        response = (LogoutResponse) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutResponse");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to LogoutResponse");
  }
      // No validation is done here; the InResponseTo value is returned as found, possibly null.
      inResponseToID = response.getInResponseTo();
    } catch (Exception e) {
      oLog.error("Caught Exception while processing SAML2 Logout Response from IdP ", e);
      throw new PRRuntimeException("Unable to process SAML2 Logout Response from IdP : "
          + e.getMessage(), e);

    }
    return inResponseToID;
  }

  /**
   * Method is called upon receiving the SAML2 Artifact to generate the Artifact Resolve
   * request if the binding is HTTP Artifact.
   *
   * @param artifactIdString
   *          - the artifact ID string
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return - resolve request string
   */
  @Override
  public String generateArtifactResolveRequest(String artifactIdString, ClipboardPage samlSSOConfigPage) {
    if (oLog.isDebugEnabled())
      oLog.debug("Generating artifact resolve request.");
    // The SP identifier and the IdP artifact resolution URL are both required; a missing one stops
    // the call before any object is built.
    final ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
    String spEntityId = samlSSOConfigPageAPI.getStringIndirect("pySPIdentifier");

    if (spEntityId == null || spEntityId.length() == 0) {
      LogContext.pop();

    throw new PRRuntimeException("Unable to build Authentication Request. No value specified for SP entity ID");

    }

    String idpArtifactResolutionServiceURL = samlSSOConfigPageAPI.
    getStringIndirect("pyIdPArtifactResolutionServiceURL");

    if (idpArtifactResolutionServiceURL == null || idpArtifactResolutionServiceURL.length() == 0) {
      LogContext.pop();

    throw new PRRuntimeException(
        "Unable to build Authentication Request. No value specified for IdP's Artifact Resolution Service");

  }

   final boolean signAuthnRequest = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");

    if (oLog.isDebugEnabled())
      oLog.debug("Building the ArtifactResolve request for Issuer = " + spEntityId
          + " with IDP's ARS location = " + idpArtifactResolutionServiceURL);

    String artifactResolveStr = null;

    try {
      ArtifactResolve artifactResolve = buildXMLObject(ArtifactResolve.class);
      Issuer issuer = SAMLHelper.createIssuer(spEntityId);

      artifactResolve.setIssuer(issuer);

      artifactResolve.setIssueInstant(new DateTime());

      // The new request ID is stored in the ArtifactResolveID parameter, and
      // processArtifactResolveResponse reads it back for its response validator, so both calls
      // must share the same parameter page.
      final String artifactResolveId = getSecureRandomID();
      artifactResolve.setID(artifactResolveId);
      //Need to get this ID during processing of the ArtifactResponse
      mTools.putParamValue("ArtifactResolveID", artifactResolveId);
      if(oLog.isDebugEnabled())
      oLog.debug("Artifact Resolve Request's ID value : " + artifactResolveId);
      artifactResolve.setDestination(idpArtifactResolutionServiceURL);

      // Built Artifact object
      final Artifact artifact = buildXMLObject(Artifact.class);
      // The artifact string is placed unchanged into the Artifact element.
      artifact.setArtifact(artifactIdString);

      artifactResolve.setArtifact(artifact);

      // The signing flag is the general pyIsSigningDisabled setting, with no binding exception as
      // for authentication requests; the signature is applied with the HTTP-POST handler after the
      // same password resolution as elsewhere.
      if (signAuthnRequest) {
        if(oLog.isDebugEnabled())
          oLog.debug("Timestamp:"+System.nanoTime()+":Timestamp. keystore instance retrieval for Signing authentication request");
        oLog.debug("Signing authentication request.");
        final String signatureKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyKeystore");
        final String signatureAlias = samlSSOConfigPageAPI.getStringIndirect("pySignatureUser");
        String signaturePassword = null;
        final String signatureSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");

        if (signatureSource.equalsIgnoreCase("RUF")) {
          signaturePassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, true, mTools);
        } else {
          signaturePassword = samlSSOConfigPage.getString("pySignaturePassword");

          if (signaturePassword.startsWith("\t")) {
            signaturePassword = mTools.getPRCrypto().decrypt(signaturePassword);
            samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
          }
          signaturePassword = samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
        }

        final SAMLPostBindingHandler samlBindingHandler = SAMLPostBindingHandler.getInstance();
        samlBindingHandler.sign(artifactResolve, signatureKeyStore, signaturePassword, signatureAlias,
            mTools);
        if(oLog.isDebugEnabled())
          oLog.debug("Timestamp:"+System.nanoTime()+":Timestamp.keystore instance retrieval successful for Signing authentication request");
      }
      // The result is the serialized XML with no Base64 or URL encoding applied.
      artifactResolveStr = getSAMLObjectASString(artifactResolve);

      if (oLog.isDebugEnabled())
        oLog.debug("ArtifactResolve request : " + artifactResolveStr);

    } catch (Exception e) {
      LogContext.pop();

      oLog.error("Caught Exception while generating SAML2 Artifact Resolve Request ", e);
      throw new PRRuntimeException(
          "Unable to generate SAML2 Artifact Resolve Request : " + e.getMessage(), e);

    }
    return artifactResolveStr;
  }

  /**
   * Validates the received artifact response and provides the saml response string
   * encoded with base64 and followed by url encoding.
   *
   * @param artifactRespString
   *          - the artifact response string received
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return - SAML Response token corresponding to the artifact ID
   */
  @Override
  public String processArtifactResolveResponse(String artifactRespString, ClipboardPage samlSSOConfigPage) {
    SAMLObject samlObj = null;
    String samlResponseStr = null;

    try {
      if (oLog.isDebugEnabled())
        oLog.debug("Artifact Response received : " + artifactRespString);

      // The response is plain XML, not binding-encoded, so it is parsed directly; getBytes() uses
      // the platform default charset.
      InputStream artifactRespStream = new ByteArrayInputStream(artifactRespString.getBytes());

      ArtifactResponse artifactResponse = null;
      XMLObject unMarshallMessage_obj = unmarshallMessage(artifactRespStream);
      if (unMarshallMessage_obj instanceof ArtifactResponse) {
        artifactResponse = (ArtifactResponse) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to ArtifactResponse");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to ArtifactResponse");
      }

      // ID of the ArtifactResolve request, read from the "ArtifactResolveID" parameter
      String artifactResolveReqId = mTools.getParamValue("ArtifactResolveID");

      if(oLog.isDebugEnabled())
        oLog.debug("Artifact Resolve Request's ID value : " + artifactResolveReqId);

      ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
      String idpEntityId = samlSSOConfigPageAPI.getStringIndirect("pyIDPIdentifier");

      // The validator gets the IdP identifier and the stored resolve request ID, and validation
      // happens before the embedded message is read.
      SAMLValidator samlValidator = new SAMLv2ArtifactResponseValidator(idpEntityId,artifactResolveReqId);
      samlValidator.validate(artifactResponse, samlSSOConfigPage,  mTools);
      //Fetch SAML response from the ArtifactResponse object
      samlObj = artifactResponse.getMessage();
      // The SAML message carried inside the ArtifactResponse is the one returned; a response
      // without one is an error.
      if (samlObj == null) {
        LogContext.pop();
        throw new PRRuntimeException(
            "No SAML Response token found in Artifact Response");
      }

      samlResponseStr = getSAMLObjectASString(samlObj);

      // The message is serialized, Base64-encoded from the string's default-charset bytes, then
      // URL-encoded as UTF-8, so a + or = in the Base64 text comes back as %2B or %3D.
      samlResponseStr = Base64Util.encodeToString(samlResponseStr.getBytes());
      samlResponseStr = URLEncoder.encode(samlResponseStr, "UTF-8");

      if (oLog.isDebugEnabled())
        oLog.debug("Base64 + URL encoded SAMLResponse token : " + samlResponseStr);

    } catch (Exception e) {
      LogContext.pop();
      oLog.error("Caught Exception while processing SAML2 Artifact Resolve Response ", e);
      throw new PRRuntimeException(
          "Unable to process SAML2 Artifact Resolve Response : " + e.getMessage(), e);
    }

    return samlResponseStr;
  }

  /**
   * This method generates the artifact ID for the saml Request
   *
   * @param samlSSOConfigPage
   *          - SAML SSO config page
   * @return - artifact ID
   */
  @Override
  public String generateArtifactId(ClipboardPage samlSSOConfigPage) {
    String artifactId = null;

    try{
    // Only wraps failures from SAMLArtifactBindingHandler as PRRuntimeException with the cause
    // kept.
    artifactId = SAMLArtifactBindingHandler.getInstance().generateArtifactId(samlSSOConfigPage);
    } catch (Exception e) {
      oLog.error("Caught Exception while generating SAML2 Artifact ID ", e);
      throw new PRRuntimeException(
          "Unable to generate SAML2 Artifact ID : " + e.getMessage(), e);
    }

    return artifactId;
  }

  /**
   * This method processes the ArtifactResolve request in Identity Provider SP and generates a valid
   * ArtifactResponse in response to the received ArtifactResolve request.
   *
   * @param artifactResolveReqString
   *          - the artifactResolve XML string
   * @return - ArtifactResponse XML String
   */
  @Override
  public String processArtifactResolveRequest(String artifactResolveReqString) {
    // Errors before the validation step are collected in errorStatusMessage instead of thrown, and
    // the last assignment wins; the response is still built with a Success status code plus a
    // StatusMessage carrying that text. Failures after validation, such as building or signing,
    // are thrown.
    String artifactResponseStr = null;
    ArtifactResolve artifactResolveReq = null;
    String artifactId = null;
    String idpEntityId = null;
    boolean signAuthnRequest = false;

    String errorStatusMessage = null;
    AuthnRequest authnReq = null;
    ClipboardPage samlSSOConfigPage = null;
     String authServiceName = null;
     String tenantID = null;
    try {
      if (oLog.isDebugEnabled())
        oLog.debug("Processing artifact resolve request : " + artifactResolveReqString);

      InputStream artifactResolveReqStream = new ByteArrayInputStream(artifactResolveReqString.getBytes());

      XMLObject unMarshallMessage_obj = unmarshallMessage(artifactResolveReqStream);
      if (unMarshallMessage_obj instanceof ArtifactResolve) {
        artifactResolveReq = (ArtifactResolve) unMarshallMessage_obj;
      } else {
        oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to ArtifactResolve");
        throw new PRRuntimeException(
            "Caught Exception while unmarshalling message due to type mismatch from XMLObject to ArtifactResolve");
      }

      Artifact artifact = artifactResolveReq.getArtifact();
      if (artifact != null) {
        artifactId = artifact.getArtifact();
      }
      ClipboardPage authnRequestContextPage = null;
      ClipboardPage authServicePage = null;
      if (artifactId != null) {
        ParameterPage paramPage = new ParameterPage();
        Map<String, String> authReqMap = new HashMap<String, String>();
        // The artifact ID is the key of the stored authentication request context row.
        authReqMap.put("pyUniqueRequestAuthId", artifactId);

        oLog.debug("Look up for SAMLv2Constants.AUTH_REQ_ID_KEY ");
        try {

          Set<String> columnsList = new HashSet<String>();
          columnsList.add("pxObjClass");
          columnsList.add("pyAuthServiceName");
          columnsList.add("pyUniqueRequestAuthId");
          authnRequestContextPage = getSSODataInstance("Data-Admin-Security-SSO-SAML-AuthRequestContext", authReqMap, columnsList);
          oLog.debug("Found 'Data-Admin-Security-SSO-SAML-AuthRequestContext'' instance for the received artifact ID");
        } catch (DatabaseException dbe) {
          oLog.error("Caught exception while opening database instance for Auth request ", dbe);
          errorStatusMessage = "ArtifactId is not found in Database";
        }
        // The context row is deleted right after the lookup, found or not, so each artifact ID can
        // be resolved only once.
        NativeSQLUtils.deleteDataInstances("Data-Admin-Security-SSO-SAML-AuthRequestContext", authReqMap);

        if (authnRequestContextPage != null) {

          authServiceName = authnRequestContextPage.getString("pyAuthServiceName");

          tenantID = authnRequestContextPage.getString("pzTenantID");
          paramPage = new ParameterPage();

          paramPage.putString("pyName", authServiceName);
          paramPage.putString("pxObjClass", "Data-Admin-AuthService");

          try {

            oLog.debug("Opening Auth Service instance : " + authServiceName + "  corresponds to received artifact ID");
            // The auth service is opened by pyName and class; a failure is logged and recorded as
            // the status message, not thrown.
            authServicePage = mTools.getDatabase().open(paramPage, false);
            oLog.debug("Found AuthService instance for the received artifact ID");
          } catch (Exception dbe) {
            oLog.error("Caught exception while opening database instance for Auth Service ", dbe);
            errorStatusMessage = "Caught exception while opening database instance for Auth Service";
          }

          if (authServicePage != null) {

            samlSSOConfigPage = authServicePage.getPage("pySAMLWebSSO");
          } else {
            errorStatusMessage = "AuthService is not found in PRPC SP Database";
          }
          // A new AuthnRequest is built from the service's config page, serialized, and
          // unmarshalled again, so the object embedded in the response comes from parsed XML.
          AuthnRequest authnRequestObj = createAuthenticationRequest(samlSSOConfigPage);
          String authnRequest = getSAMLObjectASString(authnRequestObj);
          if (authnRequest != null && authnRequest.length() > 0) {
            if (oLog.isDebugEnabled())
              oLog.debug("Persisted AuthnRequest message : " + authnRequest);

            InputStream authnReqStream = new ByteArrayInputStream(authnRequest.getBytes());

            unMarshallMessage_obj = unmarshallMessage(authnReqStream);
            if (unMarshallMessage_obj instanceof AuthnRequest) {
              authnReq = (AuthnRequest) unMarshallMessage_obj;
            } else {

              oLog.error("Caught Exception while unmarshalling message due to type mismatch from XMLObject to AuthnRequest");
              throw new PRRuntimeException(
                  "Caught Exception while unmarshalling message due to type mismatch from XMLObject to AuthnRequest");
            }
          } else {
            errorStatusMessage = "AuthnRequest message is not found for the received ArtifactId";
          }
        } else {
          errorStatusMessage = "ArtifactId is not found in Database";
        }
      } else {
        errorStatusMessage = "ArtifactId is not found in the ArtifactResolve request";
      }
      // This second check overrides any earlier message: with no auth service page the text
      // becomes "AuthService is not found in Database", so an ArtifactResolve without an artifact
      // ends with this message rather than the artifact one.
      if (authServicePage != null) {
        samlSSOConfigPage = authServicePage.getPage("pySAMLWebSSO");
      } else {
        errorStatusMessage = "AuthService is not found in Database";
      }
    } catch (Exception e) {
      oLog.error("Caught Exception while parsing SAML2 Artifact Resolve Request ", e);
      errorStatusMessage = "Caught Exception while parsing SAML2 Artifact Resolve Request : " + e.getMessage();
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Error status message : " + errorStatusMessage);

    // From here a config page from the auth service is required: its SP identifier must be present
    // and becomes the response's Issuer.
    final ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
    String spEntityId = samlSSOConfigPageAPI.getStringIndirect("pySPIdentifier");
    if (spEntityId == null || spEntityId.length() == 0) {

      throw new PRRuntimeException(
          "Unable to build Authentication Request. No value specified for the SP entity ID");

    }

    signAuthnRequest = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");

    idpEntityId = samlSSOConfigPageAPI.getStringIndirect("pyIDPIdentifier");

    if (oLog.isDebugEnabled())
      oLog.debug("Generating artifact resolve response for SP issuer : " + spEntityId + "  & IdP issuer : "
          + idpEntityId);

    try {

      // call saml validator validate artifactresolve request
      try
       {
        // A validation failure becomes the status message and drops the AuthnRequest, so the
        // response then carries no embedded message.
        SAMLValidator samlValidator = new SAMLv2ArtifactResolveRequestValidator(idpEntityId);
        samlValidator.validate(artifactResolveReq, samlSSOConfigPage,  mTools);
      } catch (Exception e) {
        oLog.error("Caught Exception while validating the SAML2 Artifact Resolve Request ", e);
        errorStatusMessage = e.getMessage();
        authnReq = null;
      }

      String artifactResolveReqID = artifactResolveReq.getID();
      ArtifactResponse artifactResponse = buildXMLObject(ArtifactResponse.class);
      artifactResponse.setIssueInstant(new DateTime());
      final String artifactResponseId = getSecureRandomID();
      artifactResponse.setID(artifactResponseId);
      // The response answers the resolve request's ID and gets a fresh random ID of its own.
      artifactResponse.setInResponseTo(artifactResolveReqID);
      Issuer issuer = SAMLHelper.createIssuer(spEntityId);
      artifactResponse.setIssuer(issuer);
      Status status=buildXMLObject(Status.class);
      StatusCode statusCode=buildXMLObject(StatusCode.class);
      // The status code is always Success; any error text is added only as a StatusMessage below.
      statusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
      status.setStatusCode(statusCode);
      if (errorStatusMessage != null) {
        if(oLog.isDebugEnabled())
          oLog.debug("Error status message : " + errorStatusMessage);
        StatusMessage statusMessage = buildXMLObject(StatusMessage.class);
        statusMessage.setMessage(errorStatusMessage);
        status.setStatusMessage(statusMessage);
      }
      artifactResponse.setStatus(status);

      // When a request is embedded, a new auth request context row is saved with
      // pyUniqueRequestAuthId from the config page and the service name, creation time and tenant
      // ID from the consumed context, so a later ArtifactResolve can find it.
      if (authnReq != null) {
        artifactResponse.setMessage(authnReq);
        //save the authentication request context with AuthRequestId
        //which can be referred during ArtifactResolve request processing
        ClipboardPage authReqContextPage = ((PegaThread) mTools.getThread()).createPageForPageNew(
            "Data-Admin-Security-SSO-SAML-AuthRequestContext", "authReqContextPage", false);

        authReqContextPage.putString("pyUniqueRequestAuthId",samlSSOConfigPage.
            getString("pyUniqueRequestAuthId"));
        authReqContextPage.putString("pyAuthServiceName", authServiceName);
        authReqContextPage.putString("pxCreateDateTime", mTools.getDateTimeUtils().
            formatDateTimeStamp(new Date()));
        authReqContextPage.putString("pzTenantID", tenantID);

        mTools.getDatabase().save(authReqContextPage, true, false);
      }

      // Signing follows pyIsSigningDisabled, uses the same password resolution as the other
      // signing paths, and applies the signature with the HTTP-POST handler.
      if (signAuthnRequest) {
        final String signatureKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyKeystore");
        final String signatureAlias = samlSSOConfigPageAPI.getStringIndirect("pySignatureUser");
        String signaturePassword = null;
        final String signatureSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");

        if (signatureSource.equalsIgnoreCase("RUF")) {
          signaturePassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, true, mTools);
        } else {
          signaturePassword = samlSSOConfigPage.getString("pySignaturePassword");

          if (signaturePassword.startsWith("\t")) {
            signaturePassword = mTools.getPRCrypto().decrypt(signaturePassword);
            samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
          }
          signaturePassword = samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
        }

        final SAMLPostBindingHandler samlBindingHandler = SAMLPostBindingHandler.getInstance();

        samlBindingHandler.sign(artifactResponse, signatureKeyStore, signaturePassword, signatureAlias,
            mTools);
      }
      artifactResponseStr = getSAMLObjectASString(artifactResponse);

      if (oLog.isDebugEnabled())
        oLog.debug("Generated artifact response : " + artifactResponseStr);

    } catch (Exception e) {
      oLog.error("Caught Exception while processing SAML2 Artifact Resolve Request ", e);
      throw new PRRuntimeException(
          "Unable to process SAML2 Artifact Resolve Request : " + e.getMessage(), e);
    }
    return artifactResponseStr;
  }

  /**
   * Gets the Service Provider Metadata URL created specific to the
   * authentication service instance.
   *
   * @param authServicePage
   *          - the auth service page
   * @return - metadata URL for the auth service instance
   */
  @Override
  public String createSPmetadataServiceURL(ClipboardPage authServicePage) {
    // The URL is the requestor context URI, then /PRRestService/, then in a multi-tenant setup the
    // URL-encoded tenant hash and a slash unless the tenant ID hash is shared, then
    // WebSSO/SAML/SPMetadata/ and the service name. For service Corp with no tenant segment the
    // path ends /PRRestService/WebSSO/SAML/SPMetadata/Corp.
    final  String tenantIDHash = ((IPRRequestor)mTools.getRequestor()).getTenantIDHash();
    final String tenantName = ((IPRRequestor)mTools.getRequestor()).getTenantIdentifier().getTenantName();
    String url = null;
    String encoding = null;
    // pyEncoding from the parameter page selects the encoding for the tenant hash; missing or
    // empty means UTF-8.
    if( mTools.getParameterPage() != null)
      encoding = mTools.getParameterPage().getString("pyEncoding");
    if(encoding == null)
      encoding = "";

    // Null is returned when no auth service page is given or no pxRequestor page is found; an
    // empty context URI is returned unchanged, without the service path.
    if(authServicePage != null){

      final String authServiceName = authServicePage.getString("pyName");
      ClipboardPage requestorPage = mTools.findPage("pxRequestor", false);
      if(requestorPage != null){

        url = requestorPage.getString("pxReqContextURI");
        if(url.length() > 0 ){

          url = url + "/PRRestService/";
          if(PREngineProvider.getData().isMultiTenantEnvironment())
          {
            String urlHash = PREngineProvider.getSession().getMultiTenantUtils().computeTenantHash(mTools.getThread(),
            tenantName);
            try
            {
              urlHash = URLEncoder.encode(urlHash, (encoding.equals("")) ? "UTF-8" : encoding);
            } catch (UnsupportedEncodingException e)
            {

              throw new PRRuntimeException("Unable to encode tenant hash", e);
            }
              if(!tenantIDHash.equals("shared")) {
                url = url + urlHash + "/";

            }

          }


          url = url +  "WebSSO/SAML/SPMetadata/" + authServiceName;

        }
      }
    }
    return url;
  }

  /**
   * Given a raw X509 certificate, create a {@link X509Data} object
   * @param clientCert
   * @return
   * @throws Exception
   */
  public  static X509Data createX509Data(final X509Certificate clientCert) throws Exception {
    byte[] clientCertBytes;
    try {
      // The certificate's encoded bytes are Base64-encoded into an XML-Signature X509Certificate
      // element, which is then wrapped in a new X509Data.
      clientCertBytes = clientCert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new PRRuntimeException("An error occurred while encoding certificate.", e);
    }
    String base64Cert = Base64.encodeBytes(clientCertBytes);
    // Uses the static QName builder, so this works without a constructed instance.
    org.opensaml.xml.signature.X509Certificate x509Certificate =
      (org.opensaml.xml.signature.X509Certificate)buildXMLObject(
      org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
    x509Certificate.setValue(base64Cert);
    X509Data x509Data = (X509Data)buildXMLObject(X509Data.DEFAULT_ELEMENT_NAME);
    x509Data.getX509Certificates().add(x509Certificate);
    return x509Data;
  }

  public  static KeyInfo createKeyInfo() {
    // Builds an empty KeyInfo element through the static QName builder.
    return (KeyInfo)buildXMLObject(KeyInfo.DEFAULT_ELEMENT_NAME);
  }

  /**
   * Builds an XMLObject with a given XMLObject name.
   *
   * @param objectName the XMLObject name to build.
   * @throws RuntimeException if an error occurs while building the object.
   * @return an XMLObject of the expected type.
   */
  @SuppressWarnings("unchecked")
  public static XMLObject buildXMLObject(QName objectName) {
   // Looks the builder up from Configuration on every call instead of the shared field, so only
   // class-load bootstrapping is needed; an unregistered name fails with
   // PRRuntimeException("builderNotFound").
   if (objectName == null) {
     throw new PRRuntimeException("XML Object name can not be null to build XML Object");
   }
   final XMLObjectBuilder builder = Configuration.getBuilderFactory().getBuilder(objectName);
   if (builder != null) {
     return builder.buildObject(objectName.getNamespaceURI(), objectName.getLocalPart(),
         objectName.getPrefix());
   }
   throw new PRRuntimeException("builderNotFound");
  }

  /**
   * Opens a database instance with the mentioned parameters.
   *
   * @param objClass The class of the database instance
   * @param paramNames The names of the parameters to be used as keys
   * @param paramValues The values of the parameters to be used as keys
   * @return The corresponding instance page
   */
  public ClipboardPage getPageFromDatabase(String objClass, String paramNames[], String paramValues[])
  {
    ClipboardPage page = null;

    // paramNames and paramValues are read as parallel arrays, so paramValues must be at least as
    // long; a null paramNames opens by class alone.
    ParameterPage paramPage = new ParameterPage();
    paramPage.putString("pxObjClass", objClass);
    for (int i = 0; ( paramNames != null && i < paramNames.length ); i++)
    {
      paramPage.putString(paramNames[i], paramValues[i]);
    }
    try
    {
      // Open failures are logged and reported as a null page rather than thrown.
      page = mTools.getDatabase().open(paramPage, false);
    } catch (Exception dbe)
    {
      oLog.error("Caught exception while opening database instance for" + objClass, dbe);
    }
    return page;
  }

  /**
   * Deletes the older records belonging to className till the specified lifetime.
   *
   * @param className
   *          The class of the database instances
   */
  @Override
  public void purgeSAMLartifacts(String className)
  {
    if(className != null){
      // The lifetime is in minutes: 30 by default, overridden by the saml/deletionTTL dynamic
      // setting when it is set and numeric, with a non-numeric value falling back to 30.
      // Data-Admin-SessionInfo always uses 24*60 = 1440 minutes, ignoring the setting.
      long cutOffDateVal = 30;
      String cutOfDateDSS = mTools.getSystemSettings().getDynamic("Pega-IntegrationEngine", "saml/deletionTTL");
      boolean validDSS = ((cutOfDateDSS == null) || (cutOfDateDSS.equals(""))) ? false : true;
      try
      {
        if(validDSS){
          cutOffDateVal = Long.parseLong(cutOfDateDSS);
          oLog.debug("Overriding the lifetime for webSSO instances to " + cutOffDateVal);
        }
      } catch(NumberFormatException nfe)
      {
        cutOffDateVal = 30;
      }

      //if the class is session then the time to live is 24 hours
      if("Data-Admin-SessionInfo".equalsIgnoreCase(className))
        cutOffDateVal = 24*60;

      // The cutoff is now minus minutes*60*1000 ms, so 30 minutes is 1,800,000 ms earlier; the
      // formatted timestamp goes to NativeSQLUtils.purgeInstancesForAgent with the class name.
      String cutoffDate = mTools.getDateTimeUtils().formatDateTimeStamp(new Date(new Date().getTime() - cutOffDateVal*60*1000));

      NativeSQLUtils.purgeInstancesForAgent(className, cutoffDate);
    }
    else
    {
      throw new PRRuntimeException(
          "Unable to Purge SAML Artifacts. No value specified for Class name");
    }
  }
  /**
  *
  * Retriving database instances with the given class name, records are fetched based on the
  * the given properties and the values in propMap.It connects to database and executes
  * a sql queries.
  *
  * @param className
  *
  * @param propMap
  *
  * @param propertyNames
  *
  * return ClipboardPage
  */
  @Override
 public ClipboardPage getSSODataInstance(final String className, final Map<String, String> propMap,
     final Set<String> propertyNames) throws DatabaseException {
    // Rows are matched on the key/value pairs in propMap, and only the columns named in
    // propertyNames are requested.
    return NativeSQLUtils.getDataInstance(className, propMap, propertyNames);
  }


  /**
   * Delete instances from specified class names, records are deleted based on the
   * the given properties and the values in propMap.It connects to database and executes
   * a sql queries.
   *
   * @param className
   * @param propMap
   * return void
   */
  @Override
  public void deleteSSOInstances(String className, Map<String, String> propMap) {
    NativeSQLUtils.deleteDataInstances(className,propMap);
  }
  /*
   * Deletes assertion session from logout request
   */
    @Override
  public void deleteSAMLSessionInfoRecord() {
    // Delete session info page
    ClipboardPage assertionInfoPage = mTools.findPage("D_SAMLAssertionDataPage");
    // The session index comes from the first AuthnStatement on D_SAMLAssertionDataPage, the same
    // source createLogoutRequest uses, and Data-Admin-SessionInfo rows with that index are
    // deleted.
    ClipboardPage authnStmts = null;
    authnStmts =
      assertionInfoPage.getProperty("AuthnStatement").getPageValue(1);
    String sessionIndex = authnStmts.getString("SessionIndex");
    Map<String, String> sessionKeys = new HashMap<String, String>();
    sessionKeys.put("pySessionIndex", sessionIndex);
    NativeSQLUtils.deleteDataInstances("Data-Admin-SessionInfo", sessionKeys);
  }


  /**
   * <p>
   * Generate a secure random ID for SAML requests and responses.
   *
   * </p>
   *
   * @return the generated SAML ID
   *
   */
  @Override
  public String getSecureRandomID() throws NoSuchAlgorithmException {
    return SAMLHelper.getSecureRandomID();
  }

  @Override
  /*
   * @Param AuthServiceType type of the auth service
   * @Return Always returns null
   */
  public List<String> getAuthPoliciesList(String aAuthServiceType) {
    return null;
  }

  @Override
  /*
   * @Param samlPage It is of type Auth Service, pageName is the reference name of that page
   */
  public boolean validateAuthService(ClipboardPage samlPage, PublicAPI aTools, String samlPageName) {

    return ValidateAuthService.validate(samlPage, aTools, samlPageName);
  }

  /**
   * parse and evaluate password based RUF expressions
   * @return
   */
  @Override
  public boolean parsePasswordRUFExpression(ClipboardPage samlPage, PublicAPI aTools, String samlPageName)
  {
    // The RUF settings are read from the child page named by samlPageName, while error messages
    // are attached to properties of the outer samlPage.
    ClipboardPage samlpage = samlPage.getPage(samlPageName);
    boolean status = true;

    try
    {
    // The signature and decryption expressions are handled in separate try blocks, so a failure in
    // one still lets the other run, and each failure sets the result to false. The cached pz
    // expression property is removed before re-parsing, so it is rebuilt from the current RUF
    // text.
    if (!samlpage.getString("pyOriginalSignaturePasswordRUF").isEmpty())
    {
      samlpage.remove("pzSAMLSignatureRUFExpression");
      ExpressionHelper.getInstance().parseAndEvaluateExpressionFromProperty(aTools, samlpage,
        "pyOriginalSignaturePasswordRUF");
    }
    }
    catch(Exception ex)
    {
      oLog.error("Failed to get password from RUF expression", ex);
      status = false;
      samlPage.getProperty("pyOriginalSignaturePasswordRUF").addMessage(
               "Failed to get password from RUF expression");
    }
    try
    {
      if (!samlpage.getString("pyOriginalDecryptionPasswordRUF").isEmpty())
      {
        samlpage.remove("pzSAMLDecryptRUFExpression");
        ExpressionHelper.getInstance().parseAndEvaluateExpressionFromProperty(aTools, samlpage,
          "pyOriginalDecryptionPasswordRUF");
      }
    }
    catch(Exception ex)
    {
      oLog.error("Failed to get password from RUF expression", ex);
      status = false;
      samlPage.getProperty("pyOriginalDecryptionPasswordRUF").addMessage(
               "Failed to get password from RUF expression");
    }
    return status;
  }
}
