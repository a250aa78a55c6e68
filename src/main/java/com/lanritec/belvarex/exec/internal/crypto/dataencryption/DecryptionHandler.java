/*
 * Turns keystore-prefixed cipher texts back into plain strings through one shared instance.
 * decrypt serves customer data keys, looked up by the prefix's KMS type and the leading CDK id,
 * and decryptSystemData serves system data keys. Both hand the decoded bytes to the private
 * decrypt, which drops the id, runs the rest through the CryptoHandler cipher and reads the result
 * as UTF-8. A failed decryption is logged and raised as a runtime exception.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;
import java.util.AbstractMap;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * The reverse of EncryptionHandler: a keystore cipher text is its keystore's prefix followed by
 * Base64 of the 4-byte CDK id (DataKeyProvider.getStringHashFromCDKID) and the AES bytes made
 * with that CDK. The prefix only tells which keystore made it; the CDK id picks the key, so the
 * equivalent texts of another keystore prefix (KMSCryptoUtilsImpl.getPossibleCipherTexts)
 * decrypt alike.
 */
public class DecryptionHandler extends CryptoHandler {
  private static final String VERSION = ModuleVersion.register("$Id: DecryptionHandler.java $");
  private static final LogHelper oLog = new LogHelper(DecryptionHandler.class);

  /** Keystore prefixes with the KMS type each stands for, as KMSCryptoUtilsImpl.getCryptoPrefix pairs them. */
  private static final Object[][] KEYSTORE_PREFIXES = {
    { IPRCrypto.CryptoPrefix.AWS_KMS, KMSConstants.KMSType.AWS },
    { IPRCrypto.CryptoPrefix.AZURE_KEYVAULT, KMSConstants.KMSType.AZURE },
    { IPRCrypto.CryptoPrefix.HASHICORP_VAULT, KMSConstants.KMSType.HASHICORP },
    { IPRCrypto.CryptoPrefix.GCP_KMS, KMSConstants.KMSType.GCP },
    { IPRCrypto.CryptoPrefix.CUSTOM_DATAPAGE, KMSConstants.KMSType.CUSTOM_DATAPAGE } };

  /**
   * Created eagerly and returned by getInstance; the class has no instance fields, so this one
   * instance serves every caller.
   */
  private static DecryptionHandler instHanlder = new DecryptionHandler();

  private DecryptionHandler() {
  }

  public static DecryptionHandler getInstance(){
    return instHanlder;
  }

  /**
   * @return the KMS type of the keystore whose prefix the input carries, with true; a null
   *         input or one of no keystore prefix gives ("", false)
   */
  public AbstractMap.SimpleEntry<String, Boolean> isValidKeyStore(String aInput) {
    if (aInput != null) {
      for (Object[] keystore : KEYSTORE_PREFIXES) {
        // The first prefix that matches wins, in the order of the table.
        if (aInput.startsWith(((IPRCrypto.CryptoPrefix) keystore[0]).getPrefix())) {
          return new AbstractMap.SimpleEntry<String, Boolean>(keystore[1].toString(), Boolean.TRUE);
        }
      }
    }
    return new AbstractMap.SimpleEntry<String, Boolean>("", Boolean.FALSE);
  }

  /**
   * Decrypts a text made by EncryptionHandler.encrypt with a customer data key; a text of no
   * keystore prefix comes back as it is.
   */
  public String decrypt(String cipherText) {
    AbstractMap.SimpleEntry<String, Boolean> keystore = isValidKeyStore(cipherText);
    if (!keystore.getValue()) {
      return cipherText;
    }
    // Every prefix is a tab and two letters in braces, so the Base64 text starts after the brace.
    byte[] formatted = Base64.decode(cipherText.substring(cipherText.indexOf('}') + 1));
    // The id is read big-endian from the first four bytes: 00 00 01 02 gives 258, which is looked
    // up as "258"; fewer than four decoded bytes make this read throw.
    int cdkID = ByteBuffer.wrap(formatted, 0, 4).getInt();
    // The entry's key is the KMS type matched by the prefix, so the customer key is looked up per
    // keystore type.
    DataKey dataKey = DataKeyProvider.getCustomerDataKey(keystore.getKey(), Integer.toString(cdkID));
    return decrypt(formatted, dataKey);
  }

  /**
   * Decrypts a text made by EncryptionHandler.encryptSystemData (system default prefix) with the
   * system data key of its CDK id; a text of another form comes back as it is.
   */
  public String decryptSystemData(String cipherText) {
    String prefix = IPRCrypto.CryptoPrefix.SYSTEM_DEFAULT.getPrefix();
    if (!cipherText.startsWith(prefix)) {
      return cipherText;
    }
    byte[] formatted = Base64.decode(cipherText.substring(prefix.length()));
    int cdkID = ByteBuffer.wrap(formatted, 0, 4).getInt();
    DataKey dataKey = DataKeyProvider.getSystemDataKey(Integer.toString(cdkID));
    // A missing system key is an error, not a pass-through.
    if (dataKey == null) {
      throw new PRRuntimeException("An error occurred during decryption: no system data key " + cdkID);
    }
    return decrypt(formatted, dataKey);
  }

  private String decrypt(byte[] formatted, DataKey dataKey) {
    final PaddedBufferedBlockCipher cipher = getCipher(Cipher.DECRYPT_MODE, dataKey);
    // The first four decoded bytes are the CDK id, so a 36-byte decoded text leaves 32 cipher
    // bytes, two AES blocks.
    byte[] encryptedBytes = new byte[formatted.length - 4];
    System.arraycopy(formatted, 4, encryptedBytes, 0, encryptedBytes.length);
    try {
      return new String(process(cipher, encryptedBytes), "UTF-8");
    } catch (Exception e) {
      // The cause is only logged, not attached, so the thrown exception carries just the general
      // message.
      oLog.error(e);
      throw new PRRuntimeException("An error occurred during decryption");
    }
  }
}
