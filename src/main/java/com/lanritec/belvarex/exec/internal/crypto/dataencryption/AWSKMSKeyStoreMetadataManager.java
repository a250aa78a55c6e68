/*
 * Converts AWS KMS keystore settings between clipboard pages and AWSKMSKeyMetadata beans, and
 * validates and rotates them for data encryption. transformClipboardToKMSKeyMetadata decrypts the
 * stored access key and secret with InternalCryptography and builds the bean.
 * validateDataEncryptionMetadata opens the chosen keystore, checks its type, then calls
 * validateKeystoreKMS, which tests the credentials and master key against AWS KMS.
 * saveDataEncryptionMetadata builds a new history entry through fetchNewMetadataPage and passes
 * the old and new metadata with itself to the inherited reEncryptKeys. It then timestamps both
 * entries and inserts the new one at the front of pyKeyHistoryList.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.services.kms.model.EncryptResult;
import com.amazonaws.services.kms.model.ListAliasesRequest;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * Manages the keystore based on metadata for aws kms type.
 */
public class AWSKMSKeyStoreMetadataManager extends KMSMetadataManager {

  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

  private static final LogHelper oLog = new LogHelper(AWSKMSKeyStoreMetadataManager.class);

  private AWSKMSKeyStoreMetadataManager() {
  }
  
  /**
   * Created lazily by getInstance on its first call; every later call returns this same object,
   * typed as the base manager.
   */
  private static KMSMetadataManager awsKMSKeyStoreMetadataManager = null;

  public static KMSMetadataManager getInstance() {
    if (awsKMSKeyStoreMetadataManager == null) {
      awsKMSKeyStoreMetadataManager = new AWSKMSKeyStoreMetadataManager();
    }
    return awsKMSKeyStoreMetadataManager;
  }

  /**
   * Function transform aws key info stored in the clipboard to key metadata bean
   * @param kmsConf clipboard page contains metadata
   * @param prThread thread used for decrypting the stored credentials
   * @return key metadata
   */
  @Override
  public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf,
                                                           PRThread prThread) {
    // A whole data-encryption page is reduced to its current entry, which is index 1 of
    // pyKeyHistoryList, where saveDataEncryptionMetadata inserts the newest entry. An empty
    // history yields null. Any other page is read directly as an entry.
    if ("System-DataEncryption-Keys".equals(kmsConf.getString("pxObjClass"))) {
      ClipboardProperty keyHistoryList = kmsConf.getProperty("pyKeyHistoryList");
      if (keyHistoryList.size() < 1) {
        return null;
      }
      kmsConf = keyHistoryList.getPageValue(1);
    }
    oLog.debug("Transforming aws key information to metadata bean");
    AWSKMSCredential awskmsCredential = new AWSKMSCredential();
    String accessKeyID = kmsConf.getString("pyAccessKeyID");
    // The stored credentials are held encrypted, so each one is decrypted with the platform cipher
    // on the given thread before it goes into the credential bean.
    accessKeyID = InternalCryptography.getInstance().
        cryptographyOperation(accessKeyID, Cipher.DECRYPT_MODE, prThread);

    awskmsCredential.setAccessKeyId(accessKeyID);
    String secretAccessKey = kmsConf.getString("pySecretAccessKey");
    secretAccessKey = InternalCryptography.getInstance().
        cryptographyOperation(secretAccessKey, Cipher.DECRYPT_MODE, prThread);
    awskmsCredential.setSecretKey(secretAccessKey);
    AWSKMSKeyMetadata awskmsKeyMetadata = new AWSKMSKeyMetadata();
    awskmsKeyMetadata.setMasterKeyId(kmsConf.getString("pyPrimaryMasterKID"));
    awskmsKeyMetadata.setKeyRotationInterval(kmsConf.getInteger("pyKeyRotationInterval"));
    awskmsKeyMetadata.setKmsCredentials(awskmsCredential);
    awskmsKeyMetadata.setKeyStoreName(kmsConf.getString("pyKeystore"));
    oLog.debug("Successfully transformed aws key information to metadata bean");
    return awskmsKeyMetadata;
  }

  @Override
  public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
    ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
    String keystore = keystoreProp.getStringValue();
    // A blank keystore name leaves nothing to check, so no message is added.
    if (StringUtils.isBlank(keystore)) {
      return;
    }
    ClipboardPage keystorePage = null;
    try {
      // A missing keystore and a failure to open it are handled alike: the message is attached to
      // pyKeystore and validation stops.
      keystorePage = getKeystorePage(keystore, aTools);
      if (keystorePage == null) {
        keystoreProp.addMessage(keystore + " is not a valid keystore ");
        oLog.error("Keystore '" + keystore + "' does not exist");
        return;
      }
      keystorePage.rename("keystorePage");
    } catch (Exception e) {
      oLog.error("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.", e);
      keystoreProp.addMessage(keystore + " is not a valid keystore ");
      return;
    }

    String keystoreType = keystorePage.getString(".pyKeystoreLocation");
    // Only keystores whose location passes isValidKeyStoreType go on to the live KMS checks.
    if (!isValidKeyStoreType(keystoreType)) {
      keystoreProp.addMessage(keystore + " is not of type Amazon " +
          " Key Management Service");
      return;
    }
    try {
      // validateKeystoreKMS writes its reason to pyErrMsg on the keystore page, and that text is
      // appended here when it returns false.
      boolean success = validateKeystoreKMS(keystorePage,  aTools);
      if (!success) {
        keystoreProp
            .addMessage("Invalid keystore. " + keystorePage.getString("pyErrMsg"));
      }
    } catch (Exception e) {
      keystoreProp.addMessage(e.getMessage());
      oLog.error(e);
    }
  }

  @Override
  public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools,
                                                  ClipboardPage dataEncryptionPage) throws DatabaseException {
    oLog.debug("Re-encrypting data encryption keys with new AWS keystore");
    ClipboardPage newMetadataPage = fetchNewMetadataPage(aTools, dataEncryptionPage);
    // The new page has class Embed-Security-Keys, so the transform reads it directly and does not
    // take the history-list branch.
    KMSKeyMetadata newMetadata = transformClipboardToKMSKeyMetadata(newMetadataPage, aTools.getThread());
    ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");
    DateTimeUtils dtu = aTools.getDateTimeUtils();
    if (keyHistoryList.size() > 0) {
      ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
      KMSKeyMetadata existingKeyMetadata = KMSMetadataManager.getInstance()
          .transformClipboardToKMSKeyMetadata(existingMetadataPage, aTools.getThread());

      // The front history entry is the current metadata, so existing keys are moved from it to the
      // new metadata before the new entry replaces it at the front.
      reEncryptKeys(aTools, existingKeyMetadata, newMetadata, this);
      // The end time is set only after reEncryptKeys returns. If re-encryption throws, neither
      // timestamp is written and no new entry is added.
      existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
    }

    newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());
    String operatorID = aTools.getProperty(
        "pxRequestor.pyUserIdentifier").getStringValue();
    newMetadataPage.putString("pyOperatorID", operatorID);
    // Inserting at index 1 makes the new entry the one that transformClipboardToKMSKeyMetadata
    // treats as current.
    keyHistoryList.add(1, newMetadataPage);
    oLog.debug("Successfully re-encrypted data encryption keys with new AWS keystore");
    return dataEncryptionPage;
  }

  /**
   * Opening the keystore either fails with PRRuntimeException or succeeds. Only after a successful
   * open is pyKeystore cleared on the data-encryption page. The credentials are copied as stored,
   * still encrypted, and transformClipboardToKMSKeyMetadata decrypts them later.
   */
  private ClipboardPage fetchNewMetadataPage(PublicAPI aTools, ClipboardPage dataEncryptionPage) {

    ClipboardPage keystorePage = null;
    String keystore = dataEncryptionPage.getString("pyKeystore");
    try {
      keystorePage = getKeystorePage(keystore, aTools);
    } catch (Exception e) {
      oLog.warn("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.");
      throw new PRRuntimeException("Unable to open keystore selected ", e);
    }
    if (keystorePage == null) {
      throw new PRRuntimeException("Unable to open keystore selected");
    }
    dataEncryptionPage.putString("pyKeystore", "");
    ClipboardPage newMetaDataPage = ThreadContainer.get().createPage("Embed-Security-Keys", "");
    newMetaDataPage.putString("pyAccessKeyID", keystorePage.getString("pyAccessKeyID"));
    newMetaDataPage.putString("pySecretAccessKey", keystorePage.getString("pySecretAccessKey"));
    newMetaDataPage.putString("pyPrimaryMasterKID", keystorePage.getString("pyPrimaryMasterKID"));
    newMetaDataPage.putString("pyKeyRotationInterval", keystorePage.getString("pyKeyRotationInterval"));
    newMetaDataPage.putString("pyKeystore", keystore);
    newMetaDataPage.putString("pyKMSType", KMSConstants.KMSType.AWS.toString());
    return newMetaDataPage;
  }

  /**
   * Opens the DATA-ADMIN-SECURITY-KEYSTORE instance named by keystore through
   * dbOperationWithSecurityRole. Callers treat a null result as a keystore that does not exist.
   */
  protected ClipboardPage getKeystorePage(String keystore, PublicAPI aTools) {
    ParameterPage paramPage = new ParameterPage();
    paramPage.putString("pxObjClass", "DATA-ADMIN-SECURITY-KEYSTORE");
    paramPage.putString("pyKeystore", keystore);
    return KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", paramPage,
        aTools.getDatabase(), ThreadContainer.get(), false, false, null, true);
  }

  @Override
  public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetaData,
                                 byte[] encryptedKey, PublicAPI aTools, ClipboardPage dataEncryptionPage) {
    // Each side gets the service implementation that matches its own metadata type, so the decrypt
    // and encrypt steps can use different KMS types.
    KeyManagementService kmsInstanceexisting = KeyManagementServiceFactory.
        getKMSInstance(existingKeyMetadata.getKeyMetadataType());
    KeyManagementService kmsInstancenew = KeyManagementServiceFactory.
        getKMSInstance(newKeyMetaData.getKeyMetadataType());
    ByteBuffer plainText = null;

    // If decrypting with the old metadata fails and both entries share the same master key id,
    // decryption is retried with the new credentials, which covers a change of credentials on the
    // same key. With different ids, the original decrypt failure is rethrown.
    try {
      plainText = kmsInstanceexisting.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);
    } catch (Exception ex) {
      // This retry path casts both metadata objects to AWSKMSKeyMetadata, so it applies only when
      // both entries are AWS metadata.
      if (((AWSKMSKeyMetadata) newKeyMetaData).getMasterKeyId()
              .equalsIgnoreCase(((AWSKMSKeyMetadata) existingKeyMetadata).getMasterKeyId())) {
        oLog.debug("Decrypt encrypted key with new KeyMetaData");
        plainText = kmsInstanceexisting.decrypt(ByteBuffer.wrap(encryptedKey), newKeyMetaData);
      } else {
        throw new PRRuntimeException("Unable to decrypt encrypted key with existing KeyMetaData", ex);
      }
    }
    // The recovered plaintext key is encrypted under the new metadata, and the buffer's backing
    // array is returned as the new encrypted key.
    byte[] eCDKresult = kmsInstancenew.encrypt(plainText, newKeyMetaData).array();
    oLog.debug("ECDK reencrypted successfully, ECDK length:" + eCDKresult.length);
    return eCDKresult;
  }

  @Override
  public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
    // Values are read indirectly from the page. An empty access key id only adds a message and the
    // checks go on, while an empty secret stops validation with false.
    String accessKeyID = ((ClipboardPageAPI) keyStorePage).getStringIndirect("pyAccessKeyID");
    if (StringUtils.isEmpty(accessKeyID)) {
      keyStorePage.getProperty("pyAccessKeyID").addMessage("Value cannot be blank");
    } else {
      accessKeyID = InternalCryptography.getInstance().
          cryptographyOperation(accessKeyID, Cipher.DECRYPT_MODE, tools.getThread());
    }

    String secretAccessKey = ((ClipboardPageAPI) keyStorePage).getStringIndirect("pySecretAccessKey");
    if (StringUtils.isEmpty(secretAccessKey)) {
      keyStorePage.getProperty("pySecretAccessKey").addMessage("Value cannot be blank");
      return false;
    }
    secretAccessKey = InternalCryptography.getInstance().
        cryptographyOperation(secretAccessKey, Cipher.DECRYPT_MODE, tools.getThread());
    // Both values are written back re-encrypted with the platform cipher, so the page keeps
    // holding encrypted credentials while the local variables hold plain ones for the KMS client.
    keyStorePage.putString("pyAccessKeyID", InternalCryptography.getInstance().
        cryptographyOperation(accessKeyID, Cipher.ENCRYPT_MODE, tools.getThread()));
    keyStorePage.putString("pySecretAccessKey", InternalCryptography.getInstance().
        cryptographyOperation(secretAccessKey, Cipher.ENCRYPT_MODE, tools.getThread()));

    String primaryMasterKeyID = ((ClipboardPageAPI) keyStorePage).getStringIndirect("pyPrimaryMasterKID");
    ClipboardProperty primaryMasterKeyIDProp = keyStorePage.getProperty("pyPrimaryMasterKID");
    Regions region = null;
    try {
      // The region is derived from the master key id. If that fails, the page is marked Fail with
      // the exception text and the key id field is flagged.
      region = AWSKeyManagementService.getAWSRegion(primaryMasterKeyID);
    } catch (Exception ex) {
      oLog.error(ex);
      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      primaryMasterKeyIDProp.addMessage("Provide valid Customer master key ID");
      return false;
    }

    AWSKMS kmsClient = AWSKeyManagementService.getKMSClient(accessKeyID, secretAccessKey, region);
    boolean bReturnStatus = false;
    // Let's try to make a list alias API call to see whether credentials are valid.
    try {
      // At most one alias is requested. Only whether the call succeeds matters, and its result is
      // discarded.
      ListAliasesRequest req = new ListAliasesRequest().withLimit(1);
      kmsClient.listAliases(req);
      bReturnStatus = true;
    } catch (Exception ex) {
      oLog.error(ex);
      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      keyStorePage.getProperty("pyAccessKeyID").addMessage("Provide valid credentials");
      keyStorePage.getProperty("pySecretAccessKey").addMessage("Provide valid credentials");
      return false;
    }

    // Let's make an encrypt call
    try {
      // This is a round trip: fixed bytes are encrypted under the master key id and then
      // decrypted. ByteBuffer.equals compares the remaining bytes, so any difference, or any
      // exception, marks the master key as invalid.
      ByteBuffer plainText = ByteBuffer.wrap("PegaEncryptionType".getBytes("UTF-8"));
      EncryptRequest encRequest = new EncryptRequest().withKeyId(primaryMasterKeyID).withPlaintext(plainText);
      EncryptResult encryptResult = kmsClient.encrypt(encRequest);
      DecryptRequest decryptRequest = new DecryptRequest().withCiphertextBlob(encryptResult.getCiphertextBlob());
      DecryptResult decryptResult = kmsClient.decrypt(decryptRequest);
      if (!plainText.equals(decryptResult.getPlaintext())) {
        bReturnStatus = false;
        keyStorePage.putString("pyErrMsg", "Provide valid Customer master key ID");
      }
    } catch (Exception ex) {
      oLog.error(ex);
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      bReturnStatus = false;
    }
    // Both the round-trip mismatch and its exceptions end here, so pyStatusValue is set to Fail in
    // one place. A successful check leaves pyStatusValue unchanged.
    if (bReturnStatus == false) {
      keyStorePage.putString("pyStatusValue", "Fail");
      primaryMasterKeyIDProp.addMessage("Provide valid Customer master key ID");
    }

    return bReturnStatus;
  }
}
