package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Access to keystores, truststores, certificates and keys, looked up by keystore name or page.
 */
public interface KeyStoreUtils {
	
	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: KeyStoreUtils.java 0 2019-10-10 14:59:57Z - $");
	
	public KeyStore getKeystore(String keystoreName);
	
	/**
	 * The PublicAPI overloads run the lookup with the given thread context.
	 */
	public KeyStore getKeystore(String keystoreName,PublicAPI publicAPI);
	
	public String getJWKKeyStore(String keystoreName);
	
	public String getJWKKeyStore(String keystoreName,PublicAPI publicAPI);
	
	public List<String> getKeyStoreAliases(String keystoreName);
	
	public List<byte[]> getAllCertificates(String keystoreName);
	
	/**
	 * Returns a Certificate rather than the byte array returned by getCertificateByAlias.
	 */
	public java.security.cert.Certificate getCertificate(String keyStoreName, String alias);
	
	public KeyStore getKeystore(ClipboardPage keystorePage);
	
	public KeyStore getKeystore(ClipboardPage keystorePage,PublicAPI publicAPI);

	public String getJWKKeyStore(ClipboardPage keystorePage);
	
	public String getJWKKeyStore(ClipboardPage keystorePage,PublicAPI publicAPI);
	
	public byte[] getCertificateByAlias(String keystoreId,String alias);
	
	public ClipboardPage getKeystoreInstance(String aKeystoreId) throws DatabaseException ;
	
	public ClipboardPage getKeystoreInstance(String aKeystoreId, PublicAPI publicAPI) throws DatabaseException;

	
	/*
	 * This method will return issuername +' '+serialnumber for this certificate stored in keystore(with this alias)
	 */
	public String getCertificateIssuerNameAndSerialByAlias(String keystoreId,String alias);
	
	/*
	 * This method will return true for truststore having trusted certificates and false for keystore having private/public certificates
	 */
	public boolean validate(PublicAPI publicAPI, ClipboardPage tas);	
	
	/**
	 * Get the key identifier of the certificate contained in the keystore.
	 * 
	 * @param keystoreName - name of the keystore
	 * @param certificateAlias - alias of the certificate
	 * @return the key identifier
	 */
	public String getKID(String keystoreName, String certificateAlias);
	
	/**
	 * Used to load a keystore from the import document.
	 * @param inputStream - InputStream for the input XML.
	 */
	public void loadKeystore(InputStream inputStream);
	

	/**
	 * Gets the date-time when the ClipboardPage's data was last reloaded - can be Ruleset date or the last time the data-page was reloaded using reloadOnceDataPage
	 * @param keystorePage - Input page for which will be checked for reload time 
	 * @return Date-Time when the ClipboardPage's data was last reloaded
	 */
	public long getDataPageReloadTime(ClipboardPage keystorePage);
	
	/**
	 * Gets the date-time when the ClipboardPage's data was last reloaded - can be Ruleset date or the last time the data-page was reloaded using reloadOnceDataPage
	 * @param keystorePage - Input page for which will be checked for reload time 
	 * @param publicAPI - current thread's publicAPI object to execute some data-page calls such as checkReloadNeeded. This can be "null" for some scenarios.
	 * @return Date-Time when the ClipboardPage's data was last reloaded
	 */
	public long getDataPageReloadTime(ClipboardPage keystorePage, PublicAPI publicAPI);
	
	/**
	 * Invalidates the keystore based on keystorename given as input.
	 * @param keystoreName - name of the keystore which requires to be invalidated
	 */
	public void invalidateKeyStore(String keystoreName);
    
	/**
	 * Get Public Key from key store name and alias.
	 * @param keystoreName - keystore name
	 * @param alias - alias name
	 * @return PublicKey
	 * @throws DatabaseException
	 * @throws KeyStoreException
	 */
    PublicKey getPublicKey(String keystoreName, String alias) throws DatabaseException, KeyStoreException;
    
	/**
	 * Get Public Key Object from key store name and alias.
	 * @param keystoreName - keystore name
	 * @param alias - alias name
	 * @param password - password name
	 * @return Key
	 */
    Key getKey(String keystoreName, String alias, String password);
    
    /**
     * Check public key if retrived by other methods exists in Keystore
     * @param keystoreName - keystore name
     * @param publicKeyBf - publicKey buffer
     * @return boolean
     */
    boolean isPublicKeyPresent(String keystoreName, ByteBuffer publicKeyBf);
    
    /**
     * Gets JWK from a pre-specified URL
     * @param jwkjsonurl - JWKS Json URL
     * @param kid - Key Identifier
     * @return String of json
     */
    String getAndValidateJWKByURL(String jwkjsonurl, String kid);
    
    /**
     * Get Certificate using SHA1 thumbprint from keystore 
     * @param certificateThumbprintToFind - SHA1 Thumbprint Bytes
     * @param keystoreName - keystore name
     * @param useKMS - true if using kms
     * @return Certificate as object
     * @throws IOException
     */
    Certificate getCertificateUsingThumbprint(byte[] certificateThumbprintToFind, String keystoreName, boolean useKMS) throws IOException;
    /**
     * Get SHA1 Hash Thumbprint based on keystorename and alias in Base64 format
     * @param keystoreName - keystore name to use
     * @param alias - alias name to use
     * @param useKMS - true if using kms
     * @return base64 encoded SHA1 hash in a string
     */
    String getBase64EncodedThumbprintFromKeystore(String keystoreName, String alias, boolean useKMS);    
    
    /**
     * Get the keystore name and find Source Location Type configured
     * @param keyStoreName - keystore name
     * @return the Source Location Type
     */
	String getKeystoreSourceLocationType(String keyStoreName);
	
	/**
	 * Get the keystore name and find source type configured
	 * @param keyStoreName - keystore name to use
	 * @return boolean true if using LocationType having some value than file or false
	 */
	boolean isKeystoreSourceLocationKMS(String keyStoreName);
	
	/**
	 * Get keystore page and find source type configured
	 * @param keyStore - keystore Clipboardpage to use
	 * @return boolean true if using LocationType having some value than file or false
	 */
	boolean isKeystoreSourceLocationKMS(ClipboardPage keyStore); 
	
	
	/**
	 *  Get a X509Certificate from a TrustStore database table based on Issuer Name and Serial No of Certificate
	 * 
	 * @param truststoreId - Name of the TrustStore to be searched.
	 * @param issuerName - Expected Certificate Issuer Name
	 * @param serialNumber - Expected Certificate Serial No
	 * @return - X509Certificate as object
	 */
	X509Certificate getCertificateFromTrustStoreByIssuerNameSerial(
			String truststoreId, String issuerName, BigInteger serialNumber);
	
	/**
	 * Get Certificate using getSubjectKeyIdentifier and return the object to the caller
	 * @param truststoreId
	 * @param subjectkeyid - Subject Key Id to Search
	 * @return - Certificate as object
	 * @throws IOException
	 */
	X509Certificate getCertificateFromTrustStoreBySKI(String truststoreId,
			byte[] subjectkeyid) throws IOException ;
	
	/**
	 * Find the certificate Alias in Keystore or TrustStore for given X509Certificate Certificate object
	 * @param keystoreName - keystore name to use
	 * @param certificate - X509Certificate to find
	 * @return - String Alias of Certificate
	 */
	String getCertificateAlias(String keystoreName,
			Certificate certificate);
	
	/**
	 * Master key used for system data encryption.
	 */
	CustomMasterKey getMasterKeyObject();
	
	/**
	 * Returns whether the given master key was loaded.
	 */
	public boolean loadMasterKeyForSystemDataEncryption(CustomMasterKey masterKey);
	
	/**
     * Get ContentDecryptionKey (CDK) from Keystore
     * @param keystoreId - Name of the keystore
     * @param alias - alias of CDK entry
     * @return 256-bit CDK as byte array
     */
    byte[] getCDK(String keystoreId, String alias);
    
    /**
     * Store ContentDecryptionKey (CDK) to Keystore
     * @param keystoreId - Name of the keystore
     * @param alias - alias of CDK entry
     * @param cdk - the Content Decryption Key as a byte array
     */
    void setCDK(String keystoreId, String alias, byte[] cdk);
	
}
