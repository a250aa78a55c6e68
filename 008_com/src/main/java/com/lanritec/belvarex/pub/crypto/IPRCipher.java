package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Defines a cypher interface.
 * Can be used to encrypt and/or decrypt data
 *
 */


public interface IPRCipher
{
  /**
   * The version string is registered once, when the interface is first initialized, so that the
   * module's revision can be reported at runtime.
   */
  String VERSION = ModuleVersion.register("$Id: IPRCipher.java 69724 2013-09-24 19:19:02Z DevAlpha $");


  /**
   * Encrypts the data array passed in and returns the encrypted data
   * @param   data   byte[] data to encrypt
   * @return byte[] encrypted byte array
   */
  byte[] encrypt(byte[] data);

  /**
   * Decrypts the data array passed in and returns the decrypted data
   * @param   data   byte[] data to decrypt
   *
   * @return byte[] decrypted byte array
   */
  byte[] decrypt(byte[] data);


  /**
   * Get a CipherInputStream wrapping the given stream
   * @param in  input stream to convert to cipher stream
   * @return CipherInputStream cipher input stream
   */
  CipherInputStream getInputStream(InputStream in);

  /**
   * Get a CipherOutputStream wrapping the given stream
   * @param out output stream to convert to cipher stream
   * @return CipherOutputStream cipher output stream
   */
  CipherOutputStream getOutputStream(OutputStream out);

  /**
   * determine if an IV is needed.
   * @return boolean true if an IV is needed, false otherwise
   */
  public boolean needsIV();

  /**
    * Generate the key based on the initial settings when the instance of the cipher was created.
    * @return byte[] The generated key, as determined by the configuration settings.
    */
  public byte[] generateKey();

  /**
    * Generates an initialized random initialization vector (IV) for a symmetric/block cipher.
    * @return byte[] The IV
    */
  public byte[] generateIV();
}
