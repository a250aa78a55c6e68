/*
 * Shared base for SAML 2.0 binding handlers. Subclasses supply message encoding, decoding, signing
 * and signature checks; this class builds the AuthnRequest from a configuration clipboard page,
 * inflates DEFLATE-compressed tokens and marshals XMLObjects to DOM. A static block fills the
 * shared SAMLv2Constants.xmlSingatureMAP when the class loads, so the algorithm translations exist
 * before any handler method runs. createSAMLAuthRequest is the entry point: it picks a path by the
 * runtime type of the handler passed in, calls createAuthenticationRequest, writes its output to
 * the parameter page and returns the name of the stream to render.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Abstract so each binding (artifact, redirect or POST) can supply its own transport encoding and
 * signature handling, while request building and inflation are shared by all of them.
 */
public abstract class AbstractSAMLBindingHandler {

	static {
		// Setting the signature method to maps
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA");
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				"SHA256withRSA");
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
				"SHA384withRSA");
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
				"SHA512withRSA");
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2000/09/xmldsig#rsa-md5", "MD5withRSA");
		SAMLv2Constants.xmlSingatureMAP.put(
				"http://www.w3.org/2000/09/xmldsig#dsa-sha1", "SHA1withDSA");

		// The same map is also filled in the reverse direction, from JCA signature name back to
		// XML-DSig URI, so one map answers lookups both ways; the two key sets never collide
		// because URIs and JCA names differ in form.
		SAMLv2Constants.xmlSingatureMAP.put("SHA1withRSA",
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		SAMLv2Constants.xmlSingatureMAP.put("SHA256withRSA",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		SAMLv2Constants.xmlSingatureMAP.put("SHA384withRSA",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		SAMLv2Constants.xmlSingatureMAP.put("SHA512withRSA",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		SAMLv2Constants.xmlSingatureMAP.put("MD5withRSA",
				"http://www.w3.org/2000/09/xmldsig#rsa-md5");
		SAMLv2Constants.xmlSingatureMAP.put("SHA1withDSA",
				"http://www.w3.org/2000/09/xmldsig#dsa-sha1");
	}

	private static final LogHelper oLog = new LogHelper(
			AbstractSAMLBindingHandler.class);

	// Provide version information for this file.
	private static final String VERSION = ModuleVersion
			.register("$Id: AbstractSAMLBindingHandler.java 138083 2015-05-29 05:53:03Z devuser $");

	/**
	 * Encodes the given {@link SAMLObject}.
	 * 
	 * @param response
	 *            SAMLObject to be encoded
	 * @return Encoded message ready for transport
	 */
	public abstract String encode(SAMLObject response);

	/**
	 * Decodes the SAML response and returns SAMLObject back.
	 * 
	 * @param encodedMessage
	 *            encoded message
	 * @return the decoded SAML message
	 * @throws UnsupportedEncodingException
	 *             problem occurred while encoding or de-coding any string
	 *             message.
	 */
	public abstract InputStream decode(String encodedMessage)
			throws UnsupportedEncodingException;

	/**
	 * Signs SAML object before forming the response.
	 * 
	 * @param signableObject
	 *            the object that will be signed
	 * @param aKeyAlias
	 *            the key alias
	 * @param aKeyPassword
	 *            the key password
	 * @param aSignatureAlgo
	 *            signature algorithm used for signing
	 * @throws KeyStoreException
	 *             key store exception
	 * @throws UnrecoverableEntryException
	 *             unrecoverable entry exception
	 * @throws NoSuchAlgorithmException
	 *             no such algorithm exception
	 * @throws NoSuchFieldException
	 *                 no such field exception 
	 * @throws IllegalAccessException
	 * 			 illegal access exception		
	 * @throws org.opensaml.xml.security.SecurityException
	 *             security exception
	 * @throws MarshallingException
	 *             marshalling exception
	 * @throws SignatureException
	 *             signature exception
	 */
	public abstract void sign(SignableSAMLObject signableObject,
			String aKeyAlias, String aKeyPassword, String aSignatureAlgo,
			PublicAPI mTools) throws NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException,
			NoSuchFieldException, IllegalAccessException,
			org.opensaml.xml.security.SecurityException,
			MarshallingException, SignatureException;

	/**
	 * Verifies the signature of the SAML message.
	 * 
	 * @param samlMessage
	 *            the SAML response message.
	 * @param aRelayState
	 *            the relay state
	 * @param signature
	 *            The signature data
	 * @param aSignatureAlgo
	 *            signature algorithm used for signing
	 * @return true if the signature is valid False, otherwise
	 * @throws DatabaseException
	 *             database exception
	 * @throws KeyStoreException
	 *             key store exception
	 * @throws NoSuchAlgorithmException
	 *             no such algorithm exception
	 * @throws InvalidKeyException
	 *             invalid key exception
	 * @throws java.security.SignatureException
	 *             signature exception
	 */
	public abstract boolean verify(String samlMessage, String aRelayState,
			String signature, String aSignatureAlgo, PublicAPI mTools) throws DatabaseException,
			KeyStoreException, NoSuchAlgorithmException, InvalidKeyException,
			java.security.SignatureException, ValidationException;

	/**
	 * Inflates a compressed token and returns its bytes as a stream; with noWrap true the Inflater
	 * expects raw DEFLATE data without a zlib header or checksum, with false it expects the zlib
	 * wrapper. Each pass reuses one output buffer, and full chunks are copied into a growing array
	 * until the data ends.
	 */
	public InputStream inflate(byte deflatedToken[], boolean noWrap)
			throws DataFormatException {
		InputStream is = null;
		Inflater inflater = null;
		try {

			// The Inflater holds native memory, so it is created inside the try and always
			// released by end() in the finally block, even when a DataFormatException is thrown.
			inflater = new Inflater(noWrap);
			inflater.setInput(deflatedToken);

			// 2x input byte length - to make room for data expansion.
			byte[] input = new byte[deflatedToken.length * 2];
			// inflatedToken starts as the same array as input; it is only replaced once a chunk
			// has been accumulated, and that identity is tested after the loop to decide whether a
			// prefix stream is needed.
			byte[] inflatedToken = input;
			int cummulatedBytes = 0;
			int inflatedBytes = 0;

			// Example: a 100-byte token gives a 200-byte buffer; if the data expands to 450 bytes,
			// the passes yield 200, 200 and 50, so cummulatedBytes reaches 400 and the final 50
			// stay in input.
			while (!inflater.finished()) {

				// inflate writes from the start of input on every pass, overwriting the previous
				// chunk, which is why unfinished chunks are copied out before the next pass.
				inflatedBytes = inflater.inflate(input);

				// The chunk from the pass that finishes the data is not copied; it stays in input
				// and becomes the tail stream after the loop.
				if (!inflater.finished()) {

					// Zero bytes while unfinished means the Inflater is stuck: out of input makes
					// the token truncated, any other cause ends the loop with only the bytes
					// accumulated so far.
					if (inflatedBytes == 0) {

						if (inflater.needsInput()) {
							throw new DataFormatException(
									"Inflater can not inflate all the token bytes");
						} else { // no progress possible. Do not process any
									// further.
							break;
						}

					} else { // (inflatedBytes > 0)

						// copy existing uncompressed data
						byte[] grownToken = new byte[input.length + cummulatedBytes];
						// grownToken is sized input.length + cummulatedBytes, which always leaves
						// room for the old bytes plus a chunk of at most input.length bytes.
						System.arraycopy(inflatedToken, 0, grownToken, 0,
								cummulatedBytes);
						System.arraycopy(input, 0, grownToken,
								cummulatedBytes, inflatedBytes);
						inflatedToken = grownToken;
						// cummulatedBytes counts only bytes copied into inflatedToken, never the
						// final chunk still held in input.
						cummulatedBytes += inflatedBytes;

					}

				}
			}

			is = new ByteArrayInputStream(input, 0, inflatedBytes);

			// When at least one chunk was accumulated, the result is the accumulated prefix
			// followed by the final chunk, so the caller reads the bytes in their original order;
			// in the 450-byte example that is 400 then 50.
			if (inflatedToken != input) {
				is = new SequenceInputStream(new ByteArrayInputStream(
						inflatedToken, 0, cummulatedBytes), is);
			}

		} finally {
			if (inflater != null) {
				inflater.end();
			}
		}

		return is;
	}

	/**
	 * Marshalls the XMLObject. If object is already created from retrieved XML
	 * file then returns back that otherwise handles the other scenarios.
	 * 
	 * @param object
	 *            Object to be marshalled
	 * @return marshalled object
	 * @throws MarshallingException
	 *             marshalling exception
	 */
	public Element marshallObject(XMLObject object)
			throws MarshallingException {
		// A DOM already cached on the object is returned as is, so marshalling is not repeated and
		// any signature already bound to that DOM stays unchanged.
		if (object.getDOM() == null) {
			// The factory comes from OpenSAML's global Configuration, which only holds marshallers
			// once the library has been bootstrapped.
			Marshaller marshaller = Configuration.getMarshallerFactory()
					.getMarshaller(object);

			if (marshaller == null) {
				throw new IllegalArgumentException("No unmarshaller for "
						+ object);
			}
			return marshaller.marshall(object);
		} else {
			return object.getDOM();
		}
	}

	/**
	 * Verifies the signature of the assertion.
	 * 
	 * @param signature
	 *            signature details of the assertion
	 * @param filePathParam
	 *            File path parameter
	 * @param pass
	 *            password
	 * @throws ValidationException
	 *             validation exception
	 * @throws KeyStoreException
	 *             key store exception
	 * @throws SecurityException
	 *             security exception
	 * @throws IllegalArgumentException
	 *             illegal argument exception
	 * @throws NoSuchFieldException
	 * 				no such field exception
	 * @throws IllegalAccessException
	 * 				illegal access exception
	 * @throws DOMException
	 * @throws SecurityException
	 * @throws SAMLException
	 * @throws CertificateException
	 */
	public abstract void verify(Signature signature, String filePathParam,
			String pass, PublicAPI mTools) throws ValidationException, KeyStoreException,
			org.opensaml.xml.security.SecurityException, DOMException,
			IllegalArgumentException, SecurityException,
			IllegalAccessException, NoSuchFieldException, SAMLException, CertificateException;
	

	/**
	 * Creates an authentication request for sending a query to the Identity
	 * Provider
	 * 
	 * @param samlSSOConfigPage
	 *            the SAML SSO configuration page
	 * @param authReqProtocolBinding
	 * 			  the authentication request protocol binding
	 * 
	 * @param signAuthnRequest
	 * 			  whether AuthnRequest should be signed or not
	 * 
	 * @param requestid
	 * 		      the request id
	 * 
	 * @return instance of authentication request
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws NoSuchAlgorithmException
	 */
	public AuthnRequest createAuthenticationRequest(ClipboardPage samlSSOConfigPage,
			String authReqProtocolBinding, boolean signAuthnRequest, String requestid) 
					throws NoSuchFieldException, IllegalAccessException, NoSuchAlgorithmException{

		// The page is cast to ClipboardPageAPI for getStringIndirect, so callers must pass a page
		// that implements that interface or a ClassCastException results.
		ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;

		// Get the SP entity Id.
		String spEntityId = samlSSOConfigPageAPI
				.getStringIndirect("pySPIdentifier");

		// A blank SP entity ID stops the build at once, because it is used as both the Issuer and
		// the NameIDPolicy SP name qualifier.
		if (StringUtils.isBlank(spEntityId)) {
			LogContext.pop();
			throw new PRRuntimeException(
					"Unable to build Authentication Request. No value specified for the SP entity ID");
		}

		// Get the ACS URL from the configuration.
		String assertionConsumerUrl = samlSSOConfigPageAPI
				.getStringIndirect("pyAssertionConsumerServiceURL");

		// Get the URL of the Identity Provider.
		String ssoServiceLocation = samlSSOConfigPageAPI
				.getStringIndirect("pySingleSignOnServiceURL");

		// Get the single sign on protocol binding.
		String ssoProtocolBinding = samlSSOConfigPage.getStringIfPresent(
				"pySPSingleSignOnProtocolBinding", true);

		// Runs before any SAML object is built, so an invalid configuration never leaves a partly
		// built request or a stored request ID.
		validateInputs(ssoServiceLocation, ssoProtocolBinding,
				authReqProtocolBinding);

		// Get whether Forced Authentication will happen or not.
		boolean forceAuthBoolean = samlSSOConfigPage.getParentPage().getBoolean(
				"pyForceAuthentication");

		if (oLog.isDebugEnabled()) {
			oLog.debug("Building the authentication request for Issuer = "
					+ spEntityId + " , IDP SSO Service = " + ssoServiceLocation
					+ "  , SSO Binding Protocol = " + ssoProtocolBinding
					+ "  , AuthnRequest Binding Protocol = "
					+ authReqProtocolBinding + "  , ACS URL = "
					+ assertionConsumerUrl + "  , Force authentication = "
					+ forceAuthBoolean + "  and is Signed = " + signAuthnRequest);
		}

		// Get the name ID policy
		String nameIDType = samlSSOConfigPage.getStringIfPresent(
				"pyNameIDType", true);

		// The page holds a NameIDType constant name rather than a URI; for example "TRANSIENT" is
		// replaced by the value of NameIDType.TRANSIENT. An empty value skips the lookup and later
		// leaves the NameIDPolicy out.
		if (nameIDType != null && nameIDType.length() > 0) {
			nameIDType = getNameIDTypeValue(nameIDType);
		}

		// Get the authentication context
		String authnContextClassRefStr = samlSSOConfigPage.getStringIfPresent(
				"pyAuthenticationContext", true);

		// Works like the name ID lookup, but against the constants of AuthnContext; an empty value
		// leaves out the RequestedAuthnContext element.
		if (authnContextClassRefStr != null
				&& authnContextClassRefStr.length() > 0) {
			authnContextClassRefStr = getAuthnContextTypeValue(authnContextClassRefStr);
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Name ID Type : " + nameIDType
					+ "   Authn Context Class Reference : "
					+ authnContextClassRefStr);
		}

		String id = requestid;

		if (oLog.isDebugEnabled()) {
			oLog.debug("AuthnRequest ID : " + id);
		}

		// The request ID comes from the caller, which in createSAMLAuthRequest is a fresh secure
		// random ID for each request.
		AuthnRequest authnRequest = (AuthnRequest) SAMLHelper
				.buildXMLObject(AuthnRequest.class);
		authnRequest.setID(id);

		// Store the AuthnRequest ID on the configuration page
		samlSSOConfigPage.putString("pyUniqueRequestAuthId", id);
		
		authnRequest.setIssuer(SAMLHelper.createIssuer(spEntityId));
		authnRequest.setIssueInstant(new DateTime());

		// NameIDPolicy is only added when a format resolved; AllowCreate true lets the IdP create
		// a new identifier for this SP.
		if (nameIDType != null && nameIDType.length() > 0) {
			NameIDPolicy nameIDPolicy = (NameIDPolicy) SAMLHelper
					.buildXMLObject(NameIDPolicy.class);
			nameIDPolicy.setSPNameQualifier(spEntityId);
			nameIDPolicy.setAllowCreate(Boolean.TRUE);
			nameIDPolicy.setFormat(nameIDType);

			authnRequest.setNameIDPolicy(nameIDPolicy);
		}

		// IsPassive is always false, so the IdP is allowed to interact with the user.
		authnRequest.setForceAuthn(forceAuthBoolean);
		authnRequest.setIsPassive(Boolean.FALSE);
		// ProtocolBinding asks the IdP to answer with the SSO binding from the page, which
		// validateInputs has limited to POST or Artifact.
		authnRequest.setProtocolBinding(ssoProtocolBinding);
		authnRequest.setDestination(ssoServiceLocation);
		authnRequest.setAssertionConsumerServiceURL(assertionConsumerUrl);

		if (authnContextClassRefStr != null
				&& authnContextClassRefStr.length() > 0) {
			RequestedAuthnContext requestedAuthnContext = (RequestedAuthnContext) SAMLHelper
					.buildXMLObject(RequestedAuthnContext.class);
			// EXACT comparison with a single class reference asks the IdP to use exactly that
			// authentication context.
			requestedAuthnContext
					.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);

			AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef) SAMLHelper
					.buildXMLObject(AuthnContextClassRef.class);
			authnContextClassRef
					.setAuthnContextClassRef(authnContextClassRefStr);

			requestedAuthnContext.getAuthnContextClassRefs().add(
					authnContextClassRef);
			authnRequest.setRequestedAuthnContext(requestedAuthnContext);
		}
		return authnRequest;
	}

	/**
	 * Maps a constant name to its NameIDType string through reflection; a name that is not a
	 * public field makes getField throw NoSuchFieldException, which reaches the caller.
	 */
	private String getNameIDTypeValue(String nameIDType)
			throws NoSuchFieldException, IllegalAccessException {
		if (nameIDType == null || nameIDType.length() == 0) {
			return null;
		}

		Field f = NameIDType.class.getField(nameIDType);

		if (f == null) {
			return null;
		}

		// get(null) works because the looked-up constants are static; a non-String field value
		// would throw ClassCastException here.
		return (String) f.get(null);
	}

	/**
	 * Same reflective lookup as getNameIDTypeValue, against the constants of AuthnContext, with
	 * the same failure on an unknown name.
	 */
	private String getAuthnContextTypeValue(String authnContextType)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		if (authnContextType == null || authnContextType.length() == 0) {
			return null;
		}

		Field f = AuthnContext.class.getField(authnContextType);

		if (f == null) {
			return null;
		}

		return (String) f.get(null);
	}

	/**
	 * Checks the IdP location and both bindings; each failure pops the log context and then throws
	 * PRRuntimeException.
	 */
	private void validateInputs(String ssoServiceLocation,
			String ssoProtocolBinding, String authReqProtocolBinding) {
		if (StringUtils.isBlank(ssoServiceLocation)) {
			LogContext.pop();
			throw new PRRuntimeException(
					"Unable to build Authentication Request. No value specified for IDP's SSO service location");
		}

		// Compared case-insensitively against the full SAML 2.0 binding URNs; HTTP-Redirect is not
		// accepted here, because the IdP's answer must come back by POST or Artifact.
		if (!ssoProtocolBinding
				.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
				&& !ssoProtocolBinding
						.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")) {

			LogContext.pop();
			throw new PRRuntimeException(
					"Unable to build Authentication Request. Invalid SSO protocol binding specified : "
							+ ssoProtocolBinding);
		}

		// The AuthnRequest itself may travel by POST, Redirect or Artifact, one binding more than
		// the response.
		if (!authReqProtocolBinding
				.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
				&& !authReqProtocolBinding
						.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")
				&& !authReqProtocolBinding
						.equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")) {

			LogContext.pop();
			throw new PRRuntimeException(
					"Unable to build Authentication Request. Invalid AuthnRequest protocol binding specified : "
							+ authReqProtocolBinding);
		}
	}

	/**
	 * Called by the POST branch of createSAMLAuthRequest only when signing is requested, after the
	 * request is built and before it is serialized.
	 */
	public abstract void signAuthRequest(ClipboardPage samlAuthPage,
			PublicAPI mTools, AuthnRequest authnRequest);

	/**
	 * Create Stream Response for Authentication Request
	 * 
	 * @param samlAuthPage
	 *            Clipboard page
	 * @param aRelayStateID
	 *            Relay state ID
	 * @param endPointURL
	 *            The location where the authentication request has to be submitted.
	 * @param mTools
	 *            Tools of the current thread
	 * @param mParamPage
	 *            parameter page receiving the request values
	 * @return name of the stream to render
	 * @throws Exception
	 *             Exception when there is a problem with response
	 */
	public String createSAMLAuthRequest(ClipboardPage samlAuthPage,
			String aRelayStateID, String endPointURL,
			String authReqProtocolBinding,
			AbstractSAMLBindingHandler samlBindingHandler,
			boolean signAuthnRequest, PublicAPI mTools, ParameterPage mParamPage)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchAlgorithmException, Exception {
		// Holds the name of the stream to render: the two redirect paths set pySSORedirectRequest,
		// the POST path sets pyPostAuthenticationRequest.
		String strResponseType;
		// Artifact binding: build a redirect URL carrying the artifact ID.
		if (samlBindingHandler instanceof SAMLArtifactBindingHandler) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Generating redirect URL for artifact flow.");
			}

			// The artifact path builds no AuthnRequest here; the generated artifact ID replaces
			// any earlier value of pyUniqueRequestAuthId on the page.
			String responseID = ((SAMLArtifactBindingHandler) samlBindingHandler)
					.generateArtifactId(samlAuthPage);
			samlAuthPage.putString("pyUniqueRequestAuthId", responseID);

			// The artifact ID is URL-encoded before it is put into the query string as SAMLart.
			String encodedArtifactId = URLEncoder.encode(responseID);

			String redirectURL = endPointURL + "?SAMLart="
					+ encodedArtifactId + "&RelayState=" + aRelayStateID;

			mParamPage.putParamValue("redirectURL", redirectURL);

			if (oLog.isDebugEnabled()) {
				oLog.debug("The Redirect URL Generated for artifact binding: "
						+ redirectURL);
			}
			strResponseType = "pySSORedirectRequest";
		}
		// Redirect binding: build a redirect URL carrying the AuthnRequest.
		else if (samlBindingHandler instanceof SAMLRedirectBindingHandler) {
			// The branch is chosen by the runtime type of the handler argument, not of this
			// instance; the redirect handler builds the final URL from the request, page and relay
			// state.
			AuthnRequest authnRequest = samlBindingHandler
					.createAuthenticationRequest(samlAuthPage,
							authReqProtocolBinding, signAuthnRequest,
							SAMLHelper.getSecureRandomID());
			String redirectURL = ((SAMLRedirectBindingHandler) samlBindingHandler)
					.generateRedirectURL(endPointURL, authnRequest,
							samlAuthPage, aRelayStateID, mTools);
			strResponseType = "pySSORedirectRequest";
			mParamPage.putParamValue("redirectURL", redirectURL);

			if (oLog.isDebugEnabled()) {
				oLog.debug("The Redirect URL Generated for redirect binding: "
						+ redirectURL);
			}
		} else {
			// Every handler that is neither artifact nor redirect takes the POST path, which puts
			// the Base64-encoded request on the parameter page for a form post.
			AuthnRequest authnRequest = samlBindingHandler
					.createAuthenticationRequest(samlAuthPage,
							authReqProtocolBinding, signAuthnRequest,
							SAMLHelper.getSecureRandomID());

			// Sign the AuthnRequest
			if (signAuthnRequest) {
				// Signing must come before serialization so that the string built next includes
				// the signature; skipping it sends the request unsigned.
				samlBindingHandler.signAuthRequest(samlAuthPage,
						mTools, authnRequest);
			}

			String requestMessage = SAMLHelper
					.getSAMLObjectASString(authnRequest);

			if (oLog.isDebugEnabled()) {
				oLog.debug("Generated authentication request : "
						+ requestMessage);
			}

			// The serialized XML is Base64-encoded as a whole; the relay state and destination are
			// put on the parameter page unchanged.
			mParamPage.putParamValue("Base64EncodedSAMLAuthnRequest",
					Base64Util.encode(requestMessage));
			mParamPage.putParamValue("RelayState", aRelayStateID);
			mParamPage.putParamValue("Destination", endPointURL);

			strResponseType = "pyPostAuthenticationRequest";
		}
		return strResponseType;
	}
}
