/*
 * Validates a SAML v2 Response received for single sign-on and exposes its decrypted assertions.
 * Both entry points read decryption and trust settings from the SSO configuration page, verify the
 * response signature when one is present, and decrypt each EncryptedAssertion into the response's
 * plain assertion list using a Decrypter from getSAMLDecrypter. validate goes further: it checks
 * the status, verifies or tolerates each assertion's signature, decrypts encrypted NameIDs and
 * attributes in place, runs PegaSAMLAssertionValidator on every assertion and finally checks the
 * response against schemas. Every failure path pops LogContext and rethrows as PRRuntimeException,
 * so callers see a single exception type.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.util.PRSAMLv2Utils;
import com.lanritec.belvarex.integration.engine.internal.util.SecurityUtils;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

import javax.crypto.SecretKey;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SAMLKeyInfo;
import org.apache.wss4j.common.saml.SAMLUtil;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.WSDocInfo;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.saml.WSSSAMLKeyInfoProcessor;
import org.apache.wss4j.dom.validate.Credential;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.EncryptedAttribute;
import org.opensaml.saml2.core.EncryptedID;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Document;

/**
 * Validator for validating SAMLv2 Response
 */
public class SAMLv2ResponseProtocolValidator extends SAMLValidator 
{
	
	/**
	 * Shared by the static decrypter factory and the instance methods; most debug output is
	 * guarded by isDebugEnabled so messages are not built when debug is off.
	 */
	private static final LogHelper oLog = new LogHelper(SAMLv2ResponseProtocolValidator.class);
	/**
	 * Registered with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: SAMLv2ResponseProtocolValidator.java 188277 2016-04-19 09:37:30Z jsmith $");

	/**
	 * Returns the decrypted assertions validating the response protocol
	 * @param samlResponse
	 * @param samlSSOConfigPage
	 * @param tools
	 * @return
	 */
	public Response getDecryptedAssertions(String samlResponse, ClipboardPage samlSSOConfigPage, PublicAPI tools)
	{
		try 
		{
			// Parsing failures land in the catch below and are reported as protocol validation
			// errors.
			Response response = PRSAMLv2Utils.getSAMLObject(samlResponse);
			// The overload already wraps its own failures in PRRuntimeException, and the catch
			// below wraps them once more.
			return getDecryptedAssertions(response, samlSSOConfigPage, tools); 
		}
		catch(Exception e) 
		{
			// LogContext is popped on every failure path of this class before the exception
			// leaves.
			LogContext.pop();
			throw new PRRuntimeException("Caught Exception while validating SAML2 Authentication response protocol : " + e.getMessage(), e);
		}
	}
	
	/**
	 * Validates the response protocol and returns decrypted SAMLObject (Response)
	 * @param samlObject
	 * @param samlSSOConfigPage
	 * @param tools
	 * @return
	 */
	private Response getDecryptedAssertions(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools)
	{
		try
		{
			// Assumes the page implements ClipboardPageAPI, which provides getStringIndirect and
			// getBoolean; any other page type fails the cast and is reported through the catch.
			ClipboardPageAPI samlSSOConfigPageAPI= (ClipboardPageAPI)samlSSOConfigPage;
			// Alias and password stay null when no decryption keystore is configured, and
			// getSAMLDecrypter then receives nulls.
			String decryptionAlias = null;
			String decryptionPassword = null;
			// Unlike validate, this overload does not check the type first, so a non-Response
			// object fails here with a ClassCastException.
			Response response = (Response)samlObject;
			
			oLog.debug("Timestamp:" + System.nanoTime() + ":Timestamp. keystore, truststore instance retrieval for response validation");
			
			String decryptionKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionKeystore");
			if(!decryptionKeyStore.equals("")) //read the decryption credentials only when the decryption keystore is configured
			{
				decryptionAlias = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionUser");
				String decryptionPasswordSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalDecryptionPasswordSource");
				// The comparison ignores case, so both "RUF" and "ruf" select this branch.
				if(decryptionPasswordSource.equalsIgnoreCase("RUF"))
				{         
					//get password from RUF
					decryptionPassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, false, tools);
				}
				else
				{
					//fetch password directly
					decryptionPassword = samlSSOConfigPage.getString("pyDecryptionPassword");
					if( decryptionPassword.startsWith("\t") ) //a leading tab marks an encrypted password
					{
						// The decrypted value is written back to the page, so later reads no
						// longer start with a tab and are not decrypted again.
						decryptionPassword = tools.getPRCrypto().decrypt(decryptionPassword);
						samlSSOConfigPage.putString("pyDecryptionPassword", decryptionPassword);
					}
					// The value actually used is re-read through getStringIndirect, not taken from
					// the direct getString above.
					decryptionPassword = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionPassword");	
				}
			}
			
			String trustStoreToVerify = samlSSOConfigPageAPI.getStringIndirect("pyTruststore");
			String signature_cert_alias  = samlSSOConfigPageAPI.getStringIndirect("pyIDPSigningCertificateAlias");
			
			// Only the response signature is checked here; this path checks neither the status nor
			// assertion signatures, and an unsigned response passes straight to decryption.
			if(response.isSigned())
				SAMLPostBindingHandler.getInstance().verify(response.getSignature(), trustStoreToVerify, signature_cert_alias, tools);
			
			//decrypt and add assertion
			for(EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions())
			{
				if(oLog.isDebugEnabled())
					oLog.debug("Processing encrypted assertion");
				// A new Decrypter is built for each encrypted assertion, which reloads the key
				// from the keystore every time.
				Decrypter samlDecrypter =  getSAMLDecrypter(decryptionKeyStore, decryptionAlias, decryptionPassword, tools);
				
				// A null decrypter means the key was neither a private key nor a secret key; the
				// encrypted assertion is then skipped without error.
				if(samlDecrypter != null)
				{			
					Assertion assertion = samlDecrypter.decrypt(encryptedAssertion);
					if(assertion != null)
					{
						if(oLog.isDebugEnabled())
							oLog.debug("Decrypted assertion ID : "+assertion.getID());
						// Decrypted assertions are appended to the response's live assertion list,
						// while the originals stay in getEncryptedAssertions.
						response.getAssertions().add(assertion);
					}
				}
			}
			if(oLog.isDebugEnabled())
				oLog.debug("SAML v2 Response Protocol validation is successful");	
			return response;
		}
		catch(Exception e) 
		{
			LogContext.pop();
			throw new PRRuntimeException("Caught Exception while validating SAML2 Authentication response protocol : " + e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.integration.engine.internal.auth.saml.SAMLValidator#validate(org.opensaml.common.SAMLObject, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.PublicAPI)
	 */
	@Override
	public void validate(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools)
	{
		
		ClipboardPageAPI samlSSOConfigPageAPI= null;
		String decryptionAlias = null;
		String decryptionPassword = null;
		samlSSOConfigPageAPI = (ClipboardPageAPI)samlSSOConfigPage;
		
		try
		{
			// SAML v2 validation follows...
			Response response = null;
			// Any other SAML object type is rejected before configuration is read or anything is
			// decrypted.
			if(!(samlObject instanceof Response))
			{
				LogContext.pop();
				// Thrown inside the try, so the catch below re-wraps it in PRRuntimeException.
				throw new IllegalArgumentException("Illegal argument specified for SAMLv2ResponseProtocolValidator");	
			}
			
			response = (Response) samlObject;
			if(oLog.isDebugEnabled())
				oLog.debug("Starting SAML v2 Response Protocol validation "+response.getID());
			
			// The status is checked first, so a response carrying an error status fails before any
			// keystore is loaded.
			validateStatus(response.getStatus()); 
			
			oLog.debug("Timestamp:" + System.nanoTime() + ":Timestamp. keystore, truststore instance retrieval for response validation");
			
			String decryptionKeyStore = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionKeystore");
			if(!decryptionKeyStore.equals("")) //read the decryption credentials only when the decryption keystore is configured
			{
				decryptionAlias = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionUser");
				String decryptionPasswordSource = samlSSOConfigPageAPI.getStringIndirect("pyOriginalDecryptionPasswordSource");
				if(decryptionPasswordSource.equalsIgnoreCase("RUF"))
				{         
					//get password from RUF
					decryptionPassword = SAMLHelper.getRUFPassword(samlSSOConfigPage, false, tools);
				}
				else
				{
					//fetch password directly
					decryptionPassword = samlSSOConfigPage.getString("pyDecryptionPassword");
					if( decryptionPassword.startsWith("\t") ) //a leading tab marks an encrypted password
					{
						decryptionPassword = tools.getPRCrypto().decrypt(decryptionPassword);
						samlSSOConfigPage.putString("pyDecryptionPassword", decryptionPassword);
					}
					decryptionPassword = samlSSOConfigPageAPI.getStringIndirect("pyDecryptionPassword");	
				}
			}
			
			String trustStoreToVerify = samlSSOConfigPageAPI.getStringIndirect("pyTruststore");
			String signature_cert_alias  = samlSSOConfigPageAPI.getStringIndirect("pyIDPSigningCertificateAlias");
			
			// The truststore is loaded once and shared by every assertion's signature check and
			// custom validation below.
			KeyStore trustStore = KeyStoreUtilsImpl.getInstance(tools).getKeystore(trustStoreToVerify);
			
			if(oLog.isDebugEnabled())
			{
				oLog.debug("Timestamp:" + System.nanoTime() + ":Timestamp. response keystore, truststore instance retrieval successful");
				oLog.debug("Extracted keystore : " + decryptionKeyStore + "  truststore : " + trustStoreToVerify ) ;
			}

			// Whether unsigned assertions must be rejected
			boolean rejectUnSignedAssertion = samlSSOConfigPageAPI.getBoolean("pySPConfigRejectUnsignedAssertion");
			
			// The response signature is verified before decryption; its result is also what lets
			// unsigned assertions through in the loop below.
			if(response.isSigned())
				SAMLPostBindingHandler.getInstance().verify(response.getSignature(), trustStoreToVerify, signature_cert_alias, tools);
			
			// The owning DOM document is kept for parseSubject in verifyAssertionSignature, so the
			// response must still carry its DOM.
			Document doc = response.getDOM().getOwnerDocument();
			// Decrypt the encrypted assertions and add them to the assertions
			Decrypter samlDecrypter = null;
			for(EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions())
			{
				if(oLog.isDebugEnabled())
					oLog.debug("Processing encrypted assertion");
				// Reassigned for each encrypted assertion; the last one built is reused below for
				// encrypted NameIDs and attributes.
				samlDecrypter =  getSAMLDecrypter(decryptionKeyStore, decryptionAlias, decryptionPassword, tools);
				
				if(samlDecrypter != null)
				{			
					Assertion assertion = samlDecrypter.decrypt(encryptedAssertion);
					if(assertion != null)
					{
						if(oLog.isDebugEnabled())
							oLog.debug("Decrypted assertion ID : "+assertion.getID());
						response.getAssertions().add(assertion);
					}
				}
			}
			
			//Validate each assertion
			for(Assertion assertion : response.getAssertions())
			{
				if(oLog.isDebugEnabled())
					oLog.debug("Processing assertion with ID : "+assertion.getID());
				
				// One wrapper per assertion is shared by the signature check and the custom
				// validator.
				SamlAssertionWrapper wrapper = new SamlAssertionWrapper(assertion);			
				// A fresh validator per assertion keeps setRequireBearerSignature(false) for one
				// unsigned assertion from carrying over to the next.
				PegaSAMLAssertionValidator assertionValidator = new PegaSAMLAssertionValidator(); //use custom assertion validator
				//Verify the assertion signature
				if(assertion.isSigned())
				{
					// Resolves the verification key from the signature's KeyInfo or from the
					// truststore alias and also parses the subject.
					verifyAssertionSignature(wrapper, trustStore, signature_cert_alias, doc);
				}
				else
				{				
					// Reject unsigned assertion unless the response itself is signed
					if(rejectUnSignedAssertion && !response.isSigned())
					{
						// Example: with rejection enabled, an unsigned assertion in an unsigned
						// response fails here, while the same assertion in a signed response is
						// accepted because the response signature was verified above.
						throw new PRRuntimeException("Invalid SAML security.Expecting the SAML assertion to be signed");
					}
					// Accepted unsigned assertions must not make the custom validator insist on a
					// bearer signature.
					assertionValidator.setRequireBearerSignature(false);
				}
				// Decrypt NameID if any
				EncryptedID encryptedID = assertion.getSubject().getEncryptedID();
				if(encryptedID != null)
				{
					if(samlDecrypter == null) //no decrypter created yet
					{
						// Built lazily only when no encrypted assertion already produced a
						// decrypter; if the key yields none, the NameID stays encrypted.
						samlDecrypter =  getSAMLDecrypter(decryptionKeyStore, decryptionAlias, decryptionPassword, tools);
					}
					if(samlDecrypter != null)
					{
						// Assumes the decrypted element is a NameID, which replaces the subject's
						// NameID while the EncryptedID stays in place.
						NameID nameID = (NameID) samlDecrypter.decrypt(encryptedID);
						assertion.getSubject().setNameID(nameID);//set non-encrypted NameID into subject
						if(oLog.isDebugEnabled())
							oLog.debug("Processed encrypted NameID with Format : " + nameID.getFormat() +"  and NameQualifier : " + nameID.getNameQualifier());
					}
				}
				// Decrypt Attribute statements if any
				List<AttributeStatement> attribute = assertion.getAttributeStatements();
				// Decrypted attributes are added to the same statement, so consumers reading
				// getAttributes see them next to any plain ones.
				for(AttributeStatement statement : attribute)
				{
					for(EncryptedAttribute encryptedAttribute : statement.getEncryptedAttributes())
					{	
						// Same lazy construction as for the NameID; a null result leaves the
						// attribute encrypted.
						if(samlDecrypter == null)
						{
							samlDecrypter =  getSAMLDecrypter(decryptionKeyStore, decryptionAlias, decryptionPassword, tools);
						}
						if(samlDecrypter != null)
						{
							// Each decrypted attribute is appended; the encrypted form remains in
							// getEncryptedAttributes.
							Attribute decryptedAttribute = samlDecrypter.decrypt(encryptedAttribute);
							//adding the non-encrypted attribute to Attribute Statement element 
							statement.getAttributes().add(decryptedAttribute);
							if(oLog.isDebugEnabled())
								oLog.debug("Processed encrypted Attribute by Name : " + decryptedAttribute.getName() );
						}
					}
				}
				
				// Runs after all decryption, so the validator sees the plain NameID and attributes
				// of this assertion.
				validateAssertionWithCustomValidator(wrapper, trustStore, assertionValidator);
			}
			
			// Reached only when every assertion has passed signature handling and custom
			// validation.
			validateResponseAgainstSchemas(response);
			
			if(oLog.isDebugEnabled())
				oLog.debug("SAML v2 Response Protocol validation is successful");
		}
		catch(Exception e) 
		{
			// Covers the argument check, status, signature and decryption failures alike,
			// re-wrapping even PRRuntimeExceptions raised above.
			LogContext.pop();
			throw new PRRuntimeException("Caught Exception while validating SAML2 Authentication response protocol : " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a Decrypter from the key stored under the given alias, or returns null
	 * when the key is neither a private key nor a secret key.
	 */
	public static Decrypter getSAMLDecrypter(String keyStoreName, String user, 
	        String password, PublicAPI tools) 
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, DecryptionException 
	{
		// Logs only the alias, never the password.
		if(oLog.isDebugEnabled())
			oLog.debug("Creating Decrypter for the user Alias : "+user);
		
		KeyStoreUtils keystoreUtils= KeyStoreUtilsImpl.getInstance(tools);
		Decrypter samlDecrypter = null;
		BasicCredential basicCredential = null;
			// The password unlocks the entry stored under the alias in the named keystore.
			Key key = keystoreUtils.getKey(keyStoreName,user,password);
			
			if(key instanceof PrivateKey)
			{
				// The certificate under the same alias supplies the public half paired with the
				// private key.
				Certificate cert = keystoreUtils.getCertificate(keyStoreName, user);
				PublicKey publicKey = cert.getPublicKey();
				if(publicKey == null)
					throw new PRRuntimeException("Public Key is null. Unable to extract public key from the " +
							"input keystore for the alias : "+ user);
				
				// The credential pairs the public and private key so it can unwrap encrypted keys
				// in the response.
				basicCredential = SecurityHelper.getSimpleCredential(publicKey, (PrivateKey) key);
				// Assumes an RSA private key; any other private key type throws ClassCastException
				// to the caller.
				RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
				// Construct decryption Credential with the private key.
				BasicX509Credential decryptionCredential = new BasicX509Credential();	
				decryptionCredential.setPrivateKey(rsaPrivateKey);
			}
			if(key instanceof SecretKey)
			{
				SecretKey secKey = (SecretKey) key;
				basicCredential = SecurityHelper.getSimpleCredential(secKey);
				BasicX509Credential decryptionCredential = new BasicX509Credential();
				decryptionCredential.setSecretKey(secKey);
			}
			// Stays null when the key is neither a private nor a secret key (for example a null
			// key), and the method then returns null, which callers treat as nothing to decrypt.
			if(basicCredential != null)
			{
				// This resolver always returns the single credential built above, whatever KeyInfo
				// the message carries.
				StaticKeyInfoCredentialResolver skicr = new StaticKeyInfoCredentialResolver(basicCredential);
				// The chain looks for the EncryptedKey inline in the EncryptedData first, then
				// among the element's sibling EncryptedKeys, then through a RetrievalMethod
				// reference.
				ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver();
				encryptedKeyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
				encryptedKeyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
				encryptedKeyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());
				// With no data-key resolver, the data key must always come from an EncryptedKey
				// unwrapped with the credential above.
				samlDecrypter = new Decrypter(null,skicr,encryptedKeyResolver);
				// Each decrypted element is rooted in its own new DOM Document rather than staying
				// inside the encrypted response's document.
				samlDecrypter.setRootInNewDocument(true);
			}
			if(oLog.isDebugEnabled())
				oLog.debug("Created the SAML Decrypter");
			
		return samlDecrypter;
	}

	/**
	 * Verifies the signature of a signed assertion, using the KeyInfo of the signature
	 * or, when that yields no key, the certificate stored in the truststore under the
	 * signing certificate alias. The subject of the assertion is parsed afterwards.
	 *  
	 * @throws WSSecurityException if there was an exception processing the assertion
	 */
	public void verifyAssertionSignature(SamlAssertionWrapper assertion, KeyStore trustStore, 
			String sig_cert_alias, Document doc)
			throws WSSecurityException
	{
		Credential credential = new Credential();
		credential.setSamlAssertion(assertion);
		
		// A WSS4J Crypto over the truststore serves both KeyInfo resolution and subject parsing
		// below.
		Crypto sigCrypto = SecurityUtils.getCrypto(trustStore);
		RequestData requestData = new RequestData();
		requestData.setSigVerCrypto(sigCrypto);
		// A new WSSConfig is created per call, so no configuration is shared between
		// verifications.
		WSSConfig wssConfig = WSSConfig.getNewInstance();
		requestData.setWssConfig(wssConfig);
		requestData.setCallbackHandler(null);
		//SAML one-time-use replay cache is not enabled
		requestData.setEnableSamlOneTimeUseReplayCache(false);
		
		// For an unsigned wrapper the method only logs and verifies nothing.
		if (assertion.isSigned())
		{
			Signature sig = assertion.getSignature();
			// Key resolution uses the document holding the signature, while parseSubject below
			// uses the response document.
			WSDocInfo docInfo = new WSDocInfo(sig.getDOM().getOwnerDocument());
			SAMLKeyInfo samlKeyInfo = null;
			KeyInfo keyInfo = sig.getKeyInfo();
			
			if (keyInfo != null)
			{
				// Yields null when the KeyInfo holds nothing WSS4J can resolve against the
				// truststore crypto.
				samlKeyInfo = SAMLUtil.getCredentialFromKeyInfo(keyInfo.getDOM(), 
			                new WSSSAMLKeyInfoProcessor(requestData, docInfo), sigCrypto);
			}
		    /*
		     * If KeyInfo is absent and if we have truststore with alias name -> signing cert alias, then use that certificate as KeyInfo 
		     */
		    if(samlKeyInfo == null && !sig_cert_alias.equals("")){
		    	 SAMLKeyInfo newKeyInfo = null;
		    	 try {
					// Falls back to the configured IdP signing alias in the truststore when the
					// signature offers no usable key.
					Certificate certificate = trustStore.getCertificate(sig_cert_alias);
					PublicKey pKey = certificate.getPublicKey();
					// The public key is used directly when present; otherwise the encoded
					// certificate bytes are tried.
					if(certificate != null && pKey != null)
					{
						newKeyInfo = new SAMLKeyInfo(pKey);
					}
					if(newKeyInfo == null)
					{
						byte[] certEncodedBytes = null;
						try{
							// On an encoding error the bytes stay null after the error is logged,
							// and the SAMLKeyInfo is built from null.
							certEncodedBytes = certificate.getEncoded();
						}
						catch (CertificateEncodingException e) {
			                oLog.error(e);
				            }
						newKeyInfo = new SAMLKeyInfo(certEncodedBytes);
					
						}
		    	} catch (KeyStoreException e) 
		    	{
		    		// KeyStore.getCertificate throws KeyStoreException when the truststore is not
		    		// initialized; it surfaces as a WSS4J failure.
		    		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, "Unable to construct SAMLKeyInfo if KeyInfo is absent in SAML response.", new Object[0]);
		    	}
		    	// Verifies against the key taken from the truststore instead of the message's
		    	// KeyInfo.
		    	assertion.verifySignature(newKeyInfo);
			}
			else
				assertion.verifySignature(samlKeyInfo);
			if(oLog.isDebugEnabled())
				oLog.debug("Verified the assertion signature");
			
			// The subject is parsed only after the signature check has passed.
			assertion.parseSubject(new WSSSAMLKeyInfoProcessor(requestData, new WSDocInfo(doc)), 
					                   requestData.getSigVerCrypto(),
					                   requestData.getCallbackHandler());	
		}
		if(oLog.isDebugEnabled())
			oLog.debug("Validated with PegaSAMLAssertionValidator");
	}

	/**
	 * Validates the assertion with the given validator, or with a new
	 * PegaSAMLAssertionValidator when none is given.
	 */
	public void validateAssertionWithCustomValidator(SamlAssertionWrapper assertion, KeyStore trustStore, 
			PegaSAMLAssertionValidator assertionValidator)
			throws WSSecurityException
	{
		// Request settings mirror verifyAssertionSignature: truststore crypto, fresh WSSConfig, no
		// callback handler and no one-time-use replay cache.
		RequestData requestData = new RequestData();
		Credential credential = new Credential();
		credential.setSamlAssertion(assertion);
		
		Crypto sigCrypto = SecurityUtils.getCrypto(trustStore);
		requestData.setSigVerCrypto(sigCrypto);
		WSSConfig wssConfig = WSSConfig.getNewInstance();
		requestData.setWssConfig(wssConfig);
		requestData.setCallbackHandler(null);
		//SAML one-time-use replay cache is not enabled
		requestData.setEnableSamlOneTimeUseReplayCache(false);
		
		// validate always passes a validator; a null one gets a new default instance whose
		// bearer-signature requirement was never relaxed.
		if(assertionValidator != null) // Use PegaSAMLAssertionValidator for SAML Response Protocol validation
		{
			assertionValidator.validate(credential, requestData);	
		}
		else // fall back to a new PegaSAMLAssertionValidator
		{	
			PegaSAMLAssertionValidator validator = new PegaSAMLAssertionValidator();
			validator.validate(credential, requestData);
		}
		if(oLog.isDebugEnabled())
			oLog.debug("Validated with PegaSAMLValidator");
	}
}
