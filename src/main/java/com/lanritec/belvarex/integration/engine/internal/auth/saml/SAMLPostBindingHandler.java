/*
 * Handles the SAML HTTP-POST binding by decoding base64 messages, signing SAML objects with an XML
 * signature, and checking XML signatures against a truststore. signAuthRequest reads the keystore,
 * alias and password from an SSO configuration page and passes them to sign. sign takes the
 * private key and certificate from a keystore, builds an enveloped signature that carries the
 * certificate, marshalls the object and then signs it. verify validates the signature profile,
 * picks a verification credential, requires the signer to match the truststore and then checks the
 * signature cryptographically. The handler is a lazily created static singleton, and encode and
 * the string-based verify return null and false.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.auth.saml.custom.PRX509Util;
import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.util.PRSAMLv2Utils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.Configuration;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.X509IssuerName;
import org.opensaml.xml.signature.X509IssuerSerial;
import org.opensaml.xml.signature.X509SKI;
import org.opensaml.xml.signature.X509SerialNumber;
import org.opensaml.xml.signature.X509SubjectName;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.DOMException;

public class SAMLPostBindingHandler extends AbstractSAMLBindingHandler {
	private final static String                VERSION               = ModuleVersion.register("$Id: SAMLPostBindingHandler.java 181985 2016-03-16 09:08:23Z devuser1 $");
	private static final LogHelper oLog = new LogHelper(SAMLPostBindingHandler.class);
	/**
	 * Stays null until the first getInstance call creates the shared instance.
	 */
	private static SAMLPostBindingHandler mSAMLPostBindingHandler=null;
	

	protected SAMLPostBindingHandler() {
		super();
	}
	/**
	* Function to get the singleton instance of SAMLPostBindingHandler
	*/
	public static SAMLPostBindingHandler getInstance() {
		if(mSAMLPostBindingHandler==null){
			mSAMLPostBindingHandler = new SAMLPostBindingHandler();
		}
		return mSAMLPostBindingHandler;
	}

	/**
	 * Encoding is not supported by the POST binding handler.
	 * @param samlobject the SAML object
	 * @return always null
	 */
	@Override
	public String encode(SAMLObject samlobject) {
    
		return null;
		
	}

	/**
	 * Method to decode the encoded string to a samlobject. It is assumed that
	 * the input string is a base64 encoded string.
	 * @param message the encoded message
	 * @return InputStream Returns a InputStream
	 */
	@Override
	public InputStream decode(String message) throws UnsupportedEncodingException {
		// Only text containing a percent sign is URL-decoded first, because the base64 alphabet
		// has no '%'; for example "abc%2Bdef" becomes "abc+def" before decoding.
		if(message.indexOf("%") != -1)
			message = URLDecoder.decode(message,"UTF-8");
		byte[] decodedBytes = Base64.decode(message);
		if (oLog.isDebugEnabled() && decodedBytes != null){
			oLog.debug("Base64 Decoded SAML response : "+ new String(decodedBytes));
		}
		
		// A null result from Base64.decode is reported to the caller as
		// UnsupportedEncodingException instead of producing an empty stream.
		if (decodedBytes == null) {
			throw new UnsupportedEncodingException("Unable to parse inputs "
					+ message);
		}
		return new ByteArrayInputStream(decodedBytes);
	}

	
	/**
	 * Loads the private key and certificate stored under alias in the named keystore and pairs
	 * them into one credential. The signature algorithm URI is looked up in xmlSingatureMAP by the
	 * certificate's own signature algorithm name, so it depends on how the certificate was signed
	 * and not on the key. Throws as soon as key lookup, marshalling or signing fails.
	 */
	@Override
	public void sign(SignableSAMLObject signableSAMLObject,
			String keyStoreName, String keyPassword, String alias, PublicAPI tools) throws NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException,
			NoSuchFieldException, IllegalAccessException,
			org.opensaml.xml.security.SecurityException, MarshallingException,
			SignatureException {
		if (oLog.isDebugEnabled()){
		oLog.debug("Signing the Authentication request by the user : "+alias);
		}
		KeyStoreUtils keystoreUtils=  KeyStoreUtilsImpl.getInstance(tools);
		PrivateKey privateKey = (PrivateKey) keystoreUtils.getKey(keyStoreName, alias, keyPassword);
		X509Certificate certificate = (X509Certificate) keystoreUtils.getCertificate(keyStoreName, alias);
				
		BasicX509Credential signCredential = SecurityHelper
				.getSimpleCredential(certificate, privateKey);
		String sigAlgo = certificate.getSigAlgName();
		sigAlgo = SAMLv2Constants.xmlSingatureMAP.get(sigAlgo);
		
		if (oLog.isDebugEnabled()){
			oLog.debug("Signature algorithm is "+sigAlgo);
		}
		
		Signature signature = (Signature) SAMLHelper
				.buildXMLObject(Signature.class);
		signature.setSigningCredential(signCredential);
		signature
				.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		signature.setSignatureAlgorithm(sigAlgo);

		X509KeyInfoGeneratorFactory kiFactory = new X509KeyInfoGeneratorFactory();
		// Makes the generated KeyInfo embed the signer's certificate, so a verifier can find the
		// signer from the message alone.
		kiFactory.setEmitEntityCertificate(true);

		KeyInfo keyInfo = kiFactory.newInstance().generate(signCredential);
		signature.setKeyInfo(keyInfo);

		// The signature must be attached before marshalling so that the marshalled DOM contains
		// the Signature element.
		signableSAMLObject.setSignature(signature);

		// Signer.signObject computes the value over the marshalled DOM, so marshalling has to come
		// first or there is nothing to sign.
		Configuration.getMarshallerFactory().getMarshaller(signableSAMLObject)
				.marshall(signableSAMLObject);
		Signer.signObject(signature);
		if (oLog.isDebugEnabled()){
			oLog.debug("Successfully signed the Authentication request");
		}
	}

	/**
	 * Throws instead of returning false, so a normal return means the signature passed. The
	 * credential is chosen in this order: a signing credential already set on the signature, then
	 * a KeyValue public key in KeyInfo, then a certificate resolved from KeyInfo. When KeyInfo is
	 * missing, the certificate stored under alias is used. In every path, a signer that cannot be
	 * tied to the truststore causes a SecurityException before SignatureValidator runs.
	 */
	@Override
	public void verify(Signature signature, String trustStoreName,String alias,
			PublicAPI tools) throws ValidationException,
			KeyStoreException, org.opensaml.xml.security.SecurityException,
			DOMException, IllegalArgumentException, SecurityException,
			IllegalAccessException, NoSuchFieldException, SAMLException, CertificateException {
		
		// Verify signature profile
		SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
		profileValidator.validate(signature);
		KeyStoreUtils keyStoreUtils = KeyStoreUtilsImpl.getInstance(tools);
		if (oLog.isDebugEnabled()){
			oLog.debug("Validated the signature successfully");
		}
		
		BasicX509Credential credential = (BasicX509Credential) signature.getSigningCredential();
		KeyInfo keyInfo = signature.getKeyInfo();
		X509Certificate certificate = null;
		
		if(credential != null) {
			X509Certificate credentialCert = credential.getEntityCertificate();
			// A missing entity certificate and one that is absent from the truststore both leave
			// certAlias null and reject the signer.
			String certAlias = credentialCert == null ? null : keyStoreUtils.getCertificateAlias(trustStoreName, credentialCert);
			if (certAlias == null) {
				throw new org.opensaml.xml.security.SecurityException("Signature is valid but signer is unknown");
			}
			SignatureValidator credentialValidator = new SignatureValidator(credential);
			credentialValidator.validate(signature);
			if (oLog.isDebugEnabled()){
				oLog.debug("Validated signature successfully");
			}
			return;
		}
		else
		{
			// Without KeyInfo, one is built that holds only X509Data for the truststore
			// certificate under alias. Because it has no KeyValue, the certificate branch below
			// handles it.
			if(keyInfo == null){
				X509Certificate cert = (X509Certificate) keyStoreUtils.getCertificate(trustStoreName, alias);

				//Add certificate to KeyInfo
				X509Data x509Data = null;
				try {
					x509Data = PRSAMLv2Utils.createX509Data(cert);
				} catch (Exception e) {
					throw new ValidationException("Unable to create X509Data from the truststore",e);
				}
				
                keyInfo = PRSAMLv2Utils.createKeyInfo();
                keyInfo.getX509Datas().add(x509Data);
			}

		
			// A bare public key in KeyValue takes priority over any X509Data, and exactly one
			// KeyValue is allowed.
			List<KeyValue> keyValueList = keyInfo.getKeyValues();
			if (keyValueList.size() > 0) {
				KeyValue val = keyValueList.get(0);
			
    			if ( keyValueList.size() > 1 ) {
    				throw new ValidationException("invalidKeyValueCount");
    			}
    			
                PublicKey pubKey = null;
				try {
					pubKey = KeyInfoHelper.getKey(val);
				} catch (KeyException e1) {
					e1.printStackTrace();
				}
                Credential cred2 = SecurityHelper.getSimpleCredential(pubKey, null);
                
                if ( cred2 == null ) {
    				throw new ValidationException("Credential from public key cannot be null");
    			}
                
                // Check that the public key belongs to the certificate configured in the truststore
                X509Certificate storedCert = (X509Certificate) keyStoreUtils.getCertificate(trustStoreName, alias);
                // The key must equal the public key of the truststore certificate under alias. A
                // key that could not be extracted, a missing stored certificate or a different key
                // all reject the signer.
                if (pubKey == null || storedCert == null || !pubKey.equals(storedCert.getPublicKey())) {
                	throw new org.opensaml.xml.security.SecurityException("Signature is valid but signer is unknown");
                }
                
                SignatureValidator sigValidator = new SignatureValidator(cred2);
                sigValidator.validate(signature);
	        	if (oLog.isDebugEnabled()){
				oLog.debug("Validated signature successfully");
	        	}
			}
			else
			{		
				//Get Certificate
				List<X509Data> x509Datas = keyInfo.getX509Datas();
				// Only the first X509Data is examined. Within it, the certificate is found by the
				// first of these that succeeds: embedded certificate, issuer name plus serial,
				// subject key identifier, then subject name.
				if ( x509Datas != null && x509Datas.size() > 0 ) {
					X509Data data = x509Datas.get(0);
					if (data != null) {
						List<org.opensaml.xml.signature.X509Certificate> x509Certs = data.getX509Certificates();
						if (x509Certs != null && x509Certs.size() > 0) {
							org.opensaml.xml.signature.X509Certificate certXML = x509Certs.get(0);

							if ( certXML == null ) {
								throw new PRRuntimeException("Certificate cannot be null");
							}

							// Use the first non-null decoded certificate
							for(Object decodedCert : PRX509Util.decodeCertificate(Base64.decode(certXML.getValue())))
							{
								certificate = (X509Certificate) decodedCert;
								if(certificate != null)
									break;
							}

						}

						//If certificate is not found, process X509IssuerSerial
						List<X509IssuerSerial> serial= data.getX509IssuerSerials();

						// Each fallback runs only while certificate is still null, and it reads
						// only the first entry of its list.
						if(certificate == null && serial.size() > 0 ){
							X509IssuerName serialName= serial.get(0).getX509IssuerName();
							X509SerialNumber serialNo= serial.get(0).getX509SerialNumber();
							certificate = keyStoreUtils.getCertificateFromTrustStoreByIssuerNameSerial(trustStoreName,serialName.getValue(),serialNo.getValue());
						}

						if(certificate == null && data.getX509SKIs().size() > 0){
							List<X509SKI> ski = data.getX509SKIs();
							if(ski.size() > 0){
								String skiBinary =  ski.get(0).getValue();
								byte[] skiBytes = null;
								// The SKI element holds base64 text, which is turned into raw
								// bytes for the truststore lookup.
								skiBytes = Base64.decode(skiBinary);
								try {
									certificate = keyStoreUtils.getCertificateFromTrustStoreBySKI(trustStoreName, skiBytes);
								} catch (IOException e) {
									throw new PRRuntimeException("Unable to retrieve certificate using a subject key identifier.",e);
								}
							}
						}

						if (certificate == null && data.getX509SubjectNames().size() > 0){
							List<X509SubjectName> subjectNames = data.getX509SubjectNames();
							if(subjectNames.size() > 0){
								// The subject name value is used directly as the truststore alias.
								certificate = (X509Certificate) keyStoreUtils.getCertificate(trustStoreName, subjectNames.get(0).getValue());
							}
						}
					}
				}

				credential = SecurityHelper.getSimpleCredential(certificate, null);

				if ( credential == null ) {
					throw new ValidationException("Credential from certificate cannot be null");
				}

				X509Certificate cert = credential.getEntityCertificate();
				// Check if the certificate bound to Signature Secret key certificate (if any)  exists in the truststore
				String trustCertAlias = keyStoreUtils.getCertificateAlias(trustStoreName, cert);
				// Even a certificate the signer supplied itself is accepted only if an identical
				// certificate exists in the truststore.
				if (trustCertAlias == null) {
					throw new org.opensaml.xml.security.SecurityException("Signature is valid but signer is unknown");
				}
				SignatureValidator sigValidator = new SignatureValidator( credential);
				sigValidator.validate(signature);
				if (oLog.isDebugEnabled()){
					oLog.debug("Validated signature successfully");
				}
			}
		}

	}

	
	@Override
	public boolean verify(String samlStringToVerify, String signatureReceived, String trustStoreName,String alias, PublicAPI tools) throws DatabaseException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, java.security.SignatureException   {
		return false;
	}
	
	/**
	 * Reads the keystore name and signing alias from the config page.
	 * pyOriginalSignaturePasswordSource must be non-null, because it is compared with "RUF"
	 * ignoring case to decide where the password comes from. Any exception from sign is wrapped in
	 * a PRRuntimeException.
	 */
	@Override
	public void signAuthRequest(ClipboardPage samlSSOConfigPage,PublicAPI tools,AuthnRequest authnRequest) {
		
		ClipboardPageAPI samlSSOConfigPageAPI = (ClipboardPageAPI) samlSSOConfigPage;
		oLog.debug("Signing authentication request.");
		String signatureKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyKeystore");
		String signatureAlias = samlSSOConfigPageAPI.getStringIndirect("pySignatureUser");
		String signaturePassword= null;
		String signatureSource= samlSSOConfigPageAPI.getStringIndirect("pyOriginalSignaturePasswordSource");
		if (signatureSource.equalsIgnoreCase("RUF")){
			signaturePassword = SAMLHelper
			.getRUFPassword(samlSSOConfigPage, true,tools);
		}
		else{
			signaturePassword = samlSSOConfigPage
					.getString("pySignaturePassword");
			// A value beginning with a tab is decrypted through PRCrypto and written back to the
			// page, so later reads see the decrypted form.
			if (signaturePassword.startsWith("\t")) {
				signaturePassword = tools.getPRCrypto().decrypt(signaturePassword);
				samlSSOConfigPage.putString("pySignaturePassword", signaturePassword);
			}
			// The value read indirectly here, not the one decrypted above, is what sign receives.
			signaturePassword=samlSSOConfigPageAPI.getStringIndirect("pySignaturePassword");
		}
		
		if (oLog.isDebugEnabled()){
			oLog.debug("Timestamp:" + System.nanoTime()
					+ ":Timestamp. Keystore instance retrieval for request generation");
		}
		if (oLog.isDebugEnabled()){
			oLog.debug("Timestamp:" + System.nanoTime()
					+ ":Timestamp. retrieved  request Keystore instance");
		}
		try {
			sign(authnRequest, signatureKeyStore,
					signaturePassword, signatureAlias,tools);
		} catch (Exception e) {
			throw new PRRuntimeException(e);
		}

	}


}
