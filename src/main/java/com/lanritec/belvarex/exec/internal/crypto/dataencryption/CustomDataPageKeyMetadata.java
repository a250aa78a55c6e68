/*
 * Holds the settings for a key kept behind a custom data page: keystore name, data page, access
 * group, rotation interval and algorithm, all reported under the CUSTOM_DATAPAGE type. Asking for
 * credentials throws.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class CustomDataPageKeyMetadata implements KMSKeyMetadata {
   private String algorithm;
   private String keyStoreName;
   private String dataPage;
   private String accessGroup;
   /**
    * Zero until setKeyRotationInterval runs; accessGroup likewise stays null until it is set.
    */
   private int KeyRotationInterval;
   public static final String VERSION = ModuleVersion.register("$Id: CustomDataPageKeyMetadata.java 0 2019-10-10 14:58:59Z - $");

   public CustomDataPageKeyMetadata() {
      this.algorithm = null;
      this.keyStoreName = null;
      this.dataPage = null;
   }

   public String getAccessGroup() {
      return this.accessGroup;
   }

   public String getDataPage() {
      return this.dataPage;
   }

   public void setDataPage(String aDataPage) {
      this.dataPage = aDataPage;
   }

   public String getKeyMetadataType() {
      return KMSConstants.KMSType.CUSTOM_DATAPAGE.toString();
   }

   public KMSCredential getKMSCredentials() {
      throw new PRRuntimeException("Unsupported method");
   }

   public int getKeyRotationInterval() {
      return this.KeyRotationInterval;
   }

   public void setKeyRotationInterval(int KeyRotationInterval) {
      this.KeyRotationInterval = KeyRotationInterval;
   }

   public String getAlgorithm() {
      return this.algorithm;
   }

   // The argument is ignored; the algorithm is always AES
   public void setAlgorithm(String algorithm) {
      this.algorithm = "AES";
   }

   public void populateKeyStoreName(String keyStoreName) {
      // This method is the only way to set the keystore name; there is no setKeyStoreName.
      this.keyStoreName = keyStoreName;
   }

   public String getKeyStoreName() {
      return this.keyStoreName;
   }

   public void setAccessGroup(String accessGroup) {
      this.accessGroup = accessGroup;
   }

   public String toString() {
      // The parts are joined with no separators; for example, keystore ks1 and data page D_K with
      // no access group give "keyStoreName ->ks1dataPage ->D_KaccessGroup ->null".
      return "keyStoreName ->" + this.keyStoreName + "dataPage ->" + this.dataPage + "accessGroup ->" + this.accessGroup;
   }
}
