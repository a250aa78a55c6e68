/*
 * Manages key-store metadata for a Vault-backed key management service held on clipboard pages.
 * Saving copies the referenced keystore's still-encrypted credentials and endpoints into a new
 * history page. If an earlier entry exists, saving hands the earlier and new metadata to
 * reEncryptKeys and stamps the end time on the earlier entry. It then inserts the new page at
 * position 1 of pyKeyHistoryList, which transformClipboardToKMSKeyMetadata reads as the active
 * configuration. Validation checks that the keystore exists and has a supported type, gets a
 * token, and round-trips a sample text through the encryption and decryption endpoints. One shared
 * instance holds a credential re-encryption flag and a delegate that tests can swap.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp;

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
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

public class VaultMetadataManager extends KMSMetadataManager {
  public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  public static final String VERSION = ModuleVersion.register(
      "$Id: VaultMetadataManager.java 0 2019-10-10 14:58:59Z - $");
  private static final LogHelper oLog = new LogHelper(VaultMetadataManager.class);

  /**
   * Created eagerly and returned by getInstance, so the flag and delegate below are shared by
   * every caller of this manager.
   */
  private static VaultMetadataManager kmsMetadataMgr = new VaultMetadataManager();

  /**
   * When true, validateKeystoreKMS writes the decrypted role and secret IDs back onto the keystore
   * page, re-encrypted; tests turn it off so the page keeps its input values.
   */
  private boolean encryptAccessInfo = true; // by default this is set to true

  /**
   * Used here only to decode the previous active history entry while saving; replacing it changes
   * how that entry is read.
   */
  private KMSMetadataManagerDelegate metadataMgr = new KMSMetadataManagerDelegate();

  private VaultMetadataManager() {
  }

  public static KMSMetadataManager getInstance() {
    return kmsMetadataMgr;
  }

  /**
   * Setter for the metadata manager delegate, used by JUnit test cases.
   *
   * @param kmsMetadataMgrDel the delegate to use
   */
  @VisibleForTesting
  public void setMetadataMgrDel(KMSMetadataManagerDelegate kmsMetadataMgrDel) {
    // Because the instance is a singleton, the replacement delegate stays in effect for all later
    // saves until it is set again.
    this.metadataMgr = kmsMetadataMgrDel;
  }

  /**
   * Sets the encryptAccessInfo variable to false for JUnit test cases.
   */
  @VisibleForTesting
  public void skipEncryptAccessInfo() {
    this.encryptAccessInfo = false;
  }

  /**
   * Sets the encryptAccessInfo variable to true for JUnit test cases.
   */
  @VisibleForTesting
  public void resetEncryptAccessInfo() {
    this.encryptAccessInfo = true;
  }


  /**
   * Order matters: the new page is built first, which also blanks pyKeystore on the input page.
   * The current entry at position 1 is read before the new page is inserted there, so it is always
   * the previous active entry and never the new one.
   */
  @Override
  public ClipboardPage saveDataEncryptionMetadata(PublicAPI tools, ClipboardPage dataEncryptionPage
      ) throws DatabaseException {

    oLog.debug("Saving the refered keystore instance in data encryption LP to database");

    ClipboardPage newMetadataPage = loadReferedKeyStoreInDataEncryptionLP(tools, dataEncryptionPage);

    // The copied role and secret IDs are still encrypted at this point; the transform decrypts
    // them into the metadata object.
    KMSKeyMetadata newVaultMetadata = transformClipboardToKMSKeyMetadata(newMetadataPage, tools.getThread());

    ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");
    DateTimeUtils dtu = tools.getDateTimeUtils();
    // An empty history means this is the first keystore, so there is nothing to re-encrypt and no
    // earlier entry to close.
    if (keyHistoryList.size() > 0) {

      ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
      KMSKeyMetadata existingVaultMetadata = metadataMgr.transformClipboardToKMSKeyMetadata(existingMetadataPage,
          tools.getThread());
      reEncryptKeys(tools, existingVaultMetadata, newVaultMetadata, this);
      ClipboardProperty endTime = existingMetadataPage.getProperty("pyEndTime");
      // Closing the earlier entry with the current time, paired with the new entry's start time
      // below, gives each history entry its validity span.
      endTime.setValue(dtu.getCurrentTimeStamp());
    }
    ClipboardProperty startTime = newMetadataPage.getProperty("pyStartTime");
    startTime.setValue(dtu.getCurrentTimeStamp());

    // The requesting user's identifier is recorded on the new entry as the operator who made the
    // change.
    String operatorID = tools.getProperty("pxRequestor.pyUserIdentifier").getStringValue();

    newMetadataPage.putString("pyOperatorID", operatorID);

    // Inserting at position 1 makes the new entry active and moves each earlier entry down one
    // place.
    keyHistoryList.add(1, newMetadataPage);

    oLog.debug(
        "Successfully saved and activated the refered keystore instance");

    // The same page that came in is returned, now modified in place.
    return dataEncryptionPage;
  }


  /**
   * Fails with PRRuntimeException if the keystore lookup throws or finds nothing. Values are
   * copied exactly as stored, so credentials stay encrypted on the new page.
   */
  private ClipboardPage loadReferedKeyStoreInDataEncryptionLP(PublicAPI tools,
      ClipboardPage dataEncryptionPage) {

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
    // Clear the refered keystore
    dataEncryptionPage.putString("pyKeystore", "");

    // Create the new class type page
    ClipboardPage newMetaDataPage = tools.createPage("Embed-Security-Keys", "");

    newMetaDataPage.putString("pyAccessKeyID", keystorePage.getString("pyAccessKeyID"));
    newMetaDataPage.putString("pySecretAccessKey", keystorePage.getString("pySecretAccessKey"));
    newMetaDataPage.putString("pyAuthenticationEndPoint", keystorePage.getString("pyAuthenticationEndPoint"));
    newMetaDataPage.putString("pyEncryptionEndPoint", keystorePage.getString("pyEncryptionEndPoint"));
    newMetaDataPage.putString("pyDecryptionEndPoint", keystorePage.getString("pyDecryptionEndPoint"));
    newMetaDataPage.putString("pyKeyRotationInterval", keystorePage.getString("pyKeyRotationInterval"));
    // The name is kept on the new page because the source page's pyKeystore was just blanked.
    newMetaDataPage.putString("pyKeystore", keystore);
    newMetaDataPage.putString("pyKMSType", KMSConstants.KMSType.HASHICORP.toString());

    return newMetaDataPage;
  }

  /**
   * Problems are reported as messages on the pyKeystore property rather than thrown, and each
   * failing check returns before the next one runs.
   */
  @Override
  public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {

    ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
    String keystore = keystoreProp.getStringValue();
    if (StringUtils.isBlank(keystore)) {
      return; // Allow blank value being saved.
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
      oLog.error(
          "Exception is thrown when trying to open keystore selected from landing page for Platform cipher.", e);
      keystoreProp.addMessage(keystore + " is not a valid keystore ");
      return;
    }

    // First check the keystore location is of a supported KMS type
    String keystoreType = keystorePage.getString(".pyKeystoreLocation");
    // An unsupported location type stops validation before any token request or endpoint call.
    if (!isValidKeyStoreType(keystoreType)) {
      keystoreProp.addMessage(keystore + " is not of supported KMS Type");
      return;
    }

    try {
      // This call may rewrite the keystore page's credentials and leaves its failure reason in
      // pyErrMsg, which is appended to the message below.
      boolean success = validateKeystoreKMS(keystorePage, aTools);
      if (!success) {
        keystoreProp.addMessage("Invalid keystore. " + keystorePage.getString("pyErrMsg"));
      }
    } catch (Exception e) {
      keystoreProp.addMessage(e.getMessage());
      oLog.error(e);
    }
  }

  /**
   * Decrypts with the service for the existing metadata's type and encrypts with the service for
   * the new type, so a key can move between KMS kinds. Any failure is logged and yields null, so
   * callers must handle a null result.
   */
  @Override
  public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
      byte[] encryptedKey, PublicAPI aTools, ClipboardPage dataEncryptionPage) {

    byte[] reEncryptedKey = null;
    try {
      KeyManagementService KMSInstanceForDec = KeyManagementServiceFactory
          .getKMSInstance(existingKeyMetadata.getKeyMetadataType());
      KeyManagementService KMSInstanceForEnc = KeyManagementServiceFactory
          .getKMSInstance(newKeyMetadata.getKeyMetadataType());

      oLog.debug("Decrypting the datakey using existing keystore instance, with name : "
          + existingKeyMetadata.getKeyStoreName());
      ByteBuffer decryptedKey = KMSInstanceForDec.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);

      oLog.debug(
          "Encrypting the datakey using new keystore instance, with name : " + newKeyMetadata.getKeyStoreName());
      reEncryptedKey = KMSInstanceForEnc.encrypt(decryptedKey, newKeyMetadata).array();
    } catch (Exception ex) {
      oLog.error(ex);
    }
    return reEncryptedKey;
  }

  /**
   * For a System-DataEncryption-Keys page, the active entry at position 1 of its history is used,
   * or null is returned when the history is empty. Any other page is treated as a history entry
   * itself. Role and secret IDs are decrypted; the remaining fields are copied as stored.
   */
  @Override
  public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage dataEncryptionPage, PRThread prThread) {

    VaultMetadata vaultMetadata = null;

    ClipboardPage activeKMSConfig = dataEncryptionPage;

    if ("System-DataEncryption-Keys".equals(dataEncryptionPage.getString("pxObjClass"))) {
      ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");

      if (keyHistoryList.size() < 1) {
        return vaultMetadata;
      } else {
        activeKMSConfig = keyHistoryList.getPageValue(1);
      }
    }

    VaultCredential credentials = new VaultCredential();

    String roleID = activeKMSConfig.getString("pyAccessKeyID");
    roleID = InternalCryptography.getInstance().cryptographyOperation(roleID, Cipher.DECRYPT_MODE, prThread);
    credentials.setRoleID(roleID);

    String secretID = activeKMSConfig.getString("pySecretAccessKey");
    secretID = InternalCryptography.getInstance().cryptographyOperation(secretID, Cipher.DECRYPT_MODE, prThread);
    credentials.setSecretID(secretID);

    String authSvcEndPoint = activeKMSConfig.getString("pyAuthenticationEndPoint");
    credentials.setAuthServiceEndPoint(authSvcEndPoint);

    vaultMetadata = new VaultMetadata();
    vaultMetadata.setKmsCredentials(credentials);
    vaultMetadata.setEncryptionEndPoint(activeKMSConfig.getString("pyEncryptionEndPoint"));
    vaultMetadata.setDecryptionEndPoint(activeKMSConfig.getString("pyDecryptionEndPoint"));
    vaultMetadata.setKeyStoreName(activeKMSConfig.getString("pyKeystore"));
    vaultMetadata.setKeyRotationInterval(activeKMSConfig.getInteger("pyKeyRotationInterval"));

    return vaultMetadata;

  }

  /**
   * A blank role ID is flagged but checking continues, whereas a blank secret ID returns false at
   * once. Both IDs are expected encrypted on input and are decrypted before use.
   */
  @Override
  public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
    InternalCryptography cryptoInstance = InternalCryptography.getInstance();

    String roleID = keyStorePage.getString("pyAccessKeyID");

    if (StringUtils.isEmpty(roleID)) {
      keyStorePage.getProperty("pyAccessKeyID").addMessage("Value cannot be blank");
    } else {
      roleID = cryptoInstance.cryptographyOperation(roleID, Cipher.DECRYPT_MODE, tools.getThread());
    }

    String secretID = keyStorePage.getString("pySecretAccessKey");

    if (StringUtils.isEmpty(secretID)) {
      keyStorePage.getProperty("pySecretAccessKey").addMessage("Value cannot be blank");
      return false;
    } else {
      secretID = cryptoInstance.cryptographyOperation(secretID, Cipher.DECRYPT_MODE, tools.getThread());
    }

    String authServiceEndPoint = keyStorePage.getString("pyAuthenticationEndPoint");

    // encrypt the role id and secret access id before saving it to database.
    if (encryptAccessInfo) {
      // Encrypting the decrypted values again keeps ciphertext on the page for persistence, while
      // the plain values go into the credentials below.
      keyStorePage.putString("pyAccessKeyID",
          cryptoInstance.cryptographyOperation(roleID, Cipher.ENCRYPT_MODE, tools.getThread()));
      keyStorePage.putString("pySecretAccessKey",
          cryptoInstance.cryptographyOperation(secretID, Cipher.ENCRYPT_MODE, tools.getThread()));
    }


    String encryptionEndPoint = keyStorePage.getString("pyEncryptionEndPoint");
    String decryptionEndPoint = keyStorePage.getString("pyDecryptionEndPoint");


    // The properties are looked up now so that failure messages can be attached to them after the
    // round trip.
    ClipboardProperty encryptionEndPointProp = keyStorePage.getProperty("pyEncryptionEndPoint");
    ClipboardProperty decryptionEndPointProp = keyStorePage.getProperty("pyDecryptionEndPoint");

    // build the credentials used to get a token
    VaultCredential credentials = new VaultCredential();

    credentials.setRoleID(roleID);
    credentials.setSecretID(secretID);
    credentials.setAuthServiceEndPoint(authServiceEndPoint);

    VaultMetadata hvMetadata = new VaultMetadata();

    hvMetadata.setEncryptionEndPoint(encryptionEndPoint);
    hvMetadata.setDecryptionEndPoint(decryptionEndPoint);
    hvMetadata.setKmsCredentials(credentials);

    // A new service is created for each call; the token it issues is stored in the metadata the
    // endpoint test below uses.
    VaultManagementService vaultMgmtService = new VaultManagementService();
    String token = null;
    boolean bReturnStatus;

    try {
      token = vaultMgmtService.generateToken(credentials);
      hvMetadata.setToken(token);

      // Stays true unless the round trip below fails or its result differs.
      bReturnStatus = true;

    } catch (Exception ex) {
      oLog.error(ex);

      keyStorePage.putString("pyStatusValue", "Fail");
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());

      keyStorePage.getProperty("pyAccessKeyID").addMessage("Provide valid credentials");
      keyStorePage.getProperty("pySecretAccessKey").addMessage("Provide valid credentials");
      keyStorePage.getProperty("pyAuthenticationEndPoint").addMessage("Provide valid Authentication Service Endpoint");
      return false; // no point checking the endpoints without a token
    }


    try {
      // ByteBuffer.equals compares the remaining bytes of both buffers, so the check passes only
      // if the decryption endpoint returns exactly the bytes of the fixed text.
      ByteBuffer plainText = ByteBuffer.wrap("HashiCorpVault".getBytes("UTF-8"));
      ByteBuffer encValue = vaultMgmtService.encrypt(plainText, hvMetadata);
      ByteBuffer decValue = vaultMgmtService.decrypt(encValue, hvMetadata);
      if (!plainText.equals(decValue)) {
        bReturnStatus = false;
        String errMessage = "Encryption and Decryption EndPoints are not valid";
        keyStorePage.putString("pyErrMsg", errMessage);
      }

    } catch (Exception ex) {
      oLog.error(ex);
      keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
      bReturnStatus = false;
    }

    // Both endpoint fields are flagged because a failed round trip cannot show which endpoint is
    // at fault.
    if (!bReturnStatus) {
      keyStorePage.putString("pyStatusValue", "Fail");

      encryptionEndPointProp.addMessage("Provide valid Encryption Endpoint");
      decryptionEndPointProp.addMessage("Provide valid Decryption Endpoint");
    }

    return bReturnStatus;
  }


}
