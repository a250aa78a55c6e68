/*
 * Encrypts strings with a data key and returns a prefix followed by Base64 of the key hash joined
 * to the ciphertext. The public entry points differ in how they get the key: the customer key with
 * one delayed retry, the current customer key, the system key with one retry, or a key looked up
 * by CDK id. They also differ in the record class name they pass on. All of them feed the private
 * encrypt, which picks the formatter by that class name, and a cdkID of -1 means the current key's
 * hash is embedded.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

public class EncryptionHandler extends CryptoHandler {
  private static final String VERSION = ModuleVersion.register("$Id: EncryptionHandler.java 138083 2017-06-16 05:53:03Z jdoe $");
  private static final LogHelper oLog = new LogHelper(EncryptionHandler.class);

  /**
   * One shared instance is created when the class loads, and the constructor is private, so
   * getInstance is the only way to obtain it.
   */
  private static EncryptionHandler instHanlder = new EncryptionHandler();

  private EncryptionHandler() {
  }

  public static EncryptionHandler getInstance(){
    return instHanlder;
  }

  /**
   * Runs the whole UTF-8 plaintext through the cipher from the parent's getCipher in one pass. Any
   * failure is logged, and the caller gets a PRRuntimeException with a generic message and no
   * chained cause.
   */
  private String encrypt(String plainText , DataKey dataKey , int cdkID, String className,String cryptoPrefix ) {
    final PaddedBufferedBlockCipher cipher = getCipher( 1, dataKey);

    byte[] encyptedBytes = null ;
    try {
      final byte[] inputBytes = plainText.getBytes("UTF-8");
      // The buffer is sized by getOutputSize and returned whole, and doFinal writes the final
      // padded block right after the len bytes that processBytes produced.
      encyptedBytes = new byte[cipher.getOutputSize(inputBytes.length)];
      final int len = cipher.processBytes(inputBytes, 0, inputBytes.length,  encyptedBytes, 0);
      cipher.doFinal(encyptedBytes, len);
    } catch (Exception e) {
	  oLog.error(e);
      throw new PRRuntimeException("An error occurred during encryption");
    }

    // Only the exact name System-DataEncryption-CDK keeps the caller's prefix and the current
    // customer key hash. Any other name goes to formatSystemEncryptedText, which always writes the
    // SYSTEM_DEFAULT prefix instead of cryptoPrefix.
    if (className.equals("System-DataEncryption-CDK") )
      return formatEncryptedText(encyptedBytes, cdkID, cryptoPrefix);
    else
      return formatSystemEncryptedText(encyptedBytes, cdkID, cryptoPrefix);
  }

  public String encrypt(String plainText, String cryptoPrefix) {
    DataKey dataKey = null;
    try{
      // If the first lookup throws, the error is logged, the thread waits one second and tries
      // once more; a second failure is not caught and reaches the caller.
      dataKey = DataKeyProvider.getCustomerDataKey();
    }catch(Exception ex){
      oLog.error("Failed to get data key", ex);
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        oLog.error(e);
      }
      oLog.debug("Retry to get data key");
      dataKey = DataKeyProvider.getCustomerDataKey();
      oLog.debug("Got data key successfully");
    }
    return encrypt(plainText , dataKey , -1,  "System-DataEncryption-CDK", cryptoPrefix);
  }

  public String encryptDoNotCheckCurrentKeyExpiry(String plainText, String cryptoPrefix) {
    DataKey dataKey = DataKeyProvider.getCurrentCustomerDataKey();
    return encrypt(plainText , dataKey , -1,  "System-DataEncryption-CDK", cryptoPrefix);
  }

  public String encryptSystemData(String plainText, String cryptoPrefix) {
    DataKey dataKey = null;
    try{
      dataKey = DataKeyProvider.getSystemDataKey();
    }catch(Exception ex){
      oLog.error("Failed to get data key", ex);
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        oLog.error(e);
      }
      oLog.debug("Retry to get data key");
      dataKey = DataKeyProvider.getSystemDataKey();
      oLog.debug("Got data key successfully");
    }
    return encrypt(plainText , dataKey , -1,  "System-SysDataEncryption-CDK", cryptoPrefix);
  }
  
  public String encrypt(String plainText, int cdkID, String className, String cryptoPrefix) {
    DataKey dataKey = null;
    try {
      // The numeric id is passed as a string, and the same cdkID later selects the matching key
      // hash through getStringHashFromCDKID.
      dataKey = DataKeyProvider.getCustomerDataKey(null, Integer.toString(cdkID));
    } catch (Exception ex) {
      oLog.error("Failed to get data key", ex);
    }
    return encrypt(plainText, dataKey, cdkID, className, cryptoPrefix);
  }

  private String formatEncryptedText(byte[] encyptedBytes, int cdkID, String cryptoPrefix){
    byte[] keyHash = null;
    try {
      // -1 marks the current key, so the current key's hash is fetched instead of one for a
      // specific id, and the output carries which key was used.
      if (cdkID == -1) {
        keyHash = DataKeyProvider.getCurrentEncryptKeyHash();
      } else {
        keyHash = DataKeyProvider.getStringHashFromCDKID(cdkID);
      }
    } catch (Exception ex) {
      oLog.error("failed to get CDK key hash ", ex);
      throw new PRRuntimeException("failed to get CDK key hash ", ex);
    }
    // The result is cryptoPrefix, then Base64 of the hash bytes followed directly by the
    // ciphertext bytes, with no separator, so splitting them relies on the hash length.
    return cryptoPrefix + Base64.encode(concatByteArrays(keyHash, encyptedBytes));
  }

  private String formatSystemEncryptedText(byte[] encyptedBytes, int cdkID, String cryptoPrefix){
    byte[] keyHash = null;
    try {
      if (cdkID == -1) {
        keyHash = DataKeyProvider.getCurrentSystemEncryptKeyHash();
      } else {
        keyHash = DataKeyProvider.getStringHashFromCDKID(cdkID);
      }
    } catch (Exception ex) {
      oLog.error("failed to get CDK key hash ", ex);
      throw new PRRuntimeException("failed to get CDK key hash ", ex);
    }
    return IPRCrypto.CryptoPrefix.SYSTEM_DEFAULT.getPrefix() + Base64.encode(concatByteArrays(keyHash, encyptedBytes));
  }

  /**
   * Copies a and then b into a new array; for a of 3 bytes and b of 16, c has 19 bytes with b
   * starting at index 3.
   */
  private byte[] concatByteArrays(byte[] a, byte[] b){
    byte[] c = new byte[a.length + b.length];
    System.arraycopy(a, 0, c, 0, a.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
