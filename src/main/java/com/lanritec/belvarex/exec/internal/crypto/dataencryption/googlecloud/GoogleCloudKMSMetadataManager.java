package com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud;

import com.google.common.annotations.VisibleForTesting;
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
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * GoogleCloud keystore metadata manager. Provides all operations for a GoogleCloud keystore.
 */

public class GoogleCloudKMSMetadataManager extends KMSMetadataManager {

  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: GoogleCloudKMSMetadataManager.java 0 2019-10-10 14:58:59Z - $");

  private static final LogHelper oLog = new LogHelper(GoogleCloudKMSMetadataManager.class);

  private static final GoogleCloudKMSMetadataManager INSTANCE = new GoogleCloudKMSMetadataManager();

  /** Flag to skip encrypting secrets */
  private boolean encryptAccessInfo = true;

  private KMSMetadataManagerDelegate metadataMgr = new KMSMetadataManagerDelegate();

  private GoogleCloudKMSMetadataManager() {
  }

  public static KMSMetadataManager getInstance() {
    return INSTANCE;
  }

  @VisibleForTesting
  public void setMetadataMgrDel(KMSMetadataManagerDelegate kmsMetadataMgrDel) {
    this.metadataMgr = kmsMetadataMgrDel;
  }

  @VisibleForTesting
  public void skipEncryptAccessInfo() {
    this.encryptAccessInfo = false;
  }

  @VisibleForTesting
  public void resetEncryptAccessInfo() {
    this.encryptAccessInfo = true;
  }

  /**
   * Re-encrypts the existing keys using the newly referenced keystore and adds it as the active entry of the key history.
   *
   * @param tools
   * @param dataEncryptionPage
   * @return the updated data encryption page
   * @throws DatabaseException
   */
  @Override
  public ClipboardPage saveDataEncryptionMetadata(PublicAPI tools, ClipboardPage dataEncryptionPage) throws DatabaseException {

    oLog.debug("Saving the refered keystore instance in data encryption LP to database");

    ClipboardPage newMetadataPage = loadReferedKeyStoreInDataEncryptionLP(tools, dataEncryptionPage);

    KMSKeyMetadata newKeyVaultMetadata = transformClipboardToKMSKeyMetadata(newMetadataPage, tools.getThread());

    ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");
    DateTimeUtils dtu = tools.getDateTimeUtils();

    if (keyHistoryList.size() > 0) {
      // Index 1 is the active history entry, since each new entry is inserted at position 1 below;
      // clipboard lists are 1-based.
      ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
      // The delegate reads the existing entry, which may belong to a different KMS type than this
      // Google Cloud manager handles.
      KMSKeyMetadata existingKeyVaultMetadata = metadataMgr.transformClipboardToKMSKeyMetadata(existingMetadataPage, tools.getThread());
      // Keys are re-encrypted under the new keystore before the old entry is closed, so a failure
      // here leaves the history unchanged.
      reEncryptKeys(tools, existingKeyVaultMetadata, newKeyVaultMetadata, this);

      // Closing the old entry and opening the new one use separate timestamp calls, so the two
      // times can differ slightly.
      existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
    }

    newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());

    String operatorID = tools.getProperty("pxRequestor.pyUserIdentifier").getStringValue();
    newMetadataPage.putString("pyOperatorID", operatorID);

    // Inserting at 1 makes the new page the active entry and pushes older entries down, which is
    // where transformClipboardToKMSKeyMetadata reads from.
    keyHistoryList.add(1, newMetadataPage);
    oLog.debug("Successfully saved and activated the refered keystore instance");
    return dataEncryptionPage;
  }

  /**
   * Opens the keystore named by pyKeystore in the data encryption page and builds a new metadata page from that keystore instance.
   *
   * @param tools
   * @param dataEncryptionPage
   * @return the new metadata page
   */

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

    // pyKeystore is cleared on the data encryption page after its name has been captured; the name
    // lives on in the new history entry.
    dataEncryptionPage.putString("pyKeystore", "");
    ClipboardPage newMetaDataPage = tools.createPage("Embed-Security-Keys", "");
    // copy out certain metadata from the keystore page
    newMetaDataPage.putString("pyPrimaryMasterKID", keystorePage.getString("pyPrimaryMasterKID"));
    newMetaDataPage.putString("pyKeyRotationInterval", keystorePage.getString("pyKeyRotationInterval"));
    newMetaDataPage.putString("pyKeystore", keystore);
    // The credential is copied in its stored form, encrypted and Base64 encoded, and is decoded
    // only when metadata is built.
    newMetaDataPage.putString(".pyFileSource", keystorePage.getString(".pyFileSource"));
    newMetaDataPage.putString("pyKMSType", KMSConstants.KMSType.GCP.toString());

    return newMetaDataPage;

  }

  /**
   * Opens the keystore named by the pyKeystore property and validates the access details provided in it, adding messages to the property on
   * failure.
   *
   * @param aTools
   * @param dataEncryptionPage
   */

  @Override
  public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {

    ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
    String keystore = keystoreProp.getStringValue();

    // A blank selection means nothing to validate, so no messages and no warning are added.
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
      // The page is renamed before validation, which may write status and error values onto it.
      keystorePage.rename("keystorePage");
    } catch (Exception e) {
      oLog.error("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.", e);
      keystoreProp.addMessage(keystore + " is not a valid keystore ");
      return;
    }

    String keystoreType = keystorePage.getString(".pyKeystoreLocation");

    if (!isValidKeyStoreType(keystoreType)) {
      keystoreProp.addMessage(keystore + " is not of supported KMS Type");
      return;
    }

    try {
      // The master key and credentials are only checked by a live round trip through Google Cloud
      // KMS.
      boolean success = validateKeystoreKMS(keystorePage, aTools);

      if (!success) {
        keystoreProp.addMessage("Invalid keystore. " + keystorePage.getString("pyErrMsg"));
      }
    } catch (Exception e) {
      // Exceptions become field messages rather than propagating, so validation always finishes
      // with the warning below.
      keystoreProp.addMessage(e.getMessage());
      oLog.error(e);
    }
    // new selected keystore DC warning message
    dataEncryptionPage.putString("pyDisplayWarningMessage", "'" + keystore
                                                            + "' will be used for encryption purposes. Data previously encrypted using a custom cipher may be lost if the custom cipher class or encryption key becomes unavailable.  You should re-encrypt data as soon as possible to guard against data loss.");

  }

  /**
   * This method will return the key re-encrypted using the new key, and null in case of any exception while decrypting with the old key or
   * encrypting with the new one
   *
   * @param existingKeyMetadata
   * @param newKeyMetadata
   * @param encryptedKey
   *
   * @return the re-encrypted key, or null on failure
   */
  @Override
  public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata, byte[] encryptedKey, PublicAPI aTools,
      ClipboardPage dataEncryptionPage) {
    // Null is returned whenever decryption or encryption fails; callers must check for it.
    byte[] reEncryptedKey = null;

    try {
      // Each side gets its own KMS instance by type, so a key can move between different KMS
      // providers.
      KeyManagementService kmsInstanceForDec = KeyManagementServiceFactory.getKMSInstance(existingKeyMetadata.getKeyMetadataType());
      KeyManagementService kmsInstanceForEnc = KeyManagementServiceFactory.getKMSInstance(newKeyMetadata.getKeyMetadataType());

      oLog.debug("Decrypting the datakey using existing keystore instance, with name : " + existingKeyMetadata.getKeyStoreName());
      ByteBuffer decryptedKey = kmsInstanceForDec.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);

      oLog.debug("Encrypting the datakey using new keystore instance, with name : " + newKeyMetadata.getKeyStoreName());
      reEncryptedKey = kmsInstanceForEnc.encrypt(decryptedKey, newKeyMetadata).array();
    } catch (Exception ex) {
      oLog.error(ex);
    }
    return reEncryptedKey;
  }

  /**
   * Builds the Google Cloud key metadata from the given page, or from the active key history entry when the page is the data encryption page.
   *
   * @param dataEncryptionPage
   * @param thread
   * @return the key metadata
   */
  @Override
  public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage dataEncryptionPage, PRThread thread) {

    GoogleCloudMetadata googleKMSMetadata = new GoogleCloudMetadata();
    ClipboardPage activeKMSConfig = dataEncryptionPage;

    if ("System-DataEncryption-Keys".equals(dataEncryptionPage.getString("pxObjClass"))) {
      ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");

      // An empty history yields metadata with no fields set rather than an error.
      if (keyHistoryList.size() < 1) {
        return googleKMSMetadata;
      } else {
        activeKMSConfig = keyHistoryList.getPageValue(1);
      }
    }

    String keystoreCredential = activeKMSConfig.getString(".pyFileSource");
    // Stored credentials are Base64 of internally encrypted text, so decoding must come before
    // decryption.
    keystoreCredential = Base64Util.decode(keystoreCredential);
    keystoreCredential = InternalCryptography.getInstance().cryptographyOperation(keystoreCredential, Cipher.DECRYPT_MODE, thread);
    GoogleCloudCredential credentials = new GoogleCloudCredential(keystoreCredential);

    googleKMSMetadata.setMasterKeyID(activeKMSConfig.getString("pyPrimaryMasterKID"));
    googleKMSMetadata.setCredentials(credentials);
    googleKMSMetadata.setKeyStoreName(activeKMSConfig.getString("pyKeystore"));
    // getInteger is used, so the rotation interval must hold a whole number.
    googleKMSMetadata.setKeyRotationInterval(activeKMSConfig.getInteger("pyKeyRotationInterval"));

    return googleKMSMetadata;
  }

  /**
   * This method will validate the KMS information in the keystore page by doing a test encryption/decryption with the master key.
   * Unless skipped, it stores the credentials back on the page in encrypted form.
   *
   * @param keyStorePage
   * @param tools
   * @return true if the validation succeeded
   */
  @Override
  public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
    InternalCryptography cryptoInstance = InternalCryptography.getInstance();

    // Master Key ID
    String masterKeyId = keyStorePage.getString("pyPrimaryMasterKID");

    // A blank master key only adds a message; the round trip below still runs and fails.
    if (StringUtils.isEmpty(masterKeyId)) {
      keyStorePage.getProperty("pyPrimaryMasterKID").addMessage("Value cannot be blank");
    }

    // KMS Credentials
    String keystoreFileSource = keyStorePage.getString(".pyFileSource");

    if (StringUtils.isEmpty(keystoreFileSource)) {
      keyStorePage.getProperty(".pyFileSource").addMessage("Value cannot be blank");
    } else {
      // Decoding is skipped when the value is blank, leaving the empty value in place for the
      // steps below.
      keystoreFileSource = Base64Util.decode(keystoreFileSource);
      keystoreFileSource = cryptoInstance.cryptographyOperation(keystoreFileSource, Cipher.DECRYPT_MODE, tools.getThread());
    }

    // Unless skipped, the decrypted credential is encrypted again and written back, so the page
    // keeps only the stored form.
    if (encryptAccessInfo) {
      keyStorePage.putString(".pyFileSource",
          Base64Util.encode(cryptoInstance.cryptographyOperation(keystoreFileSource, Cipher.ENCRYPT_MODE, tools.getThread())));
    }

    GoogleCloudCredential credentials = new GoogleCloudCredential(keystoreFileSource);
    GoogleCloudMetadata metadata = new GoogleCloudMetadata();
    metadata.setCredentials(credentials);
    metadata.setMasterKeyID(masterKeyId);
    GoogleCloudManagementService managementService = new GoogleCloudManagementService();

    boolean bReturnStatus = true;
    try {
      // A fixed plaintext is encrypted and decrypted; matching bytes prove both the credentials
      // and the master key work.
      ByteBuffer plainText = ByteBuffer.wrap("GoogleCloudVault".getBytes("UTF-8"));
      ByteBuffer encValue = managementService.encrypt(plainText, metadata);
      ByteBuffer decValue = managementService.decrypt(encValue, metadata);
      if (!plainText.equals(decValue)) {
        bReturnStatus = false;
        keyStorePage.putString("pyErrMsg", "Provide valid Customer master key ID");
      }
    } catch (Exception ex) {
      oLog.error(ex);
      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      keyStorePage.getProperty(".pyFileSource").addMessage("Provide valid credentials");
      bReturnStatus = false;
    }

    // Both a mismatch and an exception mark the status as Fail and flag the master key field.
    if (!bReturnStatus) {
      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.getProperty("pyPrimaryMasterKID").addMessage("Provide valid Customer master key ID");
    }

    return bReturnStatus;
  }
}
