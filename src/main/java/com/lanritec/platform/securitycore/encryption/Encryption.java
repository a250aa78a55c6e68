package com.lanritec.platform.securitycore.encryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPasswordResult;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

public interface Encryption {

   /** Version for this class. */
   public static final String VERSION = ModuleVersion.register("$Id: OIDCClientHandler.java 203689 2017-12-11 08:37:19Z DevUserC $");

   public String encrypt(HashingAlgorithm hashingAlgorithm, String value);

   public String decrypt(String value);

   public IPasswordResult samePasswordAndUpgradeIfRequired(String password, String hashedPassword, boolean bLegacyFallbackEnabled);

   public Cipher getCipher();
   
   /**
    * Builds a cipher from explicit key, algorithm and provider settings rather than from this
    * instance's defaults.
    */
   public Cipher getCipher(CipherConfig config);

   /**
    * Returns the EncryptionConfig of this Encryption instance.
    */
   public EncryptionConfig getConfig();
   
   /**
    * Digest string for String hashing
    */
   public String digestString(String s);

   /**
    * Digest string for String hashing
    */
   public String digestString(String s, int iAlg);
}
