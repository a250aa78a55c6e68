package com.lanritec.belvarex.pub.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Crypto Helper
 */
public interface IPRCrypto
{
  static final String VERSION = ModuleVersion.register("$Id: IPRCrypto.java 95622 2014-06-27 10:39:48Z DevBravo $");

  /**
   * These three names are shared constants, so any code that reads or writes the encrypted action
   * must use the same literal.
   */
  public static final String ENCRYPTED_ACTION_ATTRIBUTE_NAME = "pzuiactionzzz";
  public static final String REDIRECTED_ENCRYPTED_ACTION_ATTRIBUTE_NAME = "pzuiactionrrr";
  public static final String IS_ENCRYPTED_ACTION = "pzIsEncryptedActionString";

  /**
   * Returns a portable crypto object
   *
   * @return a portable IPRCipher object
   */
  IPRCipher getPortableCipher();

  /**
   * Returns a site specific (no portable) crypto object
   *
   * @return a site specific (no portable) IPRCipher object
   */
  IPRCipher getSiteCipher();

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

  /*
   * Enum to hold the supported digest algorithms.
   */
  public static enum DigestAlgorithm { MD5, SHA1, SHA256, SHA512 };

  /*
   * Enum to hold the scopes of the key used for URL action encryption;
   * each value has a scope name enum constructor parameter.
   */
  public static enum Scope {
    /**
     * The scope name passed to each constant is the text that getGivenScope compares against,
     * ignoring case.
     */
    THREAD("Thread"),
    REQUESTOR("Requestor"),
    GLOBAL("Global");

    private String scope;

    private Scope(String scope) {
      this.scope = scope;
    }

    /**
     * Returns the scope name
     *
     * @return the scope name as a String
     */
    public String getScope() {
      return scope;
    }

    /**
     * Returns the Enum constant whose scope name matches the given value, ignoring case
     *
     * @return matching Enum constant, or null if there is none
     * @param aValue
     */
    public static Scope getGivenScope(String aValue){
      // A blank or null value skips the loop, so null is returned in that case as well as when
      // nothing matches.
      Scope scopeData = null;
      if(!StringUtils.isBlank(aValue)){
        // The loop does not stop at the first match; since the scope names are all distinct, at
        // most one constant can match.
        for(final Scope scopelevel:Scope.values()){
          if(aValue.equalsIgnoreCase(scopelevel.getScope())){
            scopeData = scopelevel;
          }
        }
      }
      return scopeData;
    }
  }

  /*
   * Enum to hold the hard-coded secret string prefixes; 
   * each value has a prefix enum constructor parameter.
   */
  public static enum CryptoPrefix { 
    /*
     * Each enum has a String prefix.
     */
    SITE_SPECIFIC("\t{ps}"), 
    /**
     * Represents strings that takes the secret key set in system properties 
     * to decrypt or other case it will take key from registry 
     */
    CIPHER_DEFAULT("\t{pr}"),
    /**
     * Represents strings encrypted using aws kms cipher 
     */
    AWS_KMS("\t{pa}"),
    /**
     * Represents strings encrypted using azure keyvault cipher 
     */
    AZURE_KEYVAULT("\t{ak}"),
    /**
     * Represents strings encrypted using hashicorp vault cipher 
     */
    HASHICORP_VAULT("\t{hv}"),
    /**
     * Represents strings encrypted using gcp kms cipher 
     */
    GCP_KMS("\t{pg}"),
    /**
     * Represents strings using custom datapage
     */
    CUSTOM_DATAPAGE("\t{dp}"),
    /**
     * Represents strings always uses internal key irrespective of SitePartition enablement
     */
    CIPHER_INTERNAL("\t{in}"),
    /**
     * In {tr}, t means Thread key that can only be decrypted for the running Thread.
     */
    URL_THREAD("\t{tr}"), 
    /**
     * In {rq}, r means RequestorContext key that can be decrypted for Thread belongs to same Requestor.
     */
    URL_REQUESTOR("\t{rq}"), 
    /**
     * Encryption type represents whose keys not set despite of data encryption is AES-256
     */
    SYSTEM_DEFAULT("\t{pd}"),
    /**
     * New secret key still copied from some other system 
     */
    SYSTEM_CUSTOM("\t{pc}");

    /**
     * Every prefix begins with a tab followed by two letters in braces. Encrypted strings are told
     * apart from plain text by this prefix alone.
     */
    private String prefix; 

    private CryptoPrefix(String prefix) {
      this.prefix = prefix;
    }

    /**
     * Returns a crypto prefix 
     *
     * @return a crypto prefix as a String
     */
    public String getPrefix() {
      return prefix;
    }

    /**
     * Returns whether the value starts with one of the crypto prefixes
     *
     * @return true if the value carries a crypto prefix
     * @param aValue
     */
    public static boolean isEncrypted(String aValue){
      // A blank or null value is always reported as not encrypted.
      boolean isEncrypted = false;
      if(!StringUtils.isBlank(aValue)){
        // Any prefix match is enough. A plain string that happens to begin with one of these
        // prefixes is also reported as encrypted.
        for(final CryptoPrefix cryptoPrefix:CryptoPrefix.values()){
          //  Returns true if stored string is encrypted.
          if(aValue.startsWith(cryptoPrefix.getPrefix())){
            isEncrypted = true;
          }
        }
      }
      return isEncrypted;
    }
  }


  /**
   * One -way encrpytion is used for passwords.  The password can be checked using a verification of
   * passwords.  However, the password can not be recovered using the returned string.
   *
   * @param sClearText is the password to encrypt
   * @return the cipher text of password
   */
  String encryptOneWay(String sClearText);

  /**
   * Two-way encryption method. Returns the cipher text in portable manner (any computer) passed in clear text
   *
   @param sClearText is the value to encrypt
   @return the cipher text
  */
  String encryptPortable(String sClearText);
  
  /** 
   *
   * This method is used to Encrypt Data using  Encryption Algorothim
   *
   * @param baClearText is the data to encrypt
   * @return the cipher Data
   */
  byte[] encryptPortable(byte[] baClearText);
  
  /** 
   *
   * This method is used to decrypt Portable Encrypted Data
   *
   * @param baClearText is the data to decrypt
   * @return the clear Data
   */
  byte[] decryptPortable(byte[] baClearText);

  /**
   * Two-way encryption method. Returns the cipher text in non-portable manner (this database only) passed in clear text
   *
    @param sClearText is the value to encrypt
    @return the cipher text
  */
  String encrypt(String sClearText);

  /**
   * Please use {@link com.lanritec.belvarex.pub.crypto.IPRCrypto#encryptPropertyValue} and {@link com.lanritec.belvarex.pub.crypto.IPRCrypto#decryptPropertyValue}
   * Two-way encryption method. Returns the cipher text
   * back from the passed in clear text
   *
    @param sClearText is the value to encrypt
    @return the cipher text of the password
  */
  String encryptUsingKeyStore(String sClearText);

  /**
    * Return if the kmsType property value is valid.
    * @param kmsType value from kms-type property
    * @return true or false based on validity
  */
  boolean isValidKeyStoreKMSType(String kmsType);

  /**
   * Encrypts using the key store just as encryptUsingKeyStore does. The name indicates that the
   * expiry of the current key is not checked first.
   */
  String encryptUsingKeyStoreDoNotCheckCurrentKeyExpiry(String sClearText);

  /**
   * Please use {@link com.lanritec.belvarex.pub.crypto.IPRCrypto#encryptPropertyValue} and {@link com.lanritec.belvarex.pub.crypto.IPRCrypto#decryptPropertyValue}
   * Two-way encryption method. Returns the clear text from cipher text passed in
   *
    @param sCipherText is the cipher text to decrypt
    @return the clear text of password
  */
  String decryptUsingKeyStore(String sCipherText);

  /**
   * This api encrypts property value and returns the encrypted property value
   *
   * @param sClearText is text to encrypt
   * @return encrypted property value.
   */
  String encryptPropertyValue(String sClearText);

  /**
   * This api decrypts property value and returns plain text.
   *
   * @param sCipherText is cipher text
   * @return plain text as a String
   */
  String decryptPropertyValue(String sCipherText);

  /**
   * Two-way decryption method. Decrypts the text and returns clear-text if passed cipher-text was encrypted
   * using a previous master secret key. Uses this database only keys.
   *
    @param sCipherText is the cipher text to decrypt
    @return the clear text of password
  */
  String decrypt(String sCipherText);

  /**
   * Two-way decryption method. Decrypts the text and returns clear-text and status back in the int array
   *
   * @param sCipherText is the cipher text to decrypt
   * @param aStatus is a holder for the status of this decryption operation
   * @return the clear text of password
   */
  String decrypt(String sCipherText, int[] aStatus);

  /**
   * One -way encrpytion is used for passwords.  The password can be checked using a verification of
   * passwords.  This method does the password check and takes into account of the different encryption
   * algorithms.
   *
   * @param aPassword is the password provided by a user
   * @param aEncryptedPassword is the value stored in the ApplicationConfiguration class
   *
   * @return true if the passwords are the same
   */
  boolean samePassword(String aPassword, String aEncryptedPassword);

  /**
   * One-way encryption is used for passwords.  The password can be checked using a verification of
   * passwords.  However, the password can not be recovered using the returned string. This method
   * will also update the stored password if the algorithm is out of date
   *
   * @param aPassword is the password provided by the user
   * @param aEncryptedPassword is the value stored in the ApplicationConfiguration class
   * @return an instance of the PasswordResult
   */
  IPasswordResult samePasswordAndUpgradeIfRequired(String aPassword, String aEncryptedPassword);


  /**
   * Generate a digest for the given String and Algorithm
   *
   * @param aInputString the input string
   * @param aAlgorithm enum identifying the algorithm
   * @return String resulting digested string
   */
  String digestString(String aInputString, DigestAlgorithm aAlgorithm);

  /**
   * Generate a digest for the given String and Algorithm
   *
   * @param aInputString the input string
   * @param aAlgorithm int identifying the algorithm
   * @return String resulting digested string
   */
  String digestString(String aInputString, int aAlgorithm);

   /**
   * Generates an actionString given the action and returns the encrypted string corresponding to it
   *
   * @param thePublic PublicAPI
   * @param action the url-action
   * @param desiredScope desired scope of the key to be used for encryption
   *
   * @return String  string corresponding to the action passed in 
   */
  String encryptURLActionString(PublicAPI thePublic, String action, String desiredScope);
  /**
   * Generates an actionString given the action and returns the encrypted string corresponding to it
   *
   * @param aThread the thread
   * @param action the url-action
   * @param desiredScope desired scope of the key to be used for encryption
   *
   * @return String  string corresponding to the action passed in 
   */
  String encryptURLActionString(PRThread aThread, String action, String desiredScope);

  /** 
   * Generates an actionString given the action and returns the value encrypted with GLOBAL key. This encrypted string is suitable for redirection
   * as it is a stateless key. 
   *
   * @param aThread the thread
   * @param action actionString
   * @return String  string corresponding to the action passed in as an argument.
   */
  String encryptURLActionStringWithGlobalScope(PRThread aThread, String action);

  /**
   * Get the data encryption type that is activated.
   *
   * @return current encryption type being used.
   */
  String getActivatedDataEncryptionType();


  /**
    * Generate a new random password. These passwords support upper case, lower case, digits,
    * and special characters.
    *
    * @param thePublic          PublicAPI argument
    * @param theLength          the length of the password
    * @param theMinUpper        the minimum number of upper case letters
    * @param theMinLower        the minimum number of lower case letters
    * @param theMinDigit        the minimum number of digits
    * @param theMinSpecial      the minimum number of special characters
    * @return                   the resulting password
    */
  String generateRandomPassword(PublicAPI thePublic,
                                int theLength,
                                int theMinUpper,
                                int theMinLower,
                                int theMinDigit,
                                int theMinSpecial);
}
