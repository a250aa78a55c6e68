/*
 * Carries only the custom cipher class name for the site-specific key type; the credential,
 * rotation, algorithm and keystore getters throw because this type supplies none of them.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class CustomCipherKeyMetadata implements KMSKeyMetadata {
   /**
    * Package-private with no initializer, so it stays null until setCustomCipherClass runs.
    */
   String customCipherClass;

   public String getKeyMetadataType() {
      return KMSConstants.KMSType.SITE_SPECIFIC.toString();
   }

   public KMSCredential getKMSCredentials() {
      throw new PRRuntimeException("Unsupported method");
   }

   public int getKeyRotationInterval() {
      throw new PRRuntimeException("Unsupported method");
   }

   public String getCustomCipherClass() {
      return this.customCipherClass;
   }

   public void setCustomCipherClass(String customCipherClass) {
      this.customCipherClass = customCipherClass;
   }

   public String getAlgorithm() {
      throw new PRRuntimeException("Unsupported method");
   }

   public String getKeyStoreName() {
      throw new PRRuntimeException("Unsupported method");
   }
}
