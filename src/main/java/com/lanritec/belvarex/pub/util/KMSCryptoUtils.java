package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/*
 * Interface for Crypotgraphic functions associated with KeyStoreManager 
 */
public interface KMSCryptoUtils
{  

  /**
   * This method will perform Data encryption metadata validation 
   */
  public void validateDataEncryptionMetadata(PublicAPI requestor, ClipboardPage keystoreInstance);

  /**
   * This method will perform write back of new encryption metadata information on Data Encryption Key Pages 
   */
  public void saveDataEncryptionMetadata(PublicAPI requestor, ClipboardPage keystoreInstance);

  /**
   * This method will perform write back of new encryption metadata information on System Level Data Encryption Key Pages 
   */
  public void saveSystemDataEncryptionMetadata(PublicAPI requestor, ClipboardPage keystoreInstance);  

  /**
   * This method will perform Data encryption metadata validation for System Key Store
   */
  public void validateDataEncryptionMetadata(PublicAPI requestor);  

  /**
   * Internal API to do data key rotation on PRSYSTEM KeyStore
   */
  public void rotateDataKey(PublicAPI requestor);  

  /**
   * Populates the data encryption metadata from the given data encryption key info page
   */
  public ClipboardPage populateDataEncryptionMetadata(PublicAPI requestor, ClipboardPage dataEncryptionKeyInfo);

  /**
   * Return encryption type
   **/
  public String getEncryptionType();
  
  /**
   * Validates whether the keystore instance is downloaded from remote location in case of enabled KMS
   */
  public boolean validateKeystoreKMS(PublicAPI requestor,ClipboardPage keystoreInstance);  

  /**
   * Takes the requestor and the name of the keystore whose cached state is cleared. Nothing is
   * returned to the caller.
   */
  public void clearCache(PublicAPI aRequestor, String keyStoreName);
  
  /**
   * Returns, as a list of strings, the cipher texts held for the named keystore. No requestor is
   * passed, unlike most methods here.
   */
  public List<String> getPossibleCipherTexts(String keyStoreName);  
  
  /**
   * System-keystore counterpart of the page-based metadata validation above. It takes only the
   * requestor.
   */
  public void validateSystemDataEncryptionMetadata(PublicAPI oPublicAPI);

  /**
   *  Gets the prefix for envelope encrypted string for the given keystore
   * @param keystoreName the keystore name as provider name
   * @return the crypto prefix.
   */
  public String getCryptoPrefix(String keystoreName);

}
