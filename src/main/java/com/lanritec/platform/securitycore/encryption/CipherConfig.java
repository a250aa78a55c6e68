package com.lanritec.platform.securitycore.encryption;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Immutable configuration class for instantiating a Cipher instance. Contains the key, its length,
 * the algorithm, the provider and a byte[] array of parameters.
 */
public final class CipherConfig {

  private static final String VERSION = ModuleVersion.register("$Id: Md5.java 182149 2016-03-16 17:06:05Z DevUserB $");

  private final byte[] key;
  private final byte[] params;
  private final String provider;
  private final String algorithm;
  private final int keyLength;

  /**
   * Without a provider, the provider is left null.
   */
  public CipherConfig(String aAlgorithm, byte[] aKey, int aKeylen, byte[] aParams) {
    this(null, aAlgorithm, aKey, aKeylen, aParams);
  }

  /**
   * The arrays are stored as given, not copied, so callers must not change them later; the getters
   * hand back the same arrays.
   */
  public CipherConfig(String aProvider, String aAlgorithm, byte[] aKey, int aKeylen, byte[] aParams) {
    provider = aProvider;
    algorithm = aAlgorithm;
    key = aKey;
    keyLength = aKeylen;
    params = aParams;
  }

  public byte[] getKey() {
    return key;
  }

  public byte[] getParams() {
    return params;
  }

  public String getProvider() {
    return provider;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public int getKeyLength() {
    return keyLength;
  }

}
