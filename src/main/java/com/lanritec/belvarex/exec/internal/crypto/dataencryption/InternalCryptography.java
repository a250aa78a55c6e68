/*
 * Keeps an internal AES key for application data, stored in the database as record id 0 of
 * System-DataEncryption-CDK and cached under key 0, and uses it with its cached IV to encrypt and
 * decrypt bytes or prefixed Base64 strings. On first use with an empty cache the key and IV are
 * generated and saved, and an existing database record wins when the save hits a duplicate. The
 * same cryptographyOperation also wraps newly generated system master keys before they are written
 * to the database. Separate methods encrypt and decrypt CDKs with a master key taken either from
 * custom metadata or, after unwrapping, from system cache entry 0.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.EncryptedDataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class InternalCryptography {

  private static final String VERSION = ModuleVersion.register("$Id: InternalCryptography.java 138083 2017-06-16 05:53:03Z jdoe $");
  private static final LogHelper oLog = new LogHelper(InternalCryptography.class);

  /**
   * Created lazily by getInstance and reused on every later call.
   */
  private static InternalCryptography internalCryptography;
  private KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
  /**
   * Both caches are looked up by name when the class loads, and the ensure methods below fetch
   * them again if a reference is null. Entries are keyed by CDK id, and this class only uses id 0.
   */
  private static IKeyCache<String, EncryptedDataKey> keyManagementCache= KeyCacheManager.getInstance().getCache("CDKCache");
  private static IKeyCache<String, EncryptedDataKey> systemKeyManagementCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");

  private InternalCryptography() {

  }

  /*
   * Re-fetches the system CDK cache if the static reference has been lost.
   */
  private void ensureSystemCDKCacheIsNotNULL(){
    if(systemKeyManagementCache==null){
        oLog.debug("systemKeyManagementCache cache is NULL");
        systemKeyManagementCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");
    }
  }

  private void ensureCDKCacheIsNotNULL(){
    if(keyManagementCache==null){
        oLog.debug("keyManagementCache cache is NULL");
        keyManagementCache = KeyCacheManager.getInstance().getCache("CDKCache");
    }
  }

  public static InternalCryptography getInstance() {
    if (internalCryptography == null) {
      internalCryptography = new InternalCryptography();
    }
    return internalCryptography;
  }

  /**
   * Creates the internal application-data key as 32 random bytes wrapped by encryptPortable, plus
   * a random 16-byte IV. It saves them as a record with CDK id 0 and then caches them under 0.
   * When prThread is null, a thread is borrowed from the session and returned in finally; a thread
   * the caller supplied is never returned.
   */
  public EncryptedDataKey generateAndSaveMasterKeyForAppData(PRThread prThread) {

  //generate CDK key
      oLog.infoForced("Generating internal CDK record");
      boolean isBorrowedThread = false;
      try {
        if (prThread == null) {
          prThread = PREngineProvider.getSession().borrowThread("BROWSER");
          isBorrowedThread = true;
        }
        // 32 bytes gives AES-256 once cryptographyOperation unwraps the key, and the 16-byte IV
        // matches the AES block size that CBC needs.
        byte[] internalKey = PRCryptoImpl.getInstance().encryptPortable(DataKeyProvider.generateRandomKey(32));

        //generate iv
        KeyDataBytes keyData = new KeyDataBytes(internalKey, DataKeyProvider.generateRandomKey(16));

        ClipboardPage cdkPage = prThread.createPage("System-DataEncryption-CDK", "");
        cdkPage.putString("pxObjClass", "System-DataEncryption-CDK");
        cdkPage.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
        cdkPage.putString("pyCDKID", "0");
        cdkPage.putObject("pyEncryptedCDK", keyData);

        try {
          //save record
          KMSCryptoUtilsImpl.dbOperationWithSecurityRole("save", cdkPage, prThread.getDatabase(), prThread, true, false, null);
        } catch (Exception ex) {
          // A save that fails because the record already exists is not fatal. The stored record is
          // opened, and its key and IV replace the ones just generated, so all callers end up with
          // the same key. Any other failure is rethrown and wrapped by the outer catch.
          if (ex.getCause() != null && ex.getCause() instanceof DuplicateKeyException) {
            oLog.infoForced("Fail to create internal CDK Record, there is exception");
            oLog.infoForced("Now try to open existing record from db.");
            ClipboardPage existingCDKPage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", cdkPage, prThread.getDatabase(), prThread, false, false, null);
            if (existingCDKPage == null) {
              oLog.error("Internal CDK record is not found in database");
              oLog.error("****************************************\\n" +
                  "* THIS IS AN ERROR !! CDK cache is not loaded properly\\n" +
                  "******************************************");
              throw new PRRuntimeException("Failed to save CDK Key page", ex);
            } else {
              cdkPage = existingCDKPage;
              KeyDataBytes keyDataBytes = (KeyDataBytes) cdkPage.getProperty("pyEncryptedCDK").getObjectValue();
              keyData = new KeyDataBytes(keyDataBytes.getKeyBytes(), keyDataBytes.getIVBytes());
            }
          } else {
            throw ex;
          }
        }

        oLog.infoForced("Saved internal CDK Record");

        EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
        internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
        internalEncryptedDataKey.setIv(keyData.getIVBytes());
        // The id is read from the page, and it is 0 whether the record was newly saved or opened
        // from the database.
        internalEncryptedDataKey.setKid(cdkPage.getString("pyCDKID"));

        //save in cache
        ensureCDKCacheIsNotNULL();
        keyManagementCache.put(cdkPage.getString("pyCDKID"), internalEncryptedDataKey);

        return internalEncryptedDataKey;
      } catch (Exception e) {
        oLog.error("Failed to save CDK Key page", e);
        throw new PRRuntimeException("Failed to save CDK Key page", e);
      } finally {
        if (isBorrowedThread) {
          PREngineProvider.getSession().returnThread(prThread);
        }
      }
    }


    /**
     * Stores keyData's key and IV bytes unchanged as the entry for id 0, replacing any earlier
     * entry; unlike saveInSystemCache, it does not wrap the key.
     */
    public EncryptedDataKey saveInCache(KeyDataBytes keyData, IKeyCache<String, EncryptedDataKey> cache) {
        EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
        internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
        internalEncryptedDataKey.setIv(keyData.getIVBytes());
        internalEncryptedDataKey.setKid("0");
        cache.put("0", internalEncryptedDataKey);
        return internalEncryptedDataKey ;
    }

    /**
     * Wraps the plain key with encryptPortable, which getInternalKey later reverses, pairs it with
     * a fresh random IV and stores it as entry 0 of the given cache.
     */
    public EncryptedDataKey saveInSystemCache(byte[] plainKey, IKeyCache<String, EncryptedDataKey> systemCdkCache) {
        byte[] masterKeyToBeSavedInCache = PRCryptoImpl.getInstance().encryptPortable(plainKey);
        KeyDataBytes keyData = new KeyDataBytes(masterKeyToBeSavedInCache, DataKeyProvider.generateRandomKey(16));
        EncryptedDataKey internalEncryptedDataKey = new EncryptedDataKey();
        internalEncryptedDataKey.setEncryptedDataKey(keyData.getKeyBytes());
        internalEncryptedDataKey.setIv(keyData.getIVBytes());
        internalEncryptedDataKey.setKid("0");
        systemCdkCache.put("0", internalEncryptedDataKey);
        return internalEncryptedDataKey;
    }

  /**
   * Generates a new master key for the metadata's algorithm and stores it, wrapped by the internal
   * application-data key, as record id 0 of className. The plain key is returned so the caller can
   * use it directly, and null is returned when the database write throws.
   */
  public byte[] generateNewMasterKeyForSystemDataAndSaveInDB(KMSKeyMetadata kmsKeyMetaData, PRThread prThread,String className, boolean isNew) throws NoSuchAlgorithmException, NoSuchProviderException
  {
      String operation = null;
      byte[] newMasterKeyInPlainText = getKey(kmsKeyMetaData.getAlgorithm());
      // Mode 1 encrypts with the application-data key, which is created and saved first if it is
      // not cached. The random IV stored with this record is separate from the IV that
      // cryptographyOperation used.
      byte[] newMasterKeyEncryptedWithDefaultCipher = cryptographyOperation(newMasterKeyInPlainText,1, prThread);
      //generate iv
      KeyDataBytes keyData = new KeyDataBytes(newMasterKeyEncryptedWithDefaultCipher, DataKeyProvider.generateRandomKey(16));

      oLog.infoForced("Generating new system internal CDK record");
      ClipboardPage masterKeyRecord = prThread.createPage(className, "");
      masterKeyRecord.putString("pxObjClass", className);
      masterKeyRecord.putString("pyCDKID", "0");
      masterKeyRecord.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
      masterKeyRecord.putObject("pyEncryptedCDK", keyData);

      //If insert master key for first time
      if (isNew) {
          operation = "save";
      } else //re-encrypt scenario
      {
           oLog.infoForced("Generating new system internal CDK record in reencrypt scenario");
           ClipboardPage dbRecord = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", masterKeyRecord, prThread.getDatabase(), prThread, true, false, null);
           if (dbRecord != null) {  //use existing record
               //put newly generated pyEncryptedCDK
               masterKeyRecord.putObject("pyEncryptedCDK", keyData);
               masterKeyRecord.putString("pyCDKType", KMSConstants.CDKType.INTERNAL.toString());
               operation = "saveDeferred";
           }
      }
      try {
          KMSCryptoUtilsImpl.dbOperationWithSecurityRole(operation, masterKeyRecord, prThread.getDatabase(), prThread, false, false, null);
          oLog.infoForced("Saved new system internal CDK record");
          return newMasterKeyInPlainText;
      } catch (Exception ex) {
          oLog.error("Exception in saving master key :" + ex.getMessage());
          return null;
      }

  }

  /**
   * Pairs the given master key with a fresh random IV and replaces entry 0 of the system cache;
   * the bytes are stored as given, without encryptPortable.
   */
  public void updateCustomMasterKeyInCache(byte[] masterKey) {
        KeyDataBytes keyData = new KeyDataBytes(masterKey, DataKeyProvider.generateRandomKey(16));
        ensureSystemCDKCacheIsNotNULL();
        // Save in Cache
        saveInCache(keyData,systemKeyManagementCache);

  }

  /**
   * Unwraps a cached key with decryptPortable, the reverse of the encryptPortable used when keys
   * are created; any failure becomes a PRRuntimeException.
   */
  private byte[] getInternalKey(EncryptedDataKey keyManagementData) {
    oLog.debug("Getting key ");

    byte[] plainTextKey = null;
    try {
      plainTextKey = PRCryptoImpl.getInstance().decryptPortable(keyManagementData.getEncryptedDataKey());
    } catch (Exception ex) {
        oLog.error("Failed to get intenal key", ex);
      throw new PRRuntimeException("Failed to get intenal key", ex);
    }
    return plainTextKey;
  }

  /**
   * The key size is the provider's default for the algorithm, because init only supplies a fresh
   * SecureRandom; the raw encoded key bytes are returned.
   */
  public static byte[] getKey(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException  {
    KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
    keyGen.init(new SecureRandom());
    Key key = keyGen.generateKey();
    byte[] masterKey =  key.getEncoded();
    return masterKey;
  }



  /**
   * Encrypts a CDK with the master key. For CustomKeyMetadata the plain key comes from its data
   * page; otherwise it comes from system cache entry 0 after unwrapping. Returns null rather than
   * throwing when that cache entry is absent, so callers must check for null.
   */
  public byte[] encryptCDKWithGivenAlgorithmAndCMK(KMSKeyMetadata kmsKeyMetaData, byte[] plaintext) {
    String algorithm = kmsKeyMetaData.getAlgorithm();
    EncryptedDataKey keyManagementData = null;
    Key key = null;

    //if custom
    if (kmsKeyMetaData instanceof CustomKeyMetadata) {
        oLog.debug("***Custom case, so fetching master key from Data page ");
        byte[] plainTextKey = ((CustomKeyMetadata) kmsKeyMetaData).getMasterKeyFromDataPage().getMasterKey();
        key = new SecretKeySpec(plainTextKey, algorithm);
    } else {
      ensureSystemCDKCacheIsNotNULL();
      oLog.debug(" Encrypting CDK with Master key generated by platform ");
      keyManagementData = systemKeyManagementCache.get("0");

      if (keyManagementData == null) {
          oLog.error(" Master key not found in cache. Fetching from DB");
        return null;
      }
      key = new SecretKeySpec(getInternalKey(keyManagementData), algorithm);
    }

    Cipher cipher = null;
    byte[] CDKEncryptedWithCMK = null;
    try {
      // Only the algorithm name is given, so mode and padding are the provider's defaults;
      // decryptSystemCDKWithCMK uses the same name, which keeps the two compatible.
      cipher = Cipher.getInstance(algorithm);

      cipher.init(Cipher.ENCRYPT_MODE, key);
      CDKEncryptedWithCMK = cipher.doFinal(plaintext);

    } catch (Exception e) {
        oLog.error("Failed to encryptCDKWithGivenAlgorithmAndCMK : " + e.getMessage());
      throw new PRRuntimeException(e);
    }
    return CDKEncryptedWithCMK;
  }

  /**
   * Mirrors encryptCDKWithGivenAlgorithmAndCMK with DECRYPT_MODE. It uses the same key sources,
   * returns null in the same way when system cache entry 0 is missing, and wraps cipher errors in
   * PRRuntimeException.
   */
  public byte[] decryptSystemCDKWithCMK(KMSKeyMetadata kmsKeyMetaData, byte[] ciphertext) {
      oLog.debug("Decrypting CDK with CMK :" + kmsKeyMetaData.getKeyMetadataType());
      Key key = null;
      byte[] plainTextCDK = null;
      String algorithm = kmsKeyMetaData.getAlgorithm();
      if (kmsKeyMetaData instanceof CustomKeyMetadata) {
          byte[] plainTextKey = ((CustomKeyMetadata) kmsKeyMetaData).getMasterKeyFromDataPage().getMasterKey();
          oLog.debug("Got key by using custom keystore");
          key = new SecretKeySpec(plainTextKey, algorithm);
      } else {
          ensureSystemCDKCacheIsNotNULL();
          EncryptedDataKey keyManagementData = systemKeyManagementCache.get("0");
          if (keyManagementData == null) {
              oLog.error("Master key not found in cache");
              return null;
          }
          key = new SecretKeySpec(getInternalKey(keyManagementData), algorithm);
      }

      Cipher cipher = null;
      try {
          cipher = Cipher.getInstance(algorithm);
          cipher.init(Cipher.DECRYPT_MODE, key);
          plainTextCDK = cipher.doFinal(ciphertext);
      } catch (Exception ex) {
          oLog.error("Failed to decrypt key :" + ex.getMessage());
          throw new PRRuntimeException(ex);
      }
      oLog.debug("Decrypting CDK with CMK :" + kmsKeyMetaData.getKeyMetadataType() + " successful");
      return plainTextCDK;
  }



  /**
   * Uses AES-CBC with PKCS7 padding, taking the internal key and IV from cache entry 0; mode 1
   * encrypts and every other value decrypts. If the entry is missing, it is generated and saved
   * first, with prThread passed on, which may be null.
   */
  public byte[] cryptographyOperation(byte[] input, int cipherMode, PRThread prThread) {
     try {
       ensureCDKCacheIsNotNULL();
       EncryptedDataKey keyManagementData = keyManagementCache.get("0");
       if (keyManagementData == null) {
         keyManagementData = generateAndSaveMasterKeyForAppData(prThread);
       }
       byte[]  IV = keyManagementData.getIv();
       byte[] key = getInternalKey(keyManagementData);
       oLog.debug("IV length : " + IV.length + " , key size : " + key.length);
       KeyParameter kp = new KeyParameter(key);
       CipherParameters params = new ParametersWithIV(kp, IV);

       CBCBlockCipher aes = new CBCBlockCipher(new AESEngine());
       PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(aes, new PKCS7Padding());
       if (cipherMode == 1) {
         cipher.init(true, params);
         // When encrypting, getOutputSize is the exact padded length: 5 input bytes give 16, and
         // 16 bytes give 32 because a full padding block is added.
         byte[] output = new byte[cipher.getOutputSize(input.length)];
         int len = cipher.processBytes(input, 0, input.length, output, 0);
         cipher.doFinal(output, len);
         return output;
       } else {
         // When decrypting, getOutputSize can exceed the plaintext because doFinal strips the
         // padding, so the result is trimmed to len1 + len2. For example, the 32-byte ciphertext
         // of a 16-byte input gets a 32-byte buffer but a 16-byte result.
         cipher.init(false, params);
         byte[] output = new byte[cipher.getOutputSize(input.length)];
         int len1 = cipher.processBytes(input, 0, input.length, output, 0);
         int len2 = cipher.doFinal(output, len1);
         byte[] rawdata = new byte[len1 + len2];
         System.arraycopy(output, 0, rawdata, 0, rawdata.length);
         return rawdata;
       }
     } catch (Exception ex) {
       oLog.debug("cryptography operation failed, mode:" + cipherMode, ex);
       throw new PRRuntimeException("cryptography operation failed, mode:" + cipherMode, ex);
     }
   }

  /**
   * In string form, mode 1 turns UTF-8 text into the CIPHER_INTERNAL prefix plus Base64
   * ciphertext, and mode 2 reverses it. Any other mode, and empty or null input, are rejected.
   */
  public String cryptographyOperation(String input, int cipherMode, PRThread prThread) {
     oLog.debug("Start CryptographyOperation, mode is " + cipherMode);
     if (cipherMode != 1 && cipherMode != 2) {
       throw new PRRuntimeException("Invalid cipher mode ");
     }

     if (StringUtils.isEmpty(input)) {
       oLog.error("Input text is empty");
       throw new PRRuntimeException("Input text is empty");
     }

     // Makes repeat calls harmless: text that already carries the prefix is not encrypted again,
     // and text without it passes through mode 2 unchanged.
     if ((input.startsWith(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix()) && cipherMode == 1)
         || cipherMode == 2 && !input.startsWith(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix())) {
       return input;
     }

     try {
       if (cipherMode == 1) {
         byte[] inputBytes = input.getBytes("UTF-8");
         byte[] output = cryptographyOperation(inputBytes, 1, prThread);
         return IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix() + Base64.encode(output);
       } else {
         // Strips the prefix before Base64 decoding. The decoded bytes must be AES blocks produced
         // by the byte overload, or doFinal fails and the error is wrapped below.
         String cipherText = input.substring(IPRCrypto.CryptoPrefix.CIPHER_INTERNAL.getPrefix().length());
         byte[] cipherTextBytes = Base64.decode(cipherText);
         byte[] output = cryptographyOperation(cipherTextBytes, 2, prThread);
         return new String(output, "UTF-8");
       }
     } catch (Exception ex) {
         oLog.error(ex);
       throw new PRRuntimeException(ex);
     }
   }

}
