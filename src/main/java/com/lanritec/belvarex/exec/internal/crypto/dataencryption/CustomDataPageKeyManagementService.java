/*
 * Has a data key encrypted or decrypted by a custom data page instead of a remote key service.
 * Both directions run the same steps on the current thread. First they find the keystore page
 * through the metadata manager, or build one, and file the key bytes under the keystore name plus
 * a fresh random id. Then they put that id on the page and let the keystore utilities run the data
 * page under the metadata's access group. encrypt returns the resulting ECDK and decrypt returns
 * the CDK.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

public class CustomDataPageKeyManagementService implements KeyManagementService {
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
   public static final String VERSION;
   /**
    * Defaults to the data-page metadata manager singleton; tests can swap it through
    * setkmsMetadataManager.
    */
   private KMSMetadataManager kmsMetadataManager;

   public CustomDataPageKeyManagementService() {
      this.kmsMetadataManager = CustomDataPageKeyMetadataManager.getInstance();
   }

   public KMSConstants.KMSType getKMSType() {
      return KMSConstants.KMSType.CUSTOM_DATAPAGE;
   }

   @VisibleForTesting
   public void setkmsMetadataManager(KMSMetadataManager kmsMetadataManager) {
      this.kmsMetadataManager = kmsMetadataManager;
   }

   public ByteBuffer encrypt(ByteBuffer plainText, KMSKeyMetadata kmsKeyMetaData) {
      // Needs a thread context whose PublicAPI can be cast for getKeyStoreUtils, and metadata that
      // is CustomDataPageKeyMetadata so the access group can be read.
      PRThread thread = ThreadContainer.get();
      PublicAPI tools = thread.getPublicAPI();
      PegaKeyStoreUtils keyStoreUtils = (PegaKeyStoreUtils)((PegaAPI)tools).getKeyStoreUtils();
      ClipboardPage keyStorePage = this.kmsMetadataManager.getKeystorePage(kmsKeyMetaData.getKeyStoreName(), thread);
      if (keyStorePage == null) {
         // A fresh page holds just the keystore name and the source data page, so the call still
         // proceeds when the manager finds no keystore page.
         keyStorePage = this.constructKeystorePageFromKMSMetaData(tools, kmsKeyMetaData);
      }

      // The key is handed to the data page under a one-time random id
      String secureRandom = keyStoreUtils.getSecureRandomNumber();
      // array() returns the whole backing array, so the buffer must be array-backed and must hold
      // exactly the key bytes.
      byte[] cdk = plainText.array();
      // The bytes are stored before the data page call, and the id put on the page ties that call
      // to this entry; a new id per call gives each call its own entry key, such as "ks1:"
      // followed by the random value.
      keyStoreUtils.setCDK(kmsKeyMetaData.getKeyStoreName() + ":" + secureRandom, "cdk", cdk);
      keyStorePage.putString("secureRandom", secureRandom);
      CustomMasterKey masterKeyFromDataPage = keyStoreUtils.getMasterKeyFromDataPage(tools, keyStorePage, ((CustomDataPageKeyMetadata)kmsKeyMetaData).getAccessGroup());
      return ByteBuffer.wrap(masterKeyFromDataPage.getECDK());
   }

   private ClipboardPage constructKeystorePageFromKMSMetaData(PublicAPI tools, KMSKeyMetadata kmsKeyMetaData) {
      ClipboardPage keyStorePage = tools.createPage("DATA-ADMIN-SECURITY-KEYSTORE", "");
      keyStorePage.putString("pyKeystore", kmsKeyMetaData.getKeyStoreName());
      keyStorePage.putString(".pySourceDataPage", ((CustomDataPageKeyMetadata)kmsKeyMetaData).getDataPage());
      return keyStorePage;
   }

   public ByteBuffer decrypt(ByteBuffer encryptedText, KMSKeyMetadata kmsKeyMetaData) {
      PRThread thread = ThreadContainer.get();
      PublicAPI tools = thread.getPublicAPI();
      PegaKeyStoreUtils keyStoreUtils = (PegaKeyStoreUtils)((PegaAPI)tools).getKeyStoreUtils();
      ClipboardPage keyStorePage = this.kmsMetadataManager.getKeystorePage(kmsKeyMetaData.getKeyStoreName(), thread);
      if (keyStorePage == null) {
         keyStorePage = this.constructKeystorePageFromKMSMetaData(tools, kmsKeyMetaData);
      }

      String secureRandom = keyStoreUtils.getSecureRandomNumber();
      byte[] ecdk = encryptedText.array();
      // Same steps as encrypt, except the bytes are filed under "ecdk" and the CDK is read back.
      keyStoreUtils.setCDK(kmsKeyMetaData.getKeyStoreName() + ":" + secureRandom, "ecdk", ecdk);
      keyStorePage.putString("secureRandom", secureRandom);
      CustomMasterKey masterKeyFromDataPage = keyStoreUtils.getMasterKeyFromDataPage(tools, keyStorePage, ((CustomDataPageKeyMetadata)kmsKeyMetaData).getAccessGroup());
      return ByteBuffer.wrap(masterKeyFromDataPage.getCDK());
   }

   static {
      VERSION = ModuleVersion.register("$Id: CustomDataPageKeyManagementService.java 0 2019-10-10 14:58:59Z - $");
   }
}
