package com.lanritec.belvarex.exec.external.util.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCipher;

import java.security.Key;

/**
 * This class is used for wrapping(ie. encrypting only) and unwrapping(ie.
 * decrypting only) keys
 */
public interface PRCipher extends IPRCipher
{
	/**
	 * Registered at load time so the module version registry records this interface.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRCipher.java 28680 2012-06-04 11:39:03Z AlexMorgan $");


    /**
     * Wraps a Key using the cipher algorithm
     * @param key the Key to wrap
     * @return a byte array with the wrapped key in it
     */
    public byte[] wrap(Key key);

    /**
     * Unwrap the wrapped key. Returns a Key which represents the
     * wrapped key.
     * @param wrappedKey the key that must be unwrapped
     * @param algorithm algorithm used to wrap the key
     * @param keyType type of the wrapped key. Must be one of
     * <ul>
     * <li><i>Cipher.SECRET_KEY</i></li>
     * <li><i>Cipher.PRIVATE_KEY</i></li>
     * <li><i>Cipher.PUBLIC_KEY</i></li>
     * </ul>
     * @return the unwrapped key 
     */
    public Key unwrap(byte[] wrappedKey, String algorithm, int keyType);
}
