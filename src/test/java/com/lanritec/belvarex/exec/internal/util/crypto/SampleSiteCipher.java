/*
 * Implements IPRCipher with AES in counter mode. Every call builds a fresh Cipher from one fixed
 * key and one fixed IV, so byte arrays and streams encrypt and decrypt the same way.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanritec.belvarex.pub.crypto.IPRCipher;

/**
 * A site's own cipher, as a site names it in crypto/sitecipherclass or -Dpega.sitecipherclass: AES
 * in CTR mode, keyed by the SHA-256 hash of the site's pass phrase.
 */
public class SampleSiteCipher implements IPRCipher
{
  private final SecretKeySpec key;
  /**
   * The same IV serves every message, since needsIV reports false and generateIV returns none; CTR
   * mode without padding keeps the output as long as the input.
   */
  private final IvParameterSpec iv = new IvParameterSpec(new byte[16]);

  public SampleSiteCipher() throws GeneralSecurityException
  {
    // The 32-byte SHA-256 digest of the pass phrase serves as a 256-bit AES key, so every instance
    // in every JVM has the same key and a value encrypted in one process decrypts in another.
    key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("site pass phrase".getBytes(StandardCharsets.UTF_8)), "AES");
  }

  /**
   * A new Cipher for each call means no cipher state is shared between calls; checked security
   * exceptions are rethrown as IllegalStateException.
   */
  private Cipher cipher(int aMode)
  {
    try
    {
      Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
      c.init(aMode, key, iv);
      return c;
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public byte[] encrypt(byte[] aUnencrypted)
  {
    return run(Cipher.ENCRYPT_MODE, aUnencrypted);
  }

  public byte[] decrypt(byte[] aEncrypted)
  {
    return run(Cipher.DECRYPT_MODE, aEncrypted);
  }

  private byte[] run(int aMode, byte[] aInput)
  {
    try
    {
      return cipher(aMode).doFinal(aInput);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public CipherInputStream getInputStream(InputStream aInputStream)
  {
    return new CipherInputStream(aInputStream, cipher(Cipher.DECRYPT_MODE));
  }

  public CipherOutputStream getOutputStream(OutputStream aOutputStream)
  {
    return new CipherOutputStream(aOutputStream, cipher(Cipher.ENCRYPT_MODE));
  }

  public boolean needsIV()
  {
    return false;
  }

  public byte[] generateKey()
  {
    return key.getEncoded();
  }

  public byte[] generateIV()
  {
    return null;
  }
}
