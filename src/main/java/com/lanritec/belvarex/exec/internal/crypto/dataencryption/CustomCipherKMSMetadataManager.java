/*
 * Handles settings for the site-specific custom cipher, whose only setting is the cipher class
 * name held in pyCustomCipherClass. A clipboard page becomes CustomCipherKeyMetadata. Validation
 * loads and instantiates the named class and checks that it is a PRCipher, attaching any problem
 * as a message on that property. Saving writes the name to a dynamic system setting, and only
 * outside a tenant context. Re-encryption and keystore validation are not supported and throw.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.crypto.PRCipher;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class CustomCipherKMSMetadataManager extends KMSMetadataManager {
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
   private static final LogHelper oLog = new LogHelper(CustomCipherKMSMetadataManager.class);
   /**
    * Created lazily by getInstance on the first call and reused after that.
    */
   private static KMSMetadataManager customCipherKMSManager = null;

   public static KMSMetadataManager getInstance() {
      return customCipherKMSManager == null ? (customCipherKMSManager = new CustomCipherKMSMetadataManager()) : customCipherKMSManager;
   }

   public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf, PRThread prThread) {
      CustomCipherKeyMetadata customMetadata = new CustomCipherKeyMetadata();
      // The name is copied without any check; validateDataEncryptionMetadata is where it gets
      // checked.
      String customCipherClass = kmsConf.getString("pyCustomCipherClass");
      customMetadata.setCustomCipherClass(customCipherClass);
      return customMetadata;
   }

   public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
      ClipboardProperty customCipherClassProp = dataEncryptionPage.getProperty("pyCustomCipherClass");
      String cipherClassName = customCipherClassProp.getStringValue();
      String errMsg = null;
      // Blank covers null, empty and whitespace-only names; these skip class loading and get the
      // not-specified message.
      if (StringUtils.isNotBlank(cipherClassName)) {
         errMsg = this.validateCipherClass(cipherClassName);
      } else {
         errMsg = "Custom cipher class not specified in DSS (crypto/sitecipherclass)";
      }

      // validateCipherClass returns null on success, so a message is attached to the property only
      // when a step failed.
      if (StringUtils.isNotBlank(errMsg)) {
         customCipherClassProp.addMessage(errMsg);
      }

   }

   // Returns an error message, or null when the class loads and is a PRCipher
   String validateCipherClass(String cipherClassName) {
      Class cipherClass = null;
      String errMsg = null;

      try {
         // Loads the class through this class's loader. If the class is missing, control goes to
         // the catch and cipherClass stays null, so the instantiation step below is skipped.
         cipherClass = Class.forName(cipherClassName);
      } catch (Exception e) {
         errMsg = "Unable to load cipher class for custom cipher : " + cipherClassName;
         oLog.error(errMsg, e);
      }

      if (cipherClass != null) {
         try {
            // Needs an accessible no-argument constructor; the instance is only tested with
            // instanceof and then dropped. Example: java.lang.String loads and instantiates but is
            // not a PRCipher, so it gets the not-an-instance message.
            Object cipherClsObj = cipherClass.newInstance();
            if (!(cipherClsObj instanceof PRCipher)) {
               errMsg = "Class specified is not an instance of cipher";
            }
         } catch (InstantiationException e) {
            errMsg = "Unable to instantiate cipher class for custom cipher : " + cipherClassName;
            oLog.error(errMsg, e);
         } catch (IllegalAccessException e) {
            errMsg = "Unable to access cipher class for custom cipher : " + cipherClassName;
            oLog.error(errMsg, e);
         }
      }

      return errMsg;
   }

   private boolean isInTenantSpecificContext() {
      // A null or empty tenant id means the shared tenant.
      return !StringUtils.isEmpty(this.getTenantUniqueId());
   }

   private String getTenantUniqueId() {
      return PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
   }

   public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
      if (this.isInTenantSpecificContext()) {
         oLog.error("Only shared tenant can set Custom Cipher settings");
         throw new PRRuntimeException("Only shared tenant can set Custom Cipher settings");
      } else {
         String cipherClass = dataEncryptionPage.getString("pyCustomCipherClass");
         // Writes to the crypto/sitecipherclass/default setting, the same path the not-specified
         // message refers to; the page is returned unchanged.
         aTools.getSystemSettings().setDynamic("Pega-Engine", "prconfig/crypto/sitecipherclass/default", cipherClass);
         return dataEncryptionPage;
      }
   }

   public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata, byte[] encryptedKey, PublicAPI aTools, ClipboardPage dataEncryptionPage) {
      throw new PRRuntimeException("This method not yet implemented");
   }

   public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
      throw new PRRuntimeException("Unsupported method");
   }
}
