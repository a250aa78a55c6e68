/*
 * Manages Azure Key Vault keystores for data encryption through a single instance.
 * validateDataEncryptionMetadata checks the keystore a user picked, and validateKeystoreKMS does
 * the encryption round trip against the vault. saveDataEncryptionMetadata then copies that
 * keystore into a new key history entry, has the existing keys re-encrypted by the inherited
 * reEncryptKeys, and makes the new entry active. transformClipboardToKMSKeyMetadata turns an
 * entry, or the active entry of a data encryption page, into KeyVaultMetadata with the stored
 * client values decrypted.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.InternalCryptography;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSMetadataManagerDelegate;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementService;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementServiceFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * Azure Key Vault keystore metadata manager, the "Microsoft Azure Key Vault" keystore location
 * (AZURE type) of KMSMetadataManagerDelegate. Like the other keystore managers it reads the
 * keystore record (client ID and key kept encrypted in pyAccessKeyID and pySecretAccessKey,
 * master key in pyPrimaryMasterKID), activates it in the data encryption key history and checks
 * it by a round trip through the vault (KeyVaultManagementService.isValidConfiguration).
 */
public class KeyVaultMetadataManager extends KMSMetadataManager {

  public static final String VERSION = ModuleVersion.register("$Id: KeyVaultMetadataManager.java $");

  private static final LogHelper oLog = new LogHelper(KeyVaultMetadataManager.class);

  /**
   * The only instance; the private constructor leaves getInstance as the sole way to reach it.
   */
  private static final KeyVaultMetadataManager INSTANCE = new KeyVaultMetadataManager();

  /**
   * No keystore property names a key wrapping algorithm; this is the one KeyVaultManagementService
   * falls back to.
   */
  private static final String ALGORITHM = "RSA1_5";

  /**
   * Used only for the previous history entry, which may belong to a keystore of another KMS type.
   */
  private KMSMetadataManagerDelegate metadataMgr = new KMSMetadataManagerDelegate();

  private KeyVaultMetadataManager() {
  }

  public static KMSMetadataManager getInstance() {
    return INSTANCE;
  }

  /**
   * Re-encrypts the existing keys with the newly referenced keystore and adds it as the active
   * entry (index 1) of the key history, closing the previous one.
   */
  @Override
  public ClipboardPage saveDataEncryptionMetadata(PublicAPI tools, ClipboardPage dataEncryptionPage) throws DatabaseException {
    oLog.debug("Saving the refered Azure keystore instance in data encryption LP to database");
    // Reading the keystore also clears pyKeystore on the data encryption page, so a later
    // validateDataEncryptionMetadata on that page skips the check.
    ClipboardPage newMetadataPage = loadReferedKeyStoreInDataEncryptionLP(tools, dataEncryptionPage);
    // The new page is of class Embed-Security-Keys, so transformClipboardToKMSKeyMetadata reads it
    // directly instead of looking for a key history.
    KMSKeyMetadata newMetadata = transformClipboardToKMSKeyMetadata(newMetadataPage, tools.getThread());

    // The history is a 1-based page list whose entry 1 is the active keystore.
    ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");
    DateTimeUtils dtu = tools.getDateTimeUtils();
    // An empty history means this is the first keystore, so there are no keys to move and no entry
    // to close.
    if (keyHistoryList.size() > 0) {
      ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
      // The previous entry may be of another KMS type: the delegate picks its manager.
      KMSKeyMetadata existingMetadata = metadataMgr.transformClipboardToKMSKeyMetadata(existingMetadataPage, tools.getThread());
      // Runs before the new entry is added, while entry 1 is still the previous keystore;
      // newMetadata describes the Azure keystore the keys move to.
      reEncryptKeys(tools, existingMetadata, newMetadata, this);
      // Ends the previous entry's active period now; the new entry's start is stamped from a
      // second reading of the clock just below.
      existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
    }
    newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());
    // Records the requestor's user identifier as the operator who switched the keystore.
    newMetadataPage.putString("pyOperatorID", tools.getProperty("pxRequestor.pyUserIdentifier").getStringValue());
    // Adding at index 1 puts the new entry where transformClipboardToKMSKeyMetadata and the next
    // save look for the active keystore; the page passed in is changed in place and also returned.
    keyHistoryList.add(1, newMetadataPage);
    oLog.debug("Successfully saved and activated the refered Azure keystore instance");
    return dataEncryptionPage;
  }

  private ClipboardPage loadReferedKeyStoreInDataEncryptionLP(PublicAPI tools, ClipboardPage dataEncryptionPage) {
    ClipboardPage keystorePage = null;
    String keystore = dataEncryptionPage.getString("pyKeystore");
    try {
      keystorePage = getKeystorePage(keystore, tools.getThread());
    } catch (Exception ex) {
      oLog.error("Unable to open keystore selected ", ex);
      throw new PRRuntimeException("Unable to open keystore selected ", ex);
    }
    if (keystorePage == null) {
      throw new PRRuntimeException("Unable to open keystore selected");
    }
    dataEncryptionPage.putString("pyKeystore", "");
    // The client ID, client key and master key are copied still encrypted;
    // transformClipboardToKMSKeyMetadata decrypts the client values when the entry is used.
    ClipboardPage newMetaDataPage = tools.createPage("Embed-Security-Keys", "");
    newMetaDataPage.putString("pyAccessKeyID", keystorePage.getString("pyAccessKeyID"));
    newMetaDataPage.putString("pySecretAccessKey", keystorePage.getString("pySecretAccessKey"));
    newMetaDataPage.putString("pyPrimaryMasterKID", keystorePage.getString("pyPrimaryMasterKID"));
    // Copied as a string and read back as an integer by transformClipboardToKMSKeyMetadata.
    newMetaDataPage.putString("pyKeyRotationInterval", keystorePage.getString("pyKeyRotationInterval"));
    newMetaDataPage.putString("pyKeystore", keystore);
    // Marks the entry as an AZURE one.
    newMetaDataPage.putString("pyKMSType", KMSConstants.KMSType.AZURE.toString());
    return newMetaDataPage;
  }

  /**
   * Checks the keystore named by pyKeystore, adding messages to that property on failure; a blank
   * name is not checked.
   */
  @Override
  public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
    ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
    String keystore = keystoreProp.getStringValue();
    // A blank name also covers a page whose keystore was already taken over by
    // saveDataEncryptionMetadata.
    if (StringUtils.isBlank(keystore)) {
      return;
    }
    ClipboardPage keystorePage = null;
    try {
      keystorePage = getKeystorePage(keystore, aTools.getThread());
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
    // The location is checked against the supported KMS types only after the keystore opens, and
    // the vault is contacted only after that.
    if (!isValidKeyStoreType(keystorePage.getString(".pyKeystoreLocation"))) {
      keystoreProp.addMessage(keystore + " is not of supported KMS Type");
      return;
    }
    try {
      // validateKeystoreKMS leaves the vault's error text in pyErrMsg when its round trip throws,
      // and this message shows it.
      if (!validateKeystoreKMS(keystorePage, aTools)) {
        keystoreProp.addMessage("Invalid keystore. " + keystorePage.getString("pyErrMsg"));
      }
    } catch (Exception e) {
      keystoreProp.addMessage(e.getMessage());
      oLog.error(e);
    }
  }

  /**
   * @return the key decrypted with the existing keystore and encrypted with the new one, or null
   *         when either step fails
   */
  @Override
  public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata, byte[] encryptedKey, PublicAPI aTools,
      ClipboardPage dataEncryptionPage) {
    byte[] reEncryptedKey = null;
    try {
      // Each side gets the KMS service of its own type, so keys can move from a keystore of
      // another type: keys wrapped through AWS are unwrapped through AWS and wrapped again through
      // Azure.
      KeyManagementService kmsInstanceForDec = KeyManagementServiceFactory.getKMSInstance(existingKeyMetadata.getKeyMetadataType());
      KeyManagementService kmsInstanceForEnc = KeyManagementServiceFactory.getKMSInstance(newKeyMetadata.getKeyMetadataType());
      ByteBuffer decryptedKey = kmsInstanceForDec.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);
      reEncryptedKey = kmsInstanceForEnc.encrypt(decryptedKey, newKeyMetadata).array();
    } catch (Exception ex) {
      oLog.error(ex);
    }
    return reEncryptedKey;
  }

  /**
   * Builds the Azure key metadata from the given page, or from the active key history entry when
   * it is the data encryption page (no entry gives empty metadata).
   */
  @Override
  public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage keyPage, PRThread prThread) {
    KeyVaultMetadata keyVaultMetadata = new KeyVaultMetadata();
    ClipboardPage activeKMSConfig = keyPage;
    // A data encryption page holds the history, so its entry 1 is read; any other page, such as a
    // new history entry, is read as the keystore values themselves.
    if ("System-DataEncryption-Keys".equals(keyPage.getString("pxObjClass"))) {
      ClipboardProperty keyHistoryList = keyPage.getProperty("pyKeyHistoryList");
      // Without an entry the metadata comes back with no credential, master key or name set.
      if (keyHistoryList.size() < 1) {
        return keyVaultMetadata;
      }
      activeKMSConfig = keyHistoryList.getPageValue(1);
    }
    InternalCryptography crypto = InternalCryptography.getInstance();
    KeyVaultCredential credential = new KeyVaultCredential();
    // The client ID and key are stored encrypted and are decrypted here with the internal
    // cryptography for the given thread; the master key ID and keystore name are read as stored.
    credential.setClientID(crypto.cryptographyOperation(activeKMSConfig.getString("pyAccessKeyID"), Cipher.DECRYPT_MODE, prThread));
    credential.setClientKey(crypto.cryptographyOperation(activeKMSConfig.getString("pySecretAccessKey"), Cipher.DECRYPT_MODE, prThread));
    keyVaultMetadata.setKmsCredentials(credential);
    keyVaultMetadata.setMasterKeyID(activeKMSConfig.getString("pyPrimaryMasterKID"));
    keyVaultMetadata.setJsonWebKeyEncryptionAlgoritm(ALGORITHM);
    keyVaultMetadata.setKeyStoreName(activeKMSConfig.getString("pyKeystore"));
    keyVaultMetadata.setKeyRotationInterval(activeKMSConfig.getInteger("pyKeyRotationInterval"));
    return keyVaultMetadata;
  }

  /**
   * Checks the client ID, client key and master key of the keystore page by an encryption round
   * trip through the vault, storing the credentials back encrypted.
   */
  @Override
  public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
    InternalCryptography crypto = InternalCryptography.getInstance();
    String clientID = keyStorePage.getString("pyAccessKeyID");
    String clientKey = keyStorePage.getString("pySecretAccessKey");
    String masterKeyID = keyStorePage.getString("pyPrimaryMasterKID");
    if (StringUtils.isEmpty(clientID)) {
      keyStorePage.getProperty("pyAccessKeyID").addMessage("Value cannot be blank");
    }
    if (StringUtils.isEmpty(clientKey)) {
      keyStorePage.getProperty("pySecretAccessKey").addMessage("Value cannot be blank");
      return false;
    }
    if (StringUtils.isEmpty(masterKeyID)) {
      keyStorePage.getProperty("pyPrimaryMasterKID").addMessage("Value cannot be blank");
    }
    // The values are decrypted for the vault check and encrypted again before they go back on the
    // page, so the page keeps its credentials in encrypted form.
    clientID = crypto.cryptographyOperation(clientID, Cipher.DECRYPT_MODE, tools.getThread());
    clientKey = crypto.cryptographyOperation(clientKey, Cipher.DECRYPT_MODE, tools.getThread());
    keyStorePage.putString("pyAccessKeyID", crypto.cryptographyOperation(clientID, Cipher.ENCRYPT_MODE, tools.getThread()));
    keyStorePage.putString("pySecretAccessKey", crypto.cryptographyOperation(clientKey, Cipher.ENCRYPT_MODE, tools.getThread()));

    // The metadata is built by hand instead of by transformClipboardToKMSKeyMetadata, because the
    // values here are already decrypted.
    KeyVaultCredential credential = new KeyVaultCredential();
    credential.setClientID(clientID);
    credential.setClientKey(clientKey);
    KeyVaultMetadata metadata = new KeyVaultMetadata();
    metadata.setKmsCredentials(credential);
    metadata.setMasterKeyID(masterKeyID);
    metadata.setJsonWebKeyEncryptionAlgoritm(ALGORITHM);
    try {
      // A new service is made for each check, and the result is its answer for the round trip; a
      // false answer sets no status or error text.
      return new KeyVaultManagementService().isValidConfiguration(metadata);
    } catch (Exception ex) {
      oLog.error(ex);
      // On failure the page gets a Fail status and the error text, which
      // validateDataEncryptionMetadata shows; the master key field shows the same text.
      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      keyStorePage.getProperty("pyPrimaryMasterKID").addMessage(ex.getLocalizedMessage());
      return false;
    }
  }
}
