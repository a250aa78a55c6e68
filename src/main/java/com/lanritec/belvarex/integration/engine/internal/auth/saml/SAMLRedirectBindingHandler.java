/*
 * Handles the SAML HTTP-Redirect binding. encode marshalls a SAML object to XML, compresses it
 * with raw DEFLATE and base64-encodes it without line breaks, and decode reverses this by
 * URL-decoding, base64-decoding and inflating. Signing is not applied to the XML but to the
 * redirect URL, when generateRedirectURL passes a keystore credential to
 * SAMLRedirectBindingDeflateEncoder, so sign, signAuthRequest and the Signature-based verify have
 * empty bodies. The string-based verify checks a query-string signature against a truststore
 * certificate with java.security.Signature. The handler is a lazily created static singleton.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class SAMLRedirectBindingHandler extends AbstractSAMLBindingHandler {
	private final static String                VERSION               = ModuleVersion.register("$Id: SAMLRedirectBindingHandler.java 138083 2015-05-29 05:53:03Z devuser2 $");
	private static final LogHelper oLog = new LogHelper(SAMLRedirectBindingHandler.class);
	private static SAMLRedirectBindingHandler mSAMLRedirectBindingHandler=null;
	/**
	 * Separator between the parameters of the signed query string that verify splits on.
	 */
	private final static String ampersand = "&";

	SAMLRedirectBindingHandler() {
		super();
	}

	public static SAMLRedirectBindingHandler getInstance() {
		if(mSAMLRedirectBindingHandler==null){
			mSAMLRedirectBindingHandler = new SAMLRedirectBindingHandler();
		}
		return mSAMLRedirectBindingHandler;
	}

	@Override
	public String encode(SAMLObject samlobject) {
		String messageStr = null;
		ByteArrayOutputStream bytesOut = null;
		
		try {
			Element samlElement = marshallObject(samlobject);
			if(samlElement != null)
				messageStr = XMLHelper.nodeToString(samlElement);
			bytesOut = new ByteArrayOutputStream();
			// The second argument, true, makes the deflater write raw DEFLATE data with no zlib
			// header or checksum.
			Deflater deflater = new Deflater(Deflater.DEFLATED, true);
			DeflaterOutputStream deflaterStream = new DeflaterOutputStream(
					bytesOut, deflater);
			// If marshalling gave no element, nothing is written, and the method returns the
			// base64 encoding of zero bytes.
			if (messageStr != null) {
				deflaterStream.write(messageStr.getBytes("UTF-8"));
				// finish pushes all compressed data into bytesOut before it is read below.
				deflaterStream.finish();
			}

		} catch (Exception e) {
			throw new PRRuntimeException("Unable to deflate message", e);
		}
		return Base64.encodeBytes(bytesOut.toByteArray(), Base64.DONT_BREAK_LINES);
	}

	@Override
	public InputStream decode(String message) {
		String urlDecodedMessage = StringUtils.decodeURL(message);
		byte[] deflatedToken = Base64.decode(urlDecodedMessage);
		InputStream tokenStream = null;
		try {
			tokenStream = inflate(deflatedToken, true);
		} catch (Exception e) { 
			throw new PRRuntimeException("Unable to inflate message", e);
		}
		return tokenStream;
	}

	@Override
	public void sign(SignableSAMLObject signableSAMLObject,
			String keyStoreName, String keyPassword, String alias, PublicAPI tools) throws NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException,
			NoSuchFieldException, IllegalAccessException,
			org.opensaml.xml.security.SecurityException, MarshallingException,
			org.opensaml.xml.signature.SignatureException {
		// Redirect binding messages are signed while building the redirect URL, see generateRedirectURL
			
	}

	@Override
	public void verify(org.opensaml.xml.signature.Signature signature, String trustStoreName,String alias,
			PublicAPI tools) throws ValidationException,
			KeyStoreException, org.opensaml.xml.security.SecurityException,
			DOMException, IllegalArgumentException, SecurityException,
			IllegalAccessException, NoSuchFieldException, SAMLException, CertificateException {
	}

	/**
	 * Gets the certificate under signAlias from the truststore and throws a ValidationException if
	 * there is none. The algorithm comes from the SigAlg parameter, URL-decoded and mapped through
	 * xmlSingatureMAP. A missing or unmapped value falls back to SHA1withRSA, and a DSA key forces
	 * SHA1withDSA regardless of the parameter. The whole samlStringToVerify, encoded with the
	 * platform default charset, is checked against the base64-decoded signature.
	 */
	@Override
	public boolean verify(String samlStringToVerify, String signatureReceived, String trustStoreName,String signAlias, PublicAPI tools) throws DatabaseException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, ValidationException   {
		if (oLog.isDebugEnabled()){
			oLog.debug("SAMLRedirectBinding signature verification for SAML string : "+samlStringToVerify+"\n Received Signature : "+signatureReceived + " \n Truststore name : "+trustStoreName+"  Signed Alias : "+signAlias);
		}
		KeyStoreUtils keystoreUtils=  KeyStoreUtilsImpl.getInstance(tools);
		Certificate signCert = keystoreUtils.getCertificate(trustStoreName, signAlias);
		
		
		if (signCert == null){
			throw new ValidationException("No certificate found in truststore : "+trustStoreName + "  with Alias : "+signAlias);
		}
		
		PublicKey publickey = signCert.getPublicKey();
		String pubKeyAlgo = publickey.getAlgorithm();
		
		if (oLog.isDebugEnabled()){
			oLog.debug("Public key certificate algorithm : "+pubKeyAlgo);
		}
		
		String signAlgorithm=null;
		String signAlgorithmURI=null;
		
		// For example, "SAMLRequest=x&RelayState=y&SigAlg=z" splits into three tokens. If SigAlg
		// appears more than once, the last one wins.
		String[] sTokens = samlStringToVerify.split(ampersand);
		for (String token : sTokens) {
			if (token.startsWith("SigAlg=")) {
				signAlgorithmURI = StringUtils.decodeURL(token
						.substring("SigAlg=".length()));
			}
		}
		if(!StringUtils.isBlank(signAlgorithmURI)){
			signAlgorithm= SAMLv2Constants.xmlSingatureMAP.get(signAlgorithmURI);
		}
		
		if (StringUtils.isBlank(signAlgorithm))
			signAlgorithm = "SHA1withRSA";
		
		if (pubKeyAlgo.equalsIgnoreCase("DSA")) {
			signAlgorithm = "SHA1withDSA";
		}
		
		if (oLog.isDebugEnabled()){
			oLog.debug("Signature algorithm to verify : "+signAlgorithm);
		}
		
		Signature signature = Signature.getInstance(signAlgorithm);
		signature.initVerify(publickey);
		signature.update(samlStringToVerify.getBytes());
		byte[] decodedBytes = Base64.decode(signatureReceived);
		boolean isValidSignature = signature.verify(decodedBytes);
		
		
		if (oLog.isDebugEnabled()){
			oLog.debug("Signature verification result : "+isValidSignature);
		}
		return  isValidSignature;
	}

	@Override
	public void signAuthRequest(ClipboardPage samlSSOConfigPage,PublicAPI tools,AuthnRequest authnRequest) {

	}

	/**
	 * Unless pyIsSigningDisabled is true, builds a signing credential from the configured keystore
	 * and alias. The password is resolved the same way as in the POST handler: "RUF" source, or a
	 * stored value that is decrypted when tab-prefixed and then re-read indirectly. With signing
	 * disabled, a null credential reaches buildRedirectURL. For a LogoutResponse, the endpoint
	 * argument is replaced by the response's Destination.
	 */
	public String generateRedirectURL(String endpoint, SAMLObject samlObject, ClipboardPage samlSSOConfigPage, 
			String relayState, PublicAPI mTools) throws Exception	{
		BasicX509Credential signCredential = null;
		ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
		boolean isSigningEnabled = !samlSSOConfigPage.getBoolean("pyIsSigningDisabled");
		if(isSigningEnabled){
			String signaturePassword = null;
			String signatureSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");
			if(signatureSource.equalsIgnoreCase("RUF")){
				signaturePassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, true, mTools);
			}
			else{
				signaturePassword = samlSSOConfigPage.getString("pySignaturePassword");
				if (signaturePassword.startsWith("\t")) {
					signaturePassword = mTools.getPRCrypto().decrypt(signaturePassword);
					samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
				}
				signaturePassword = samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
			}
			signCredential =  SAMLHelper.getCredential(
					samlSSOConfigPageAPI.getStringIndirect("pyKeystore"),
					samlSSOConfigPageAPI.getStringIndirect("pySignatureUser"), 
					signaturePassword, mTools);
		}
		if(samlObject instanceof LogoutResponse){
			LogoutResponse logout = (LogoutResponse)samlObject;
			endpoint = logout.getDestination();
		}
		String redirectURL = SAMLRedirectBindingDeflateEncoder.getInstance().buildRedirectURL(signCredential, endpoint, samlObject, relayState);
		return redirectURL;
	}

}
