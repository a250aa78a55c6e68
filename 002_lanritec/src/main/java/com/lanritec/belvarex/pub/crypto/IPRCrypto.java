package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * PRCrypto defines an interface that can be used by users of the
 * APIs to get different Cipher objects for encryption and decryption
 * of data.
 */
public interface IPRCrypto
{
	public static final String VERSION = 
    ModuleVersion.register("$Id: IPRCrypto.java 0 2019-10-10 14:59:54Z - $");

	public static final String COPYRIGHT = 
    "Copyright (c) 2005  Pegasystems Inc.";
	public static final String ENCRYPTED_ACTION_ATTRIBUTE_NAME = "pzuiactionzzz";

	//
	// This value, when passed into a clipboard page to StreamProperty will
	// indicate that the string has already been  encrypted by AES
	// and should not be encrypted with ECB.
	public static final String IS_ENCRYPTED_ACTION = "pzIsEncryptedActionString";

  /**
   * Get the Portable cipher for the system.
   * @return the IPRCipher used for portable encryption. 
   * This is the cipher used to encrypt data that is to be 
   * imported at another site.
   */
  public IPRCipher getPortableCipher();
  
  /**
   * Get the Site cipher for the system.
   * @return the IPRCipher used for site-specific encryption.
   */
  public IPRCipher getSiteCipher();
  
  /**
   * This method allows the caller to pass in initialization
   * data for the cipher, such as a secret key.
   * 
   * It also allows code that requires specific initialization,
   * such as interoperability with other systems to new up a 
   * cipher for connecting to that other system.
   * 
   * The initialization data for a specified cipher is unique.
   * Subsequent calls to generate the same cipher using the
   * same initialization data may return the same instance
   * of cipher.
   * 
   * @param cipherAlgorithm name of the cipher to use.
   * @param aBytes array of bytes, to be used by the cipher.
   * @param cipherMode Reserved for future use. Should be 1.
   * @param IV set of bytes to be used as the IV, if the algorithm needs it. Otherwise can be null.
   * 
   * @return the specified IPRCipher, initialized with the given set
   * of bytes.
   */
  public IPRCipher getCipher( String cipherAlgorithm, byte[] aBytes, int cipherMode, byte[] IV );
  
  /**
   * This method allows the caller to pass in initialization
   * data for the cipher, such as a secret key.
   * 
   * It also allows code that requires specific initialization,
   * such as interoperability with other systems to new up a 
   * cipher for connecting to that other system.
   * 
   * The initialization data for a specified cipher is unique.
   * Subsequent calls to generate the same cipher using the
   * same initialization data may return the same instance
   * of cipher.
   * 
   * @param cipherAlgorithm name of the cipher to use.
   * @param provider name of the provider of the cipher.
   * @param aBytes array of bytes, to be used by the cipher.
   * @param cipherMode Reserved for future use. Should be 1.
   * @param IV set of bytes to be used as the IV, if the algorithm needs it. Otherwise can be null.
   * 
   * @return the specified IPRCipher, initialized with the given set
   * of bytes.
   */
  public IPRCipher getCipher( String cipherAlgorithm, String provider, byte[] aBytes, int cipherMode, byte[] IV );

  /**
   * Take a text string and return a string that has been encrypted
   * by the Site cipher.
   * 
   * The string returned will be Base64 encoded.
   * 
   * @param aS the string to encrypt.
   * @return the base64 encoded, encrypted string.
   */
  public String encryptOneWay(String aS);
  
  /**
   * Take a text string and return a string that has been encrypted
   * by the Site cipher, and not the AlgorithmUtility. This is a 
   * requirement in the password management system where the string 
   * needs to be encrypted and decrypted on the fly. Most other components
   * may use the algorithm utility, although this is not required.
   * 
   * The string returned will be Base64 encoded.
   * 
   * @param aS the string to encrypt.
   * @return the Base64 encoded, encrypted string.
   */
  public String encryptPortable(String aS);
  
  /**
   * Encrypt the data in aBytes using the Portable cipher.
   * @param aBytes the array of bytes to encrypt.
   * @return the encrypted bytes, NOT Base64 encoded.
   */
  public byte[] encryptPortable(byte[] aBytes);
  
  /**
   * Decrypt the data in aBytes using the Portable cipher.
   * @param aBytes the array of bytes to decrypt.
   * @return the decrypted bytes, from the Portable cipher.
   */
  public byte[] decryptPortable(byte[] aBytes);
  
  public String encrypt(String aS);
  public boolean isValidKeyStoreKMSType(String cipherKeyStore);
  public String encryptUsingKeyStore(String aS);
  public String decryptUsingKeyStore(String aS);
  public String encryptPropertyValue(String aValue);
  public String decryptPropertyValue(String aS);
  public String decrypt(String aS);
  public String decrypt(String aS, int decrypted[]);
  public boolean samePassword(String aUnencrypted, String aEncrypted);
  public IPasswordResult samePasswordAndUpgradeIfRequired(String aUnencrypted, String aEncrypted);
  
  /**
   * Calculate a digest of the given string, using the given algorithm.
   * 
   * @param algorithm - The algorithm to use for the digest.
   * @param pw - The String to Digest.
   * @return The Digest of the String, using the given algorithm.
   */
  public String digestString(  String pw, DigestAlgorithm algorithm );
  
  public enum DigestAlgorithm
  {
    /**
     * Order matters if callers rely on ordinal(); add new values only at the end.
     */
    MD5,SHA1,SHA256,SHA512;
  }
  
  /**
   * Supported Scope Levels
   * 
   */
  public enum Scope
  {
    THREAD("Thread"),
    
    REQUESTOR("Requestor"),
    
    GLOBAL("Global");
   
    private String scope; 
    
    Scope(String scope)
    {
      this.scope = scope;
    }
    
    public String getScope()
    {
      return this.scope;
    }
    
    /**
     * Returns the Scopelevel of the given value.
     * Returns null if value doesn't match with the scope level
     *
     * @param aValue
     * @return
     */
    public static Scope getGivenScope(String aValue)
    {
      // Stays null for a blank input or a name that matches no scope.
      Scope scopeData = null;
      if(!StringUtils.isBlank(aValue))
      {
        for(Scope scopelevel: Scope.values())
        {
          // Match is case-insensitive on the display name, so "global" gives GLOBAL and "Gobal"
          // gives null.
          if(aValue.equalsIgnoreCase(scopelevel.getScope()))
          {
            scopeData = scopelevel;
          }
         
        }
      }
      return scopeData;
    }
    
  }
  
  /**
   * Values associated with supported cryptography prefixes
   *    
   */
  public enum CryptoPrefix
  {
    /**
     * Every prefix starts with a tab, which is why isEncrypted can tell them from plain text.
     */
    SITE_SPECIFIC("\t{ps}"),
    
    CIPHER_DEFAULT("\t{pr}"),
    
    AWS_KMS("\t{pa}"),
 
    AZURE_KEYVAULT("\t{ak}"),

    HASHICORP_VAULT("\t{hv}"),

    GCP_KMS("\t{pg}"),    
 
    CUSTOM_DATAPAGE("\t{dp}"),
    
    CIPHER_INTERNAL("\t{in}"),
     
    URL_THREAD("\t{tr}"),
    
    URL_REQUESTOR("\t{rq}"),
    
    SYSTEM_DEFAULT("\t{pd}"),
    
    SYSTEM_CUSTOM("\t{pc}");

    
    private String prefix;
    
    CryptoPrefix(String prefix)
    {
      this.prefix = prefix;
    }
    
    public String getPrefix()
    {
      return prefix;
    }
    
    /**
     * Returns true, if its already encrypted.
     *
     * @param aValue
     * @return
     */
    public static boolean isEncrypted(String aValue)
    {
      // Blank or null input always counts as not encrypted.
      boolean isEncrypted = false;
      if(!StringUtils.isBlank(aValue))
      {
        for(CryptoPrefix cryptoPrefix: CryptoPrefix.values())
        {
          // Checks only the start of the value; a prefix found later in the string does not count.
          if(aValue.startsWith(cryptoPrefix.getPrefix()))
          {
            // The loop carries on after a match; the result is the same, as any single match sets
            // true.
            isEncrypted = true;
          }
         
        }
      }
      return isEncrypted;
    }
  }
  
  /**
   * Get the default Encryption type.  {@link CryptoPrefix}
   * @return A string that identifies the Default Encryption type that has been selected
   */
  public String getActivatedDataEncryptionType();
  
  /**
   * Callers choose the length and the per-class minimums, so the minimums together should not
   * exceed passwordLength.
   */
  public String generateRandomPassword(PublicAPI publicAPI, int passwordLength, int minUpperCase, int minLowerCase, int minNumeric, int minSpecial);
  
  /**
   * This method will encrypt the provided Action string and a correct hashcode combination. This
   * method uses AES with a Site key. Any string passed in to this method 
   * should be formatted as <activity Name>/ <Parameters>. Parameters conforms to the same format as the Query String Name-Value pairs in a URI.
   * 
   * The implementation of this interface will include the following in the encrypted string:
   * 		A hashcode combination based on the username, domain,and access group.
   * 		An activity/key name combination
   * 		A timestamp at which point the key becomes invalid
   * 
   * @param action The full Action string that should be encrypted.
   * @return A Base64 encoded string with non-RFC1738 characters substituted.
   */
  public String encryptURLActionString(PublicAPI thePublicAPI, String action, String inbarManageDomain);
  public String encryptURLActionString(PRThread thePRThread, String action, String inbarManageDomain);

  public String encryptURLActionStringWithGlobalScope(PRThread thePRThread, String action);
}
