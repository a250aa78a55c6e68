package com.lanritec.platform.securitycore.encryption;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Immutable configuration class for instantiating an Encryption instance.
 * <p>
 * To change encryption behavior, simply create a new EncryptionConfig instance. The default
 * configuration uses: <br>
 * useOneWayWrapping - true <br>
 * useOneWaySHA1 - false <br>
 * useV5Portable - true <br>
 * oneWayHashAlgorithm - BCRYPT <hr>
 */
public final class EncryptionConfig {

  private static final String VERSION = ModuleVersion.register("$Id: EncryptionImpl.java 199677 2017-07-10 10:27:59Z DevUserD $");

  private final boolean useOneWayWrapping;
  private final boolean useOneWaySHA1;
  private final boolean useV5Portable;
  private final String oneWayHashAlgorithm;

  /**
   * Shared default returned by getDefaultConfig; the class has no setters, so one instance can be
   * shared by all callers.
   */
  private static final EncryptionConfig DEFAULT = new EncryptionConfig(true, false, true, "BCRYPT");

  /**
   * Constructor for creating new EncryptionConfig.
   */
  public EncryptionConfig(
    boolean useOneWayWrapping,
    boolean useOneWaySHA1,
    boolean useV5Portable,
    String oneWayHashAlgorithm) {
    // Each flag is stored as given; nothing here checks that the combination is consistent.
    this.useOneWayWrapping = useOneWayWrapping;
    this.useOneWaySHA1 = useOneWaySHA1;
    this.useV5Portable = useV5Portable;
    this.oneWayHashAlgorithm = oneWayHashAlgorithm;
  }

  /**
   * Indicates whether one way wrapping is being used in Encryption implementation
   * @return true if one way wrapping is being used.
   */
   public boolean useOneWayWrapping() {
    return useOneWayWrapping;
  }

  /**
   * Indicates whether one way SHA1 wrapping is being used in Encryption implementation
   * @return true if one way SHA1 wrapping is being used.
   */
   public boolean useOneWaySHA1() {
    return useOneWaySHA1;
  }

  /**
   * Indicates whether V5 portable encryption is being used
   * @return true if V5 portable encryption is being used.
   */
   public boolean useV5Portable() {
    return useV5Portable;
  }

   /**
    * Name of the one-way hash algorithm, "BCRYPT" in the default config.
    */
   public String getOneWayHashAlgorithm() {
    return oneWayHashAlgorithm;
  }

  /**
   * Returns the default EncryptionConfig
   * @return the default configuration
   */
  public static EncryptionConfig getDefaultConfig() {
    return DEFAULT;
  }

}
