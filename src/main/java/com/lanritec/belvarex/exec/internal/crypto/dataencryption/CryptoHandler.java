/*
 * Holds the AES plumbing that the encryption and decryption handlers share. getCipher builds a
 * fresh, stateful cipher for one direction from a DataKey, and generateIV makes the random IV a
 * new data key starts from. process pushes a whole array through such a cipher, so each call needs
 * its own cipher from getCipher.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * What the data encryption handlers share: the block cipher of a data key, AES in CBC mode with
 * PKCS#7 padding, keyed by the data key's bytes and started from its IV.
 */
public abstract class CryptoHandler
{
  private static final SecureRandom gRandom = new SecureRandom();

  /**
   * @param cipherMode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param dataKey the key and IV
   */
  public static PaddedBufferedBlockCipher getCipher(int cipherMode, DataKey dataKey)
  {
    // Reading through a duplicate leaves the DataKey's own buffer position untouched; the bytes
    // from position to limit form the AES key, so 32 of them give a 256-bit key.
    ByteBuffer keyBuffer = dataKey.getKey().duplicate();
    byte[] key = new byte[keyBuffer.remaining()];
    keyBuffer.get(key);
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
    cipher.init(cipherMode == Cipher.ENCRYPT_MODE, new ParametersWithIV(new KeyParameter(key), dataKey.getIv()));
    return cipher;
  }

  /**
   * A fresh random IV of one AES block, for a new data key.
   */
  public static byte[] generateIV()
  {
    byte[] iv = new byte[16];
    gRandom.nextBytes(iv);
    return iv;
  }

  /**
   * Runs the whole input through a cipher made by getCipher.
   */
  protected static byte[] process(PaddedBufferedBlockCipher aCipher, byte[] aInput) throws Exception
  {
    // getOutputSize is an upper bound and the copy below trims to what was written: encrypting 20
    // bytes writes 32, because PKCS#7 pads up to the next 16-byte block, and decrypting those 32
    // gives back 20.
    byte[] out = new byte[aCipher.getOutputSize(aInput.length)];
    int len = aCipher.processBytes(aInput, 0, aInput.length, out, 0);
    len += aCipher.doFinal(out, len);
    byte[] result = new byte[len];
    System.arraycopy(out, 0, result, 0, len);
    return result;
  }
}
