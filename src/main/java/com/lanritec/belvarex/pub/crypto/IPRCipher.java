package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * 
 * This interface defines an abstraction of an interface
 * to a Cipher object.
 * 
 * A PRCipher object can be obtained from the
 * IPRCrypto interface, by calling the
 * getPortableCipher or getSiteCipher methods.
 * Portable and Site refer to the Encryption
 * keys that are used to encrypt the data.
 * 
 * Site is used when encrypting data that will
 * not cross a system boundary. This is the
 * recommended cipher for performance reasons.
 * 
 * If data is exported, and may be imported
 * into another system (except for cases of
 * Disaster Recovery), then the Portable cipher
 * must be used.
 * 
 * In both cases, the algorithm used is not visible
 * to the user.
 * 
 * Users can supply cipher names by calling the
 * IPrivCrypto interface, although these are not
 * typically able to be imported.
 *
 */
public interface IPRCipher
{
	public static final String VERSION = 
    ModuleVersion.register("$Id: IPRCipher.java 0 2019-10-10 14:59:54Z - $");

	/**
	 * Interface fields are implicitly public static final, so this is a constant like VERSION.
	 */
	public String COPYRIGHT =
    "Copyright (c) 2005  Pegasystems Inc.";

  /**
   * Encrypt a set of bytes. It is the responsibility of the
   * Object that provided this cipher to add the encryption
   * handle to the resultant byte[], such that it is
   * known what type of cipher was used during decryption.
   * 
   * @param aUnencrypted an aray of bytes that will be encrypted
   * using this cipher.
   * @return a new byte array of an unknown size with the encrypted
   * payload.
   */
  public byte[] encrypt(byte[] aUnencrypted);

	/**
   * Decrypt a set of bytes. It is the responsibility of the
   * Object that provided the cipher to do any pre-processing
   * on the byte array, such as removing the encoding handle.
   * @param aEncrypted the set of bytes to decrypt.
   */
  public byte[] decrypt(byte[] aEncrypted);

  /**
   * Get an encrypted InputStream. This allows us to read an
   * encrypted InputStream as if it were an unencrypted InputStream
   * without having to use a byte array.
   * 
   * @param aInputStream the InputStream to decrypt.
   * 
   * @return a CipherInputStream which will decrypt as data is read.
   */
  public CipherInputStream getInputStream(InputStream aInputStream);
  
  /**
   * Get an encrypted OutputStream. This allows us to write to an
   * encrypted OutputStream as if it were an unencrypted OutputStream
   * without having to use a byte array.
   * 
   * @param aOutputStream the OutputStream to encrypt into.
   * 
   * @return a CipherOutputStream which will encrypt as data is written.
   */
  public CipherOutputStream getOutputStream(OutputStream aOutputStream);

  /**
   * Get whether the cipher requires an extra IV parameter to be
   * passed in when calling encrypt/decrypt.
   *
   * @return true / false
   */
  public boolean needsIV();
  
  /**
   * Generate a new key for the cipher
   * @return a new byte[] of which may be passed back into the cipher
   * to produce the same configured Cipher object.
   */
  public byte[] generateKey();
  
  /**
   * Generate an IV to be used as a parameter when calling encrypt/decrypt
   *
   * @return byte[] containing the IV
   */
	public byte[] generateIV();
}
