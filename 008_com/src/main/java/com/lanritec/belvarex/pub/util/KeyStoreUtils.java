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
 * Interface for Utility functions associated with the KeyStores
 * 
 */
public interface KeyStoreUtils
{

  /**
   * Registers the version string with ModuleVersion when the interface is initialized. Interface
   * fields are implicitly public, static and final.
   */
  static final String VERSION = ModuleVersion.register ("$Id: PRKeyStoreUtils.java 138083 2016-12-06 05:53:03Z RobinStone $");

  /**
   * Returns the keystore
   * 
   * @param keyStoreName
   * @return KeyStore
   */
   public KeyStore getKeystore(String keyStoreName);

   /**
    * @param keyStoreName
    * @return KeyStore
    */
    public KeyStore getKeystore(String keyStoreName,PublicAPI oPublicAPI);

    /**
     * Returns the keystore pages of type Data-WorkParty-KeyStore
     * 
     * @param keyStoreName
     * @return String
     */
     public String getJWKKeyStore(String keyStoreName);

     /**
      * Returns the keystore pages of type Data-WorkParty-KeyStore
      * 
      * @param keyStoreName
      * @param oPublicAPI
      * @return String
      */
      public String getJWKKeyStore(String keyStoreName, PublicAPI oPublicAPI);  
    
  /**
   * Returns the aliases of the keystore.
   * 
   * @param keyStoreName
   * @return List of aliases
   */
  public List<String> getKeyStoreAliases(String keyStoreName);

  /**
   * This is an internal method Gives all certificates of the configured key
   * store.
   * 
   * @param keyStoreName
   * @return List of certificates as byte arrays
   */
  public List<byte[]> getAllCertificates(String keyStoreName);

  /**
   * This api will give Certificate for the given keystore and alias
   * 
   * @param keyStoreName
   * @param alias
   * @return java.security.cert.Certificate
   */
  public Certificate getCertificate(String keyStoreName, String alias);

  /**
   * This is an internal method.
   * 
   * 
   * @param keystoreMetadataPage
   * @return KeyStore
   */
  public KeyStore getKeystore(final ClipboardPage keystoreMetadataPage);

  /**
   * @param keystoreMetadataPage
   * @return KeyStore
   */
  public KeyStore getKeystore(final ClipboardPage keystoreMetadataPage,PublicAPI oPublicAPI);

  /**
   * This is an internal method. Returns JWK represetation of pages of type
   * Data-WorkParty-KeyStore
   * 
   * @param keystoreMetadataPage
   * @return String
   */
  public String getJWKKeyStore(final ClipboardPage keystoreMetadataPage);

  /**
   * This is an internal method. Returns JWK represetation of pages of type
   * Data-WorkParty-KeyStore
   * 
   * @param keystoreMetadataPage
   * @return String
   */
  public String getJWKKeyStore(final ClipboardPage keystoreMetadataPage, PublicAPI oPublicAPI); 

  /**
   * This is an internal method.
   * 
   * @param keyStoreName
   * @param alias
   * @return byte[]
   */
  public byte[] getCertificateByAlias(final String keyStoreName, final String alias);

  /**
   * This api for getting the KeyStore page
   * 
   * @param keyStoreName
   * @return ClipboardPage
   */

  public ClipboardPage getKeystoreInstance(String keyStoreName) throws DatabaseException;
  /**
   * This api for getting the KeyStore page
   * 
   * @param keyStoreName
   * @param oPublicAPI 
   * @return ClipboardPage
   */

  public ClipboardPage getKeystoreInstance(String keyStoreName, PublicAPI oPublicAPI) throws DatabaseException;

  /**
   * This api will format the issuer name and serial number in a string format
   * in such a way that it can steve as primary identified for the certificate
   * in the keystore where it is resides.
   * 
   * @param keyStoreName
   * @param alias
   * @return String
   */
  public String getCertificateIssuerNameAndSerialByAlias(final String keyStoreName, final String alias);  

  /**
   * This method validates whether the decoded signature can be verified against
   * JWK's with type and keyID present in the given KeyStore instance.
   * 
   * @param aRequestor
   * @param keystoreInstance
   * @return boolean
   */
  public boolean validate(PublicAPI aRequestor, ClipboardPage keystoreInstance);

  /**
   * Returns keyID from a specific Keystore and alias.
   * 
   * @param keyStoreName
   * @param alias
   * @return java.lang.String
   */
  public String getKID(String keyStoreName, String alias);

  /**
   * This is an internal method.
   * 
   * @param inputStream
   */
  public void loadKeystore(InputStream inputStream);

  /**
   * Returns reload datatime value for keystore pages of type
   * Data-WorkParty-KeyStore
   * 
   * @param keystoreMetadataPage
   * @return long
   */
  public long getDataPageReloadTime(ClipboardPage keystoreMetadataPage);

  /**
   * Returns reload datatime value for keystore pages of type
   * Data-WorkParty-KeyStore
   * 
   * @param keystoreMetadataPage
   * @return long
   */
  public long getDataPageReloadTime(ClipboardPage keystoreMetadataPage, PublicAPI axPublicAPI);

  /**
   * Takes only the keystore name. Unlike the getKeystore overloads, no requestor can be passed.
   */
  public void invalidateKeyStore(String keyStoreName);

  /**
   * it will give public key for a specific alias of the given keystore
   * 
   * @param keystoreName
   * @param alias
   * @return PublicKey
   */
  public PublicKey getPublicKey(String keystoreName, String alias) throws DatabaseException, KeyStoreException;

  /**
   * it will give key object for a specific alias of the given keystore
   * 
   * @param keyStoreName
   * @param alias
   * @param storePass
   * @return Key
   */
  public Key getKey(String keyStoreName, String alias, String storePass);

  /**
   * Answers whether the named keystore holds the given public key. The key is passed as a
   * ByteBuffer rather than a PublicKey object.
   */
  public boolean isPublicKeyPresent(String keyStoreName, ByteBuffer publicKey);

  /**
   * The parameter names start with capitals but are ordinary names; callers pass the URL and then
   * the store name, in that order.
   */
  public String getAndValidateJWKByURL(String URL, String StoreName);
  
  /**
   * Looks up a certificate by thumbprint bytes and issuer. The boolean requests validation, and
   * lookup failures may surface as IOException.
   */
  public Certificate getCertificateUsingThumbprint(byte[] Thumbprint, String Issuer, boolean validate) throws IOException;

  /**
   * The boolean tells the implementation whether the named store is an OIDC keystore. Callers must
   * pass the matching flag for the store.
   */
  public String getBase64EncodedThumbprintFromKeystore(String storeName,String alias,boolean isOIDCKeyStore); 
  
  /**
   *  Gets the KeyStoreSourceLocation.
   *  @param storeName the keystore name
   * @return KeyStoreSourceLocation
   */
  public String getKeystoreSourceLocationType(String storeName); 
  

  /**
   *  Returns true if KeyStoreSourceLocation is KMS and false if SourceLocation is not KMS.
   *  @param storeName the keystore name
   *  @return true if sourceLocation is KMS
   */
  public boolean isKeystoreSourceLocationKMS(String storeName);

  /**
   *  Returns true if KeyStoreSourceLocation is KMS and false if SourceLocation is not KMS.
   *  @param pzPageList the keystore page specified by keystore name
   *  @return true if sourceLocation is KMS
   */
  public boolean isKeystoreSourceLocationKMS(ClipboardPage pzPageList);  
  /**
   * @param keyStoreName
   * @param issuer
   * @param serialNumber
   * @return X509Certificate
   */
  public X509Certificate getCertificateFromTrustStoreByIssuerNameSerial(String keyStoreName, String issuer, BigInteger serialNumber);

  
  /**
   * @param keyStoreName
   * @param subjectKeyIdentifier
   * @return X509Certificate
   */
  public X509Certificate getCertificateFromTrustStoreBySKI(String keyStoreName, byte[] subjectKeyIdentifier) throws IOException;
  
  /**
   * @param keyStoreName
   * @param certificate
   * @return alias
   */
  public String getCertificateAlias(String keyStoreName, Certificate certificate);

  
  /**
   * Returns an implementation of CustomMasterKey.
   * @return CustomMasterKey
   */
  public CustomMasterKey getMasterKeyObject();
  

  /**
   * Validate the custom master key loaders.
   * @param masterKeyObject
   * @return boolean
   */
  public boolean loadMasterKeyForSystemDataEncryption(CustomMasterKey masterKeyObject);
  

  /**
   * Use this method if you want to use your own custom master key
   * functionality to protect the cedk in a keystore.
   * @param storeName
   * @param alias
   * @return A custom encrypted data key
   */
  public byte[] getCDK(String storeName, String alias);

  /**
   * Counterpart of getCDK: stores the custom data key bytes under the given keystore name and
   * alias.
   */
  public void setCDK(String storeName, String alias, byte[] cdk);
 
}
