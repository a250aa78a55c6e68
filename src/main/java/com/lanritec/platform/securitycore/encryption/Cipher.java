package com.lanritec.platform.securitycore.encryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCipher;

import java.security.Key;

/**
 * Cipher supporting wrapping and unwrapping of keys and building encoded key specs.
 */
public interface Cipher extends IPRCipher {
	  /** PRCipher Version. */
	  public static final String VERSION = ModuleVersion.register("$Id: PRCipher.java 28680 2012-06-04 11:39:03Z DevUserA $");
	  
	  /**
	   * Get a byte[] holding the wrapped key.
	   * 
	   * @return byte[] of wrapped (and/or encoded) key
	   */
	  public byte[] wrap(Key key);

	  /**
	   * Unwrap a Key. 
	   * 
	   * Inputs:
	   * byte[]  :  An array containing key to be unwrapped
	   * String  ;  The Java algorithm name of key
	   * Integer ;  The type of key being unwrapped
	   * 
	   * Outputs:
	   * Key     ;  The unwrapped key
	   */
	  public Key unwrap(byte[] wrappedKey, String javaAlgorithmName, int wrapType);
	  
	  
	  /**
	   * Make the makeEncodedSpec data from Java object configuation data.
	   * 
	   * Concatenate key length / algorithm name
	   */
	  public String makeEncodedSpec(String algorithm, int keyLengthBits);
	  
	  /**
	   * Make the makeEncodedSpec data from provider and other Java object configuation data.
	   * 
	   * Concatenate key length / algorithm name / provider name
	   */
	  public String makeEncodedSpec(String provider, String algorithm, int keyLengthBits);

}
