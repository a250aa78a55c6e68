/*
 * Provides the process-wide crypto service: one-way password hashing, two-way encryption with a
 * portable cipher or an optional site-specific cipher loaded by class name, key-store (KMS) data
 * encryption, and per-thread or per-requestor URL encryption. Most hashing and portable-cipher
 * work is delegated to an Encryption object built from Settings, while key-store work goes to
 * shared EncryptionHandler and DecryptionHandler singletons. Site-specific values are framed by
 * formatValue into a header byte, random salt and site cipher output. unformatValue reverses that
 * frame and also classifies legacy tab-prefixed and bcrypt strings, so decrypt and samePassword
 * can choose a path. The singleton comes from getInstance, which registers the Bouncy Castle
 * provider before construction and subscribes to ShutdownEvent so a "stop_now" shutdown removes
 * the provider. JUnit factories build separate instances and set a static flag that changes how
 * the activated encryption type is reported.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.crypto.PegaCrypto;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.DataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.DataKeyProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.DecryptionHandler;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.EncryptionHandler;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCryptoUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.crypto.IPasswordResult;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 This is the "provider" for the various crypto utilities.  It returns a singleton that implements the <code>IPRCrypto</code> interface.

 <p>
 It manages one-way hashing and two-way encryption through a portable cipher and an optional
 site-specific cipher, as well as key store based data encryption and URL encryption.

 <h3>Exceptions Thrown</h3>
 CryptographicExceptions are thrown when an error prevents the requested operation from being completed.

 @see IPRCrypto
 @see PREngineProvider
 */
public class PRCryptoImpl implements PegaCrypto, EventSubscriber {
    private static final String VERSION = ModuleVersion.register("$Id: PRCryptoImpl.java 199677 2017-07-10 10:27:59Z devuser $");

    private static final LogHelper oLog = new LogHelper(PRCryptoImpl.class);

    /**
     * Static, so once a JUnit factory sets it, every instance sees it, including the singleton.
     * getActivatedDataEncryptionType then returns null instead of a blank or site-specific type
     * when no site cipher exists.
     */
    private static Boolean isInstanceForJunit = false;

    /**
     * Lets tests clear or set the JUnit flag directly, since the getInstanceForJUnit factories
     * only ever set it to true.
     */
    public static void setIsInstanceForJunit(Boolean isInstanceForJunit) {
        PRCryptoImpl.isInstanceForJunit = isInstanceForJunit;
    }

    private final static String mEncodedSpecForURLEncryption = "MTI4L0FFUy9QQ0JDL1BLQ1M1UGFkZGluZ2==";

    /**
     * Key length in bits; formatKey turns it into a 16-byte buffer with mKeyLen >> 3.
     */
    private final static int mKeyLen = 128;
    /**
     * The same block size expressed in bits, 16 bytes times 8.
     */
    private final static int mBlockSizeBits = 128;
    /**
     * URL encryption keys are expected to be this many bytes. generateRandomKeyForURLEncryption
     * produces keys of this size, and encryptUsingKey and decryptUsingKey log an error, but still
     * proceed, when a key differs.
     */
    private final static int mBlockSizeBytes = 16;

    // encryption module used for hashing and for the portable cipher
    private Encryption encryption;
    /**
     * Shared key-store handlers, obtained once when the class loads and used by every instance,
     * including JUnit ones.
     */
    private static DecryptionHandler decryptionHandler = DecryptionHandler.getInstance();
    private static EncryptionHandler encryptionHandler = EncryptionHandler.getInstance();

    /**
     * Lazily created by getInstance under the class lock; the JUnit factories never store their
     * instances here.
     */
    private static IPRCrypto gInstance;

    /**
     * One-shot flag: the first failure to build a portable or site cipher prints the JCE provider
     * capabilities and clears the flag, so later failures in any constructor or factory stay
     * quiet.
     */
    private static boolean gShowCapabilitiesOnError = true;
    private static boolean gRegisterProviders = true;

    /**
     * These flags are fixed per instance and fed into EncryptionConfig; setHashAlgoType copies
     * them from the current config when it rebuilds the Encryption.
     */
    private final boolean bUseV5OneWayWrapping;
    private final boolean bUseV5SHA1;
    private final boolean bUseV5Portable;
    /**
     * Upper-cased setting value that getOneWayType maps to a HashingAlgorithm, with "MD5" handled
     * specially.
     */
    private String sOneWayHashAlgorithm;

    /**
     * Null when no site cipher class is configured or it could not be loaded. Every site-specific
     * path checks for null and throws CryptographicException instead of encrypting.
     */
    private final IPRCipher siteSpecificCipher;
    /**
     * When true, encryptURLActionString uses the portable cipher and ignores the requested scope.
     */
    private final boolean usePortableCipherForURLEncryption;

    private static final byte DEFAULT_ENCRYPTION_KEY[] = new byte[128 >> 3];

    /**
     * Production constructor, reached through getInstance. It reads every flag from Settings with
     * these defaults: one-way wrapping true, SHA1 false, V5 portable true, hash algorithm BCRYPT,
     * and portable URL encryption false, the last compared case-insensitively to "true".
     */
    private PRCryptoImpl() {

        Settings settings = PREngineProvider.getExec().getSettings();

        bUseV5OneWayWrapping = settings.getAsBoolean("crypto/v5oneway", true);
        bUseV5SHA1 = settings.getAsBoolean("crypto/v5onewaysha1", false);
        bUseV5Portable = settings.getAsBoolean("crypto/v5portable", true);
        sOneWayHashAlgorithm = settings.getSetting("crypto/onewayhashalgorithm", "BCRYPT").toUpperCase();
        EncryptionConfig config = new EncryptionConfig(bUseV5OneWayWrapping, bUseV5SHA1, bUseV5Portable, sOneWayHashAlgorithm);
        // The Encryption must exist before the finally block below, which calls
        // encryption.getCipher() to decide whether to print the provider capabilities.
        encryption = PRModulesProvider.get().getSecurityCore().getEncryption(config);
        usePortableCipherForURLEncryption = "true".equalsIgnoreCase(settings.getSetting("crypto/useportablecipherforurlencryption", "false"));

        // get the site-specific cipher class and initialize that.
        IPRCipher siteCipher = null;
        String cipherClassName = null;
        try {

            cipherClassName = settings.getSetting("crypto/sitecipherclass", null);
            // A site cipher is optional; without the setting this block is skipped and the field
            // ends up null.
            if (cipherClassName != null) {
                Class cipherClass = null;
                try {
                    // Class loading and instantiation failures are logged, not thrown, so the
                    // engine still starts with only the portable cipher available.
                    cipherClass = Class.forName(cipherClassName);
                } catch (Exception e) {
                    oLog.error("Unable to load cipher class for site-specific passwords: " + cipherClassName, e);
                }
                if (cipherClass != null) {
                    try {
                        // Needs a public no-argument constructor. A class that does not implement
                        // IPRCipher fails the cast with ClassCastException, which the outer catch
                        // logs.
                        siteCipher = (IPRCipher) cipherClass.newInstance();
                    } catch (InstantiationException e) {
                        oLog.error("No cipher class for site-specific passwords", e);
                    } catch (IllegalAccessException e) {
                        oLog.error("No cipher class for site-specific passwords", e);
                    }
                }
            }

        } catch (Exception | Error errcig) {
            // Errors are caught as well, for example a missing dependency of the cipher class, so
            // construction always completes.
            oLog.error("Unable to initialize cipher", errcig);
        } finally {
            // Assigning the final field in finally sets it exactly once on every path, whether or
            // not loading failed.
            siteSpecificCipher = siteCipher;
            // if there is an error creating a cipher or if the user specified a cipher and a site-specific cipher was not created, show the capabilities of the providers on this JVM.
            if (encryption.getCipher() == null || (siteSpecificCipher == null && cipherClassName != null)) {
                // Capabilities are printed when the portable cipher is missing, or when a site
                // cipher class was named but none was created. A missing setting alone does not
                // trigger the printout.
                if (gShowCapabilitiesOnError) {
                    gShowCapabilitiesOnError = false;
                    JCECapabilities.main(null);
                }
            }
        }

    }

    /**
     @param aV5OneWay A flag to indicate whether one-way wrapping is used.
     @param aV5Portable A flag to indicate whether the V5 portable cipher is used.
     @param aSiteCipher The site specific cipher
     */
    private PRCryptoImpl(boolean aV5OneWay, boolean aV5Portable, IPRCipher aSiteCipher) {
        // Delegates with SHA1 hashing off and scoped, non-portable URL encryption.
        this(aV5OneWay, aV5Portable, false, aSiteCipher, false);
    }

    /**
     @param aV5OneWay           A flag to indicate whether one-way wrapping is used.
     @param aV5Portable          A flag to indicate whether the V5 portable cipher is used.
     @param aV5SHA1              A flag to indicate whether one-way hashing uses the SHA1 algorithm.
     @param aSiteCipher          site-specific cipher that can be used in conjunction with <code>getSiteCipher()</code>.
     @param aUsePortableCipherforUrlEncryption A flag to encrypt URLs with the portable cipher instead of scoped keys
     */
    private PRCryptoImpl(boolean aV5OneWay, boolean aV5Portable, boolean aV5SHA1, IPRCipher aSiteCipher, boolean aUsePortableCipherforUrlEncryption) {
        // Test constructor. The flags come from the arguments, but the one-way hash algorithm is
        // still read from Settings, so engine settings must be reachable.
        bUseV5OneWayWrapping = aV5OneWay;
        bUseV5Portable = aV5Portable;
        siteSpecificCipher = aSiteCipher;
        bUseV5SHA1 = aV5SHA1;
        sOneWayHashAlgorithm = PREngineProvider.getExec().getSettings().getSetting("crypto/onewayhashalgorithm", "BCRYPT").toUpperCase();
        EncryptionConfig config = new EncryptionConfig(bUseV5OneWayWrapping, bUseV5SHA1, bUseV5Portable, sOneWayHashAlgorithm);
        usePortableCipherForURLEncryption = aUsePortableCipherforUrlEncryption;
        encryption = PRModulesProvider.get().getSecurityCore().getEncryption(config);
        // if there is an error creating a cipher, show the capabilities of the providers on this JVM.
        if (encryption.getCipher() == null) {
            // Unlike the production constructor, only a missing portable cipher triggers the
            // capabilities dump here; getInstanceForJUnit checks for a missing site cipher itself.
            if (gShowCapabilitiesOnError) {
                gShowCapabilitiesOnError = false;
                JCECapabilities.main(null);
            }
        }

    }

    /**
     * Synchronized so concurrent first calls build only one instance. The Bouncy Castle provider
     * is registered first so that it is present when the constructor builds the Encryption and its
     * ciphers.
     */
    public final static synchronized IPRCrypto getInstance() {
        // if requested first time, initialize
        if (gInstance == null) {
            EncryptionUtils.registerBouncyCastleProvider();
            gInstance = new PRCryptoImpl();
            // Subscribing ties removal of the provider to the engine shutdown event handled in
            // onEvent.
            EventBus.subscribe(ShutdownEvent.class, (EventSubscriber) gInstance);
        }
        return gInstance;
    }

    /**
     * Handle events that are coming on the EventBus
     */
    @Override
    public void onEvent(Object event) {
        // Only a ShutdownEvent whose reason is exactly "stop_now" removes the provider. Other
        // reasons and other event types are ignored, and the provider stays registered.
        if (event instanceof ShutdownEvent) {
            String reason = ((ShutdownEvent) event).getReason();
            if ("stop_now".equals(reason)) {
                EncryptionUtils.removeBouncyCastleProvider();
            }
        }
    }

    /**
     * For use from JUnits only!!!
     * @exception Exception for some load time exception
     */
    public final static IPRCrypto getInstanceForJUnit(boolean aV5OneWay, boolean aV5Portable, String aSiteCipherClassName, IPRCipher aSiteCipher)
            throws Exception {
        // Sets the static JUnit flag, then forwards with SHA1 hashing off and portable URL
        // encryption off.
        isInstanceForJunit = true;
        return PRCryptoImpl.getInstanceForJUnit(aV5OneWay, aV5Portable, false, aSiteCipherClassName, aSiteCipher, false);
    }

    /**
     * Get a new crypto instance for JUnits, optionally loading the site-specific cipher from the given class name.
     * @exception Exception can be thrown during loading of the cipher
     */
    public final static IPRCrypto getInstanceForJUnit(boolean aV5OneWay, boolean aV5Portable, boolean aV5SHA1, String aSiteCipherClassName, IPRCipher aSiteCipher,
                                                      boolean aUsePortableCipherforUrlEncryption) throws Exception {
        // When a class name is given, it overrides the aSiteCipher argument. Load failures are
        // printed and rethrown, and the finally block prints provider capabilities once if no site
        // cipher exists afterwards. Without a class name, the passed cipher is used as is, even if
        // it is null.
        isInstanceForJunit = true;
        if (aSiteCipherClassName != null) {
            try {
                Class theClass = Class.forName(aSiteCipherClassName);
                aSiteCipher = (IPRCipher) theClass.newInstance();
            } catch (Exception | Error ese) {
                System.err.println("Problem creating site-specific cipher: " + aSiteCipherClassName);
                ese.printStackTrace(System.err);
                throw ese;
            } finally {
                if (aSiteCipher == null) {
                    if (gShowCapabilitiesOnError) {
                        gShowCapabilitiesOnError = false;
                        JCECapabilities.main(null);
                    }
                }
            }

        }
        // Returns a fresh instance on every call and leaves gInstance untouched.
        return new PRCryptoImpl(aV5OneWay, aV5Portable, aV5SHA1, aSiteCipher, aUsePortableCipherforUrlEncryption);
    }

    /**
     @return a cipher "able to protect it's own contents"
     */
    @Override
    public final IPRCipher getPortableCipher() {
        // May return null when the security core could not build a cipher; formatValue and
        // unformatValue check for this and throw CryptographicException.
        return encryption.getCipher();
    }

    /**
     @return The site specific cipher as it was defined in the $Settings.
     */
    @Override
    public final IPRCipher getSiteCipher() {
        return siteSpecificCipher;
    }

    /**
     * @param aAlgorithm Cipher algorithm
     * @param aKey       Key bytes
     * @param aKeylen    Key length
     * @param aParams    Algorithm parameters
     * @return IPRCipher instance
     */
    @Override
    public final IPRCipher getCipher(String aAlgorithm, byte[] aKey, int aKeylen, byte[] aParams) {
        // This method keeps no reference to the cipher; it comes from the security core for the
        // given config on each call.
        CipherConfig config = new CipherConfig(aAlgorithm, aKey, aKeylen, aParams);
        return encryption.getCipher(config);
    }

    /**
     * @param aProvider  Provider name
     * @param aAlgorithm Cipher algorithm
     * @param aKey       Key bytes
     * @param aKeylen    Key length
     * @param aParams    Algorithm parameters
     * @return IPRCipher instance
     */
    public final IPRCipher getCipher(String aProvider, String aAlgorithm, byte[] aKey,
                                     int aKeylen, byte[] aParams) {
        // Same as the four-argument form, but pins a named JCE provider in the config.
        CipherConfig config = new CipherConfig(aProvider, aAlgorithm, aKey, aKeylen, aParams);

        return encryption.getCipher(config);
    }

    /**
     @param cipherMode one of Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     @param aKey       bytes comprising the key
     @param aParams    algorithm-specific parameters
     @return a PaddedBufferedBlockCipher
     */
    public final PaddedBufferedBlockCipher getCipher(int cipherMode, byte[] aKey, byte[] aParams) {
        // Wraps the raw key in a DataKey tagged "v2.0" so the shared EncryptionHandler can build a
        // padded block cipher for the given mode; encryptUsingKey and decryptUsingKey both get
        // their ciphers here.
        DataKey dataKey = new DataKey(ByteBuffer.wrap(aKey), aParams, "v2.0");
        return EncryptionHandler.getCipher(cipherMode, dataKey);
    }

    /**
     * Types 5 and 6 use fixed salts of 32 and 64 bytes. Any other type keeps defaultValue, which
     * callers pass either as 0 (pick a random length) or as the length read from the header byte.
     */
    private int getSaltSize(int aType, int defaultValue) {
        if (aType == 5) {
            return 256 / 8;
        } else if (aType == 6) {
            return 512 / 8;
        } else {
            return defaultValue;
        }
    }

    /**
     @param aType  hashing type stored in the header byte
     @param aInput data to encrypt
     @return result
     */

    private final String formatValue(int aType, byte[] aInput) {
        // Site-specific values are wrapped a second time with the portable cipher, so that cipher
        // must exist.
        if (encryption.getCipher() == null) {
            throw new CryptographicException("formatValue: portable cipher"
                    + " unavailable");
        }

        // The engine's Random supplies both the salt length and the salt bytes.
        Random random = PREngineProvider.getExec().getRandom();

        // 0, default random bytes (1-6)
        // >0, length of desired salt in bytes
        int numPad = 0;

        // types 5 and 6 use a fixed, longer salt.
        numPad = getSaltSize(aType, numPad);

        // For types other than 5 and 6 the salt is 1 to 6 bytes, so its length fits in the low
        // four bits of the header byte. For example, nextInt(6) returning 3 gives a 4-byte salt.
        if (numPad == 0) {
            // between 1 and 6 bytes randomly chosen
            numPad = random.nextInt(6) + 1;
        }
        byte[] salt = new byte[numPad];
        random.nextBytes(salt);

        // put the bytes together and encrypt
        // this is created using 1 byte, the salt, and the encrypted data
        int len = 1 + numPad + aInput.length;
        // Layout: byte 0 is the header, then the salt, then the input. For type 5 with a 10-byte
        // input that is 1 + 32 + 10 = 43 bytes.
        byte[] fullkey = new byte[len];
        System.arraycopy(salt, 0, fullkey, 1, numPad);
        System.arraycopy(aInput, 0, fullkey, 1 + numPad, aInput.length);
        // header byte: type in the upper bits, salt length in the lower bits
        byte spec = (byte) ((aType == 5 || aType == 6) ? (aType << 4) : ((aType << 4) + numPad));
        // Types 5 and 6 store only the type, because unformatValue recovers their salt length from
        // getSaltSize. Any other type stores the type in the high bits and the salt length in the
        // low bits: type 2 with a 4-byte salt gives (2 << 4) + 4 = 0x24.
        fullkey[0] = spec;
        // The whole frame, header and salt included, is encrypted with the portable cipher, then
        // Base64 encoded and given the CIPHER_DEFAULT prefix that unformatValue tests for.
        byte[] wrapped = encryption.getCipher().encrypt(fullkey);
        String result = StringUtils.concat(0, CryptoPrefix.CIPHER_DEFAULT.getPrefix(), new String(Base64Util.encode(wrapped)));

        return result;
    }

    /**
     @param aInput data to decrypt
     @param aType  returned value of cipher mode used to encrypt
     @return result
     */
    private final byte[] unformatValue(String aInput, int[] aType) {
        // Fills aType with the detected type and version and returns the payload bytes. The result
        // is null when the input is null, unrecognised, bcrypt-marked, or legacy with bad
        // characters. Type stays UNKNOWN and version stays 0 when no format matches.
        byte[] result = null;
        int type = HashingAlgorithm.UNKNOWN.getValue(); // result type - unknown indicates no format string match
        int ver = 0; // result ver - default to legacy mode and ver 0
        if (aInput != null) {
            // CIPHER_DEFAULT values are the frames built by formatValue; they are reported as
            // version 5.
            if (aInput.startsWith(CryptoPrefix.CIPHER_DEFAULT.getPrefix())) {
                if (getPortableCipher() == null) {
                    throw new CryptographicException("unformatValue: portable cipher" + " unavailable");
                }
                // has a known Version
                ver = 5;
                // The first five characters are taken as the prefix and dropped before Base64
                // decoding.
                String cryptdata = aInput.substring(5);
                byte[] wrapped = Base64Util.decode(cryptdata.getBytes());
                if ((wrapped == null) || (wrapped.length == 0)) {
                    throw new CryptographicException("unformatValue: value is not in" + " correct format");
                }
                // An empty result from decoding or decrypting means the value is not a formatValue
                // frame, so a CryptographicException is thrown rather than the input being
                // returned.
                byte[] fullkey = getPortableCipher().decrypt(wrapped);
                if ((fullkey == null) || (fullkey.length == 0)) {
                    throw new CryptographicException("unformatValue: value is not in" + " correct format");
                }
                // shift off the upper bits of spec
                type = (fullkey[0] >> 4) & 0x0f;

                // grab the length of padding, calculated using the format
                // value
                int numPad = fullkey[0] & 0x0f;
                // Reverses the header: 0x24 gives type 2 and salt 4, while 0x50 gives type 5 with
                // low bits 0, which getSaltSize replaces with 32. The & 0x0f on the type undoes
                // sign extension, so a header of 0x90, stored as -112, still yields type 9.
                numPad = getSaltSize(type, numPad);
                // result
                int len = fullkey.length - (1 + numPad);
                // Whatever follows the header and salt is the payload, which for site-specific
                // values is the site cipher output.
                result = new byte[len];
                System.arraycopy(fullkey, 1 + numPad, result, 0, len);
            } else if (aInput.startsWith("\t{br}")) {
                // Checked before the general tab case so bcrypt hashes are not taken as legacy
                // values. No payload is returned, and the version stays 0.
                type = HashingAlgorithm.ONEWAY_BCRYPT.getValue();
            } else if (aInput.startsWith("\t")) {
                // a leading tab marks a legacy (version 4) value
                ver = 4;
                // check the ASCII characters
                int ctype = checkStringChars(aInput);

                // a 33 character hex value is a version 4 one-way hash
                if ((aInput.length() == 33) && (ctype == 0)) {
                    // A leading tab plus 32 lowercase hex characters (33 in total) is a legacy
                    // one-way hash. Any other string of only hex or Base64-style characters is a
                    // legacy portable value. A string with other characters stays UNKNOWN and
                    // returns null.
                    type = HashingAlgorithm.ONEWAY.getValue();
                } else if (ctype <= 1) {
                    type = HashingAlgorithm.PORTABLE.getValue();
                }
                if (type != HashingAlgorithm.UNKNOWN.getValue()) {
                    try {
                        // get the encrypted value - skip the whitespace
                        result = aInput.substring(1).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // The JVM is required to support UTF-8, so this branch does not run in
                        // practice.
                        result = null;
                    }
                }
            }
        }

        // only concerned with the type and version
        if (aType != null) {
            // Writes as many slots as the caller supplied: two for type and version, or one for
            // the type only. A null or empty array is left alone.
            if (aType.length >= 2) {
                aType[0] = type;
                aType[1] = ver;
            } else if (aType.length >= 1) {
                aType[0] = type;
            }
        }

        return result;
    }

    /**
     @param aInput
     @return 0 if all the characters after the first are a-f0-9, 1 if they are
     A-Za-z0-9+/=\r\n, 2 otherwise
     */
    private final int checkStringChars(String aInput) {
        // Takes the highest class over all characters after the first, so a single bad character
        // makes the whole string class 2. For example, "\tab12" is 0, "\tAb12" is 1 and "\tab 12"
        // is 2. Strings shorter than 2 characters return 2.
        int type = 0;

        int len = aInput.length();
        if (len < 2) {
            return 2;
        }

        // start at 1
        for (int idx = 1; idx < len; idx++) {
            int tchar = checkChar(aInput.charAt(idx));
            type = (tchar > type) ? tchar : type;
        }
        return type;
    }

    /**
     @param ch character to check
     @return 0 if [a-f0-9], 1 if [A-Zg-z+/=\r\n], 2 if other
     */
    private final int checkChar(int ch) {
        // Uppercase letters and g-z occur only in Base64, while a-f and digits also count as hex.
        // CR, LF, +, / and = are accepted as Base64 too, which allows line-wrapped Base64.
        if ((ch >= 'A') && (ch <= 'Z')) {
            return 1;
        }
        if ((ch >= 'a') && (ch <= 'f')) {
            return 0; // hex
        }
        if ((ch >= 'g') && (ch <= 'z')) {
            return 1;
        }
        if ((ch >= '0') && (ch <= '9')) {
            return 0; // hex
        }

        switch (ch) {
            case '\r':
            case '\n':
            case '+':
            case '/':
            case '=':
                return 1;
        }
        // other char, 2
        return 2;
    }

    /**
     return one way hashing
     @return one way hashing
     */
    @Override
    public final String encryptOneWay(String aInput) {
        // The one-way type follows the configured algorithm, so changing
        // crypto/onewayhashalgorithm, or calling setHashAlgoType in tests, changes new hashes.
        return encryption.encrypt(getOneWayType(), aInput);
    }

    /**
     * Returns the one-way hashing algorithm configured in the settings;
     * "MD5" maps to the plain one-way type.
     *
     * @return the one-way hashing algorithm
     */
    private HashingAlgorithm getOneWayType() {
        // MD5 maps explicitly to ONEWAY; any other name is looked up with getHashingAlgorithm.
        if ("MD5".equals(sOneWayHashAlgorithm)) {
            return HashingAlgorithm.ONEWAY;
        }
        return HashingAlgorithm.getHashingAlgorithm(sOneWayHashAlgorithm);

    }

    /**
     return two way hashing
     @return two way hashing
     */
    @Override
    public final String encryptPortable(String aInput) {
        // Always portable, whatever the activated data encryption type, unlike encrypt(String).
        return encryption.encrypt(HashingAlgorithm.PORTABLE, aInput);
    }

    /**
     * Takes a byte[] and returns a byte[] of the encrypted data. WARNINGS: Does
     * NOT format/deformat the data. Uses 2-way encryption.
     *
     * @param aInput the clear text data
     * @return the cipher text data
     */
    @Override
    public final byte[] encryptPortable(byte[] aInput) {
        // Relies on a portable cipher existing; with none, getPortableCipher returns null and this
        // call throws NullPointerException, as does decryptPortable.
        return getPortableCipher().encrypt(aInput);
    }

    /**
     * Takes a byte[] and returns a byte[] of the decrypted data. WARNINGS: Does
     * NOT format/deformat the data. Uses 2-way encryption.
     *
     * @param aInput the cipher text data
     * @return the clear text data
     */
    @Override
    public final byte[] decryptPortable(byte[] aInput) {
        return getPortableCipher().decrypt(aInput);
    }

    /**
     * Encrypt an input string using data encryption type if set at the landing
     * page. If not use the PortableCipher
     *
     * @param aInput the input string to encrypt
     * @return the encrypted string
     */
    @Override
    public final String encrypt(String aInput) {
        oLog.debug("Starting encryption");
        // The choice follows getActivatedDataEncryptionType. Site-specific goes through
        // encrypt(int, String) and formatValue, and a supported KMS type uses the key store.
        // Anything else, including "" or the null returned in JUnit mode, falls back to the
        // portable cipher, because equals and equalsIgnoreCase are false for those values.
        String dataEncryptionType = getActivatedDataEncryptionType();
        if (HashingAlgorithm.SITE_SPECIFIC.getSValue().equals(dataEncryptionType)) {
            oLog.debug("Encryption using site specific cipher");
            return encrypt(HashingAlgorithm.SITE_SPECIFIC.getValue(), aInput);
        } else if (isValidKeyStoreKMSType(dataEncryptionType)) {
            oLog.debug("Encryption using " + dataEncryptionType + " KMS keystore");
            return encryptUsingKeyStore(aInput);
        } else {
            oLog.debug("Encryption using cipher default");
            return encryption.encrypt(HashingAlgorithm.PORTABLE, aInput);
        }
    }

    /**
     * Checks if the keystore type is a supported KMS type
     *
     * @param kmsType
     */
    @Override
    public boolean isValidKeyStoreKMSType(String kmsType) {
        boolean isValid = false;
        // Case-insensitive match against five KMSType names; null and the site-specific type
        // return false.
        if (KMSConstants.KMSType.AWS.toString().equalsIgnoreCase(kmsType) || KMSConstants.KMSType.AZURE.toString().equalsIgnoreCase(kmsType)
                || KMSConstants.KMSType.HASHICORP.toString().equalsIgnoreCase(kmsType) || KMSConstants.KMSType.GCP.toString().equalsIgnoreCase(kmsType)
                || KMSConstants.KMSType.CUSTOM_DATAPAGE.toString().equalsIgnoreCase(kmsType)) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Encrypt an input string using data encryption type if set at the landing
     * page
     *
     * @param aInput the input string to encrypt
     * @return the encrypted string
     */
    @Override
    public String encryptUsingKeyStore(String aInput) {
        // Null passes through. Other input is trimmed, so leading and trailing whitespace does not
        // survive encryption. The prefix is derived from the activated encryption type and handed
        // to the shared EncryptionHandler.
        if (aInput == null) {
            return null;
        }
        String trimmedInput = aInput.trim();
        String prefix = KMSCryptoUtilsImpl.getInstance().getCryptoPrefix(getActivatedDataEncryptionType());
        return encryptionHandler.encrypt(trimmedInput, prefix);
    }

    /**
     * Same as encryptUsingKeyStore, but without checking whether the current
     * key has expired.
     *
     * @param aInput the input string to encrypt
     * @return the encrypted string
     */
    @Override
    public String encryptUsingKeyStoreDoNotCheckCurrentKeyExpiry(String aInput) {
        // Same null and trim handling as encryptUsingKeyStore; only the handler call differs.
        if (aInput == null) {
            return null;
        }
        String trimmedInput = aInput.trim();
        String prefix = KMSCryptoUtilsImpl.getInstance().getCryptoPrefix(getActivatedDataEncryptionType());
        return encryptionHandler.encryptDoNotCheckCurrentKeyExpiry(trimmedInput, prefix);
    }

    /**
     * Encrypt an input string using encryption algorithm specified at system
     * level
     *
     * @param input
     * @return return
     */
    @Override
    public String encryptSystemData(String input) {
        // Trims like the key-store methods but passes a null prefix, so the handler chooses the
        // prefix.
        if (input == null) {
            return null;
        }
        String trimmedInput = input.trim();
        return encryptionHandler.encryptSystemData(trimmedInput, null);
    }

    /**
     * Encrypt a property value with the site-specific cipher or the key store,
     * depending on the activated data encryption type. Values that already carry
     * a known crypto prefix are returned unchanged.
     */
    @Override
    public final String encryptPropertyValue(String aInput) {
        oLog.debug("Starting encryption of property value");
        // aInput must not be null: the startsWith call below would throw NullPointerException.
        String result = aInput;
        String prefix = "";

        // Any known CryptoPrefix marks the value as already encrypted, so repeated calls do not
        // encrypt it twice.
        for (CryptoPrefix cryptoPrefix : CryptoPrefix.values()) {
            if (aInput.startsWith(cryptoPrefix.getPrefix())) {
                prefix = cryptoPrefix.getPrefix();
            }
        }

        if (StringUtils.isBlank(prefix)) {
            oLog.debug("Getting data encryption type set at landing page");
            String encryptionType = getActivatedDataEncryptionType();
            // Fails only when there is neither a type nor a site cipher.
            // getActivatedDataEncryptionType already turns a blank type into site-specific when a
            // site cipher exists, and in JUnit mode it returns null.
            if (StringUtils.isBlank(encryptionType) && siteSpecificCipher == null) {
                oLog.error("No key store or site-specific cipher algorithm specified");
                throw new CryptographicException("encryptPropertyValue: No key store or site-specific cipher algorithm specified");
            }
            String trimmedInput = aInput.trim();
            if (HashingAlgorithm.SITE_SPECIFIC.getSValue().equals(encryptionType)) {
                oLog.debug("Property Value Encryption using site specific cipher");
                byte[] ba = null;
                try {
                    // Unlike encrypt(int, String), the site cipher output is stored without salt,
                    // header or portable wrapping, as the SITE_SPECIFIC prefix plus Base64.
                    // decryptPropertyValue reverses exactly this form.
                    ba = siteSpecificCipher.encrypt(trimmedInput.getBytes("UTF-8"));
                    result = StringUtils.concat(0, CryptoPrefix.SITE_SPECIFIC.getPrefix(), new String(Base64Util.encode(ba)));
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                oLog.debug("Property Value Encryption using keystore");
                // Every other non-blank type is sent to the key store here, whether or not it is a
                // supported KMS type.
                result = encryptUsingKeyStore(trimmedInput);
            }
        } else {
            oLog.debug("Property value already encrypted. Skipping encryption");
        }

        return result;
    }

    public final String encrypt(int aType, String aInput) {
        // Trimming runs first, so a null aInput throws NullPointerException. Only the
        // site-specific branch uses the trimmed text; other types pass the input unchanged to the
        // security core.
        String trimmedInput = aInput.trim();
        byte[] firstRound = null;
        try {

            HashingAlgorithm inputType = HashingAlgorithm.getHashingAlgorithm(aType);
            if (inputType == HashingAlgorithm.SITE_SPECIFIC) {
                if (siteSpecificCipher == null) {
                    throw new CryptographicException("encrypt: No site-specific cipher algorithm");
                } else {
                    // The site cipher output is then framed by formatValue with salt and the
                    // portable cipher; a null from the site cipher yields null.
                    firstRound = siteSpecificCipher.encrypt(trimmedInput.getBytes("UTF-8"));
                }

                return (firstRound == null ? null : formatValue(aType, firstRound));
            } else {
                return encryption.encrypt(HashingAlgorithm.getHashingAlgorithm(aType), aInput);
            }

        } catch (UnsupportedEncodingException e) {
        }
        // Reached only when UTF-8 encoding fails, which the JVM does not allow.
        return null;
    }

    /**
     * Decrypt an input string if it is in a recognized 'encrypted form' otherwise
     * returns the original input string
     *
     * @param aInput string to decrypt
     * @return returns decrypted string
     */
    @Override
    public final String decrypt(String aInput) {

        // Keystore values are decrypted before delegating to the security core.
        AbstractMap.SimpleEntry<String, Boolean> entry = decryptionHandler.isValidKeyStore(aInput);
        // Key-store values are recognised by the handler and decrypted there. Everything else goes
        // through the type-detecting decrypt with a fresh two-slot array.
        if (aInput != null && entry.getValue()) {
            oLog.debug("Decryption using " + entry.getKey() + " Keystore");
            return decryptUsingKeyStore(aInput);
        }
        return decrypt(aInput, new int[2]);
    }

    /**
     * Decrypt an input string using key store. Returns the original string, if it
     * is not in encrypted form.
     *
     * @param aInput, string to be decrypted
     * @return returns decrypted string.
     */
    @Override
    public String decryptUsingKeyStore(String aInput) {
        // Null returns null without reaching the handler.
        if (aInput == null) {
            return null;
        }
        return decryptionHandler.decrypt(aInput);
    }

    /**
     * @param aInput the string to be decrypted, if it was in an "encrypted" form
     * @param aType  an array of ints; aType[0] receives the encryption type and aType[1] the version.
     *               If null, a temporary array is acquired from <code>IntArrayFactory</code> and released again.
     * @return the deciphered aInput, if it was in an "encrypted" form; returns the input parameter otherwise
     * @throws CryptographicException if the cipher doesn't exist for those methods that requires it, or an error parsing
     *                                the input occurs
     */
    @Override
    public final String decrypt(String aInput, int[] aType) {
        oLog.debug("Decrypting " + aInput + ", TypeArray:" + aType);
        // When the caller passes no array, a pooled one is borrowed and released right after the
        // type is read, so only the local type value survives.
        int[] checkType = aType;
        if (aType == null) {
            checkType = IntArrayFactory.acquire(2);
        }
        // unformatValue may already throw CryptographicException, for a malformed CIPHER_DEFAULT
        // value or a missing portable cipher, before either branch here is chosen.
        byte[] unformattedInput = unformatValue(aInput, checkType);
        int type = checkType[0];

        if (aType == null) {
            IntArrayFactory.release(checkType);
        }
        String decryptedString = aInput;

        // Only site-specific frames are opened locally, using the salt-free payload from
        // unformatValue. Every other input, including plain text, goes whole to the security core.
        if ((aInput != null) && (HashingAlgorithm.getHashingAlgorithm(type) == HashingAlgorithm.SITE_SPECIFIC)) {
            oLog.debug("Decryption using Site specific cipher");
            if (siteSpecificCipher == null) {
                throw new CryptographicException("decrypt: No site-specific cipher algorithm");
            }

            try {

                byte[] decryptValue = siteSpecificCipher.decrypt(unformattedInput);
                // A null from the site cipher gives back the original input rather than null.
                decryptedString = (decryptValue == null) ? aInput : new String(decryptValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

        } else {
            oLog.debug("Delegating decryption to encryption-core module");
            decryptedString = encryption.decrypt(aInput);
        }

        return decryptedString;
    }

    /**
     * Decrypt a property value if it is in a recognized 'encrypted form' otherwise
     * returns the original input string.
     *
     * @param aInput string to decrypt
     * @return returns decrypted string
     */
    @Override
    public final String decryptPropertyValue(String aInput) {

        // aInput must not be null, because startsWith would throw. The site-specific prefix is
        // checked before the key-store test, and input matching neither is returned unchanged.
        AbstractMap.SimpleEntry<String, Boolean> keyStoreInfo = decryptionHandler.isValidKeyStore(aInput);
        String result = aInput;

        if (aInput.startsWith(CryptoPrefix.SITE_SPECIFIC.getPrefix())) {
            if (siteSpecificCipher == null) {
                oLog.debug("Error while decrypting property value - No site-specific cipher algorithm");
                throw new CryptographicException("encryptPropertyValue: No site-specific cipher algorithm");
            }
            // Drops the first five characters as the prefix, then Base64 decodes and decrypts the
            // raw site cipher output written by encryptPropertyValue.
            String temp = aInput.substring(5);
            byte[] ba = Base64Util.decode(temp.getBytes());
            try {
                oLog.debug("Decryption using site specific cipher");
                result = new String(siteSpecificCipher.decrypt(ba), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else if (keyStoreInfo.getValue()) {
            oLog.debug("Decryption using " + keyStoreInfo.getKey() + " Keystore");
            result = decryptUsingKeyStore(aInput);
        }
        return result;
    }

    /**
     * @param pw1 the clear password or one-way/two-way hashing
     * @param pw2 the clear password or one-way/two-way hashing
     * @return true if pw1 and pw2 are identical; false otherwise
     */
    @Override
    public final boolean samePassword(String pw1, String pw2) {
        // Discards everything in the result except the match flag.
        return samePasswordAndUpgradeIfRequired(pw1, pw2).isSamePassword();
    }

    /**
     * @param pw1 the clear password or one-way/two-way hashing
     * @param pw2 the clear password or one-way/two-way hashing
     * @return the comparison result
     */
    @Override
    public final IPasswordResult samePasswordAndUpgradeIfRequired(String pw1, String pw2) {
        // Site-specific values are turned into cleartext first so the security core can compare
        // them. The crypto/updatehash setting, false by default, is passed through.
        return encryption.samePasswordAndUpgradeIfRequired(decryptSiteSpecific(pw1), decryptSiteSpecific(pw2), PREngineProvider.getExec().getSettings().getAsBoolean("crypto/updatehash", false));
    }

    // the security core has no site cipher: a site-specific value is compared as its cleartext
    private String decryptSiteSpecific(String aValue) {
        // Detects the type with a throwaway array. Only site-specific values are decrypted;
        // everything else is returned as given. A malformed CIPHER_DEFAULT value makes
        // unformatValue throw before any comparison.
        int[] type = new int[2];
        unformatValue(aValue, type);
        return type[0] == HashingAlgorithm.SITE_SPECIFIC.getValue() ? decrypt(aValue, type) : aValue;
    }

    private boolean isOneWay(int aType) {
        // True for the five one-way types: plain, SHA1, SHA256, SHA512 and bcrypt.
        boolean bResult = false;
        if ((aType == HashingAlgorithm.ONEWAY.getValue()) || (aType == HashingAlgorithm.ONEWAY_SHA1.getValue()) || (aType == HashingAlgorithm.ONEWAY_SHA256
                .getValue())
                || (aType == HashingAlgorithm.ONEWAY_SHA512.getValue())
                || (aType == HashingAlgorithm.ONEWAY_BCRYPT.getValue()))
        {
            bResult = true;
        }

        return bResult;
    }

    /**
     * This method should be used only in junits to reinitialize the encryption with a new one-way hash algorithm
     *
     * @param aType
     */
    public void setHashAlgoType(String aType) {
        // Allowed only when the web environment object is the String "true". Anything else,
        // including a missing value, throws PRRuntimeException.
        Object object = WebEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit");

        String sJUnitMode = null;
        if (object instanceof String) {
            sJUnitMode = (String) object;
        }

        if ("true".equals(sJUnitMode)) {
            // Rebuilds the Encryption with the new algorithm while keeping the other three flags
            // of the current config. The name is stored as given, without the upper-casing the
            // constructors apply.
            sOneWayHashAlgorithm = aType;
            EncryptionConfig currentConfig = encryption.getConfig();
            EncryptionConfig newConfig = new EncryptionConfig(currentConfig.useOneWayWrapping(), currentConfig.useOneWaySHA1(), currentConfig.useV5Portable(),
                    sOneWayHashAlgorithm);
            encryption = PRModulesProvider.get().getSecurityCore().getEncryption(newConfig);
        } else {
            throw new PRRuntimeException("This method can only be invoked from JUnits..!!");
        }
    }

    /**
     * Interactive console tester: pick a type, then enter cleartexts. An empty line or end of
     * input ends the loop, because the default cleartext is null.
     */
    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String type = PRCryptoImpl.inputString(in, "Encryption type", "oneway");
        int useType = -1;
        if ("oneway".equalsIgnoreCase(type)) {
            useType = HashingAlgorithm.ONEWAY.getValue();
        } else if ("portable".equalsIgnoreCase(type)) {
            useType = HashingAlgorithm.PORTABLE.getValue();
        } else if ("site".equalsIgnoreCase(type)) {
            useType = HashingAlgorithm.SITE_SPECIFIC.getValue();
        } else {
            System.err.println("Use oneway, portable or site");
            return;
        }

        // Needs a running engine whose crypto object is this class, otherwise the cast fails.
        PRCryptoImpl ci = (PRCryptoImpl) PREngineProvider.getExec().getCrypto();
        String cleartext;
        while (true) {
            cleartext = PRCryptoImpl.inputString(in, "cleartext", null);
            if (cleartext == null) {
                break;
            }
            System.out.println(cleartext);

            {
                String encrypt;
                String decrypt;
                // The first hash is the reference: every later hash must match it through
                // samePassword, and non-one-way values must decrypt back to the cleartext.
                String testencrypt = ci.encrypt(useType, cleartext);
                for (int idx = 0; idx < 10; idx++) {
                    encrypt = ci.encrypt(useType, cleartext);
                    decrypt = ci.decrypt(encrypt);
                    if ((useType != HashingAlgorithm.ONEWAY.getValue()) && (!cleartext.equals(decrypt))) {
                        System.out.println("!!! round-trip failure");
                    }
                    if (ci.samePassword(testencrypt, encrypt) == false) {
                        System.out.println("!!! samePassword failure");
                    }
                    System.out.println(encrypt + "\t\t->\t" + decrypt);
                }
            }
        }
    }

    @Override
    public String generateRandomPassword(PublicAPI tools, int aMinOperPwdLen, int aMinNumerics, int aMinLowerCase, int aMinUpperCase, int aMinSpecials) {

        final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // caps
        final String lower = "abcdefghijklmnopqrstuvwxyz"; // non caps
        final String numerics = "0123456789"; // numbers
        final String specials = "`~!@#$%^&*()_+-={}[]|\\:\";\'<>?,./"; // specials

        // Minimums are raised, not rejected: the length becomes at least 10 and each class at
        // least 1. With every minimum at 1 and length 10, the remaining 6 characters come from the
        // full pool.
        int minOperPwdLen = aMinOperPwdLen < 10 ? 10 : aMinOperPwdLen; // minimum password length, at least 10
        int minNumerics = aMinNumerics <= 0 ? 1 : aMinNumerics; // minimum numbers, at least 1
        int minLowerCase = aMinLowerCase <= 0 ? 1 : aMinLowerCase; // minimum lower case characters, at least 1
        int minUpperCase = aMinUpperCase <= 0 ? 1 : aMinUpperCase; // minimum upper case characters, at least 1
        int minSpecials = aMinSpecials <= 0 ? 1 : aMinSpecials; // minimum special characters, at least 1

        StringBuilder numbericsBuilder = new StringBuilder();
        StringBuilder charsBuilder = new StringBuilder();
        StringBuilder specialsBuilder = new StringBuilder();

        // Characters are picked with the thread's system Random; the shuffle below uses a separate
        // SecureRandom.
        Random random = tools.getThread().getSystemRandom(); // Get random number generator

        for (int i = 1; i <= minNumerics; i++) {
            numbericsBuilder.append(numerics.toCharArray()[random.nextInt(numerics.length())]);
        }

        for (int i = 1; i <= minLowerCase; i++) {
            charsBuilder.append(lower.toCharArray()[random.nextInt(lower.length())]);
        }

        for (int i = 1; i <= minUpperCase; i++) {
            charsBuilder.append(upper.toCharArray()[random.nextInt(upper.length())]);
        }

        for (int i = 1; i <= minSpecials; i++) {
            specialsBuilder.append(specials.toCharArray()[random.nextInt(specials.length())]);
        }

        // Get remaining to be appended at end of string
        int remainingCharacters = minOperPwdLen - minNumerics - minUpperCase - minLowerCase - minSpecials;

        // Remaining characters, can be numbers/chars/specials
        String allChars = lower + upper + numerics + specials;

        // If the class minimums exceed the length, remainingCharacters is negative and this loop
        // adds nothing, so the password is longer than requested. Length 12 with 5 of each class
        // gives 20 characters.
        for (int i = 1; i <= remainingCharacters; i++) {
            charsBuilder.append(allChars.toCharArray()[random.nextInt(allChars.length())]);
        }

        // The groups are joined in a fixed order (letters, then specials, then digits), and the
        // shuffle below removes that order.
        StringBuilder finalPassword = new StringBuilder();
        finalPassword.append(charsBuilder);
        finalPassword.append(specialsBuilder);
        finalPassword.append(numbericsBuilder);

        char[] passwordArray = finalPassword.toString().toCharArray();
        List<Character> shuffleit = new ArrayList<Character>();
        for (char s : passwordArray) {
            shuffleit.add(s);
        }
        Collections.shuffle(shuffleit, new SecureRandom()); // Shuffle in randomness
        // The builder is cleared and refilled from the shuffled list, so its length stays the
        // same.
        finalPassword.delete(0, finalPassword.length());

        for (Character s : shuffleit) {
            finalPassword.append(s);
        }

        return finalPassword.toString();
    }

    /**
     * Prints "prompt [default] : " and returns the default for an empty line or end of input.
     */
    private static String inputString(BufferedReader in, String prompt, String defaultValue) throws IOException {
        System.out.print(prompt);
        System.out.print(" [");
        System.out.print(defaultValue);
        System.out.println("] : ");
        System.out.flush();

        String value = in.readLine();
        if ((value == null) || (Collator.getInstance().compare(value, "") == 0)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Hash the input String with the given digest algorithm.
     *
     * @param aInput  - data to hash
     * @param aAlgorithm - digest algorithm; null means MD5.
     * @return hashed version of aInput
     */
    @Override
    public String digestString(String aInput, IPRCrypto.DigestAlgorithm aAlgorithm) {
        // Maps the enum onto the numeric methods of digestString(String, int): MD5 or null gives
        // 1, SHA1 gives 2, SHA256 gives 5 and SHA512 gives 6; any other value keeps 1.
        int algorithmType = 1; // default to MD5

        if ((aAlgorithm == null) || (aAlgorithm == IPRCrypto.DigestAlgorithm.MD5)) {
            algorithmType = 1;
        } else if (aAlgorithm == IPRCrypto.DigestAlgorithm.SHA1) {
            algorithmType = 2;
        } else if (aAlgorithm == IPRCrypto.DigestAlgorithm.SHA256) {
            algorithmType = 5;
        } else if (aAlgorithm == IPRCrypto.DigestAlgorithm.SHA512) {
            algorithmType = 6;
        }

        return digestString(aInput, algorithmType);
    }

    @Override
    public String encryptURLActionString(PublicAPI aTools, String scope, String input) {
        return encryptURLActionString(aTools.getThread(), scope, input);
    }

    /**
     * This method encrypts the specified input. The input can be encrypted using
     * random keys either at a requestor level or at thread level.<br>
     * The encryption type is determined by the given scope level.
     *
     * @param thread thread object
     * @param scope  scope level
     * @param input  input to encrypt
     * @return encrypted input
     */
    @Override
    public String encryptURLActionString(PRThread thread, String scope, String input) {
        String encryptedInput = "";
        // Either way, the result is Base64 and URL encoded with a trailing "*" by
        // encodeWithBase64AndURLEncoder, which decryptURLActionString undoes first.
        if (usePortableCipherForURLEncryption) {
            encryptedInput = encryptPortable(input);
        } else {
            encryptedInput = encryptURLActionStringWithGivenScope(thread, scope, input);
        }
        return encodeWithBase64AndURLEncoder(encryptedInput);
    }

    private String encryptURLActionStringWithGivenScope(PRThread thread, String scope, String input) {
        String encryptedInput = "";
        // Each scope yields a different prefix, which decryptURLActionString uses to find the key.
        // THREAD adds the thread name in braces, REQUESTOR uses the requestor id as the key name,
        // and GLOBAL uses the engine's internal encryption. A scope matching no case leaves the
        // empty string.
        final Scope scopelevel = IPRCrypto.Scope.getGivenScope(scope);
        switch (scopelevel) {
            case THREAD: {
                // Passes true when asking for the key here; decryptURLActionString passes false
                // and treats a null key as undecryptable.
                byte[] key = ((IPRRequestor) thread.getRequestor()).getOrCreateURLEncryptionKey(thread.getName(), true);
                encryptedInput = encryptUsingKey(input, key);
                encryptedInput = CryptoPrefix.URL_THREAD.getPrefix() + "{" + thread.getName() + "}" + encryptedInput;
                break;
            }
            case REQUESTOR: {
                byte[] key = ((IPRRequestor) thread.getRequestor()).getOrCreateURLEncryptionKey(thread.getRequestor().getId(), true);
                encryptedInput = CryptoPrefix.URL_REQUESTOR.getPrefix() + encryptUsingKey(input, key);
                break;
            }
            case GLOBAL:
                encryptedInput = PREngineProvider.getExec().encryptInternal(input, (IPRThread) thread);
                break;
        }
        return encryptedInput;
    }

    /**
     * Base64 encodes and URL encodes the input, appends "*" and strips line breaks.
     */
    private String encodeWithBase64AndURLEncoder(String input) {
        // The "*" is appended after URL encoding, and raw or %0A-encoded line feeds from the
        // Base64 output are removed so the value stays on one line.
        try {
            oLog.debug("[Encode] + encoding:" + input);
            String output = URLEncoder.encode(Base64Util.encode(input), "UTF-8");
            oLog.debug("[Encode] + input:" + input + ", output:" + output);
            output = StringUtils.concat(0, output, "*");
            String stripped = StringUtils.replaceAll(output, "\n", "");
            stripped = StringUtils.replaceAll(stripped, "%0A", "");
            return stripped;
        } catch (UnsupportedEncodingException e) {
            oLog.error("The Character Encoding is not supported for input " + input, e);
        }
        // Falls back to the unencoded input if the encoding fails.
        return input;

    }

    String decodeWithURLAndBase64Decoder(String input) {
        try {
            oLog.debug("[Decode] + decoding:" + input);
            // Reverses the URL encoding, then the Base64 encoding; if the encoding fails, the
            // input is returned as is.
            String output = Base64Util.decode(URLDecoder.decode(input, "UTF-8"));
            oLog.debug("[Decode] + input:" + input + ", output:" + output);
            return output;
        } catch (UnsupportedEncodingException e) {
            oLog.error("The Character Encoding is not supported for input " + input, e);
        }
        return input;
    }

    @Override
    public String encryptURLActionStringWithGlobalScope(PRThread thread, String input) {
        // Always uses internal encryption, ignoring the portable-cipher setting and any scope.
        String encryptedInput = PREngineProvider.getExec().encryptInternal(input, (IPRThread) thread);
        return encodeWithBase64AndURLEncoder(encryptedInput);
    }

    /**
     * This method generates a random key for URL encryption
     *
     * @return the key
     */
    @Override
    public byte[] generateRandomKeyForURLEncryption() {
        // The key length matches the check in encryptUsingKey and decryptUsingKey.
        return DataKeyProvider.generateRandomKey(mBlockSizeBytes);
    }

    /**
     * This method encrypts the input with the given key
     *
     * @param input any string
     * @param key   encryption key for encrypting input
     * @return encrypted string in hex form
     */
    private String encryptUsingKey(String input, byte[] key) {
        try {
            // A wrong length is only logged with a stack trace; encryption still runs with that
            // key.
            if (key.length != mBlockSizeBytes) {
                oLog.error("Encrypting using key of length " + key.length + "bytes", new IllegalStateException());
            }
            byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
            // Passes PRCipherDefault.b as the parameters, the same value decryptUsingKey uses, so
            // the two sides must stay in step.
            PaddedBufferedBlockCipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, PRCipherDefault.b);

            // The buffer is sized by getOutputSize for the input plus padding. processBytes writes
            // the full blocks, and doFinal writes the padded last block after len.
            byte[] encryptedBytes = new byte[cipher.getOutputSize(inputBytes.length)];
            int len = cipher.processBytes(inputBytes, 0, inputBytes.length, encryptedBytes, 0);
            cipher.doFinal(encryptedBytes, len);
            // Hex output is what decryptUsingKey parses back with fromHexString.
            return StringUtils.toHexString(encryptedBytes);
        } catch (DataLengthException | IllegalStateException | InvalidCipherTextException e) {
            // Block cipher errors are rethrown as CryptographicException.
            throw new CryptographicException("Problem encrypting data", e);
        }
    }

    /**
     * This method decrypts the input with the given key
     *
     * @param encryptedValue the encrypted value of the string
     * @param key            decryption key for this input
     * @return decrypted string
     */
    private String decryptUsingKey(String encryptedValue, byte[] key) {
        try {
            if (key.length != mBlockSizeBytes) {
                oLog.error("Decrypting " + encryptedValue + " using key of length " + key.length + "bytes", new IllegalStateException());
            }
            byte[] encryptedBytes = StringUtils.fromHexString(encryptedValue);
            PaddedBufferedBlockCipher cipher = getCipher(Cipher.DECRYPT_MODE, key, PRCipherDefault.b);
            // When decrypting, getOutputSize is only an upper bound. len1 + len2 is the real
            // length once padding is removed, so only those bytes are copied.
            byte[] decryptedBytes = new byte[cipher.getOutputSize(encryptedBytes.length)];
            int len1 = cipher.processBytes(encryptedBytes, 0, encryptedBytes.length, decryptedBytes, 0);
            int len2 = cipher.doFinal(decryptedBytes, len1);
            byte[] rawdata = new byte[len1 + len2];
            System.arraycopy(decryptedBytes, 0, rawdata, 0, rawdata.length);
            return new String(rawdata, StandardCharsets.UTF_8);
        } catch (DataLengthException | IllegalStateException | InvalidCipherTextException e) {
            // A wrong key or corrupt data typically surfaces as a padding error and is wrapped in
            // CryptographicException.
            throw new CryptographicException("Problem decrypting data", e);
        }
    }

    /*
     Builds a 16 byte key from the given bytes in reverse order, padding when too short.
     */
    private static byte[] formatKey(byte[] ba) {
        // Copies ba from its last byte backwards until 16 bytes are filled; a shorter array is
        // padded with the byte j + 60, where j is the number of bytes copied. For ba = {a, b, c}
        // the key is {c, b, a} followed by 13 bytes of 63. An empty ba gives 16 bytes of 60.
        byte[] bakey = new byte[mKeyLen >> 3];
        int size = bakey.length;
        int j = 0;
        for (int i = ba.length - 1; i > -1; i--) {
            bakey[j++] = ba[i];
            if (j == size) {
                break;
            }
        }
        if (j < size) {
            for (int k = j; k < size; k++) {
                bakey[k] = (byte) (j + 60);
            }
        }
        return bakey;
    }

    @Override
    public String decryptURLActionString(PRThread thread, String aInput) {
        byte[] key = null;
        String encryptedValue = "";
        if (aInput == null) {
            return null;
        }
        try {
            // Undoes encodeWithBase64AndURLEncoder, then dispatches on the prefix to the matching
            // decryption.
            aInput = decodeWithURLAndBase64Decoder(aInput);
            if (aInput.startsWith(CryptoPrefix.URL_THREAD.getPrefix())) {
                // The format is prefix, "{", thread name, "}", hex ciphertext; the name between
                // the braces selects that thread's key.
                String inputAfterPrefix = aInput.substring(CryptoPrefix.URL_THREAD.getPrefix().length());
                int thredNameEndPos = inputAfterPrefix.indexOf("}");
                String threadName = inputAfterPrefix.substring(1, thredNameEndPos);
                encryptedValue = inputAfterPrefix.substring(thredNameEndPos + 1);
                key = ((IPRRequestor) thread.getRequestor()).getOrCreateURLEncryptionKey(threadName, false);
            } else if (aInput.startsWith(CryptoPrefix.URL_REQUESTOR.getPrefix())) {
                encryptedValue = aInput.substring(CryptoPrefix.URL_REQUESTOR.getPrefix().length());
                key = ((IPRRequestor) thread.getRequestor()).getOrCreateURLEncryptionKey(thread.getRequestor().getId(), false);
            } else if (aInput.startsWith(CryptoPrefix.CIPHER_INTERNAL.getPrefix())) {
                // Internal and CIPHER_DEFAULT values are passed on whole, prefix included, to
                // decryptInternal and decrypt.
                return PREngineProvider.getExec().decryptInternal(aInput, (IPRThread) thread);
            } else if (aInput.startsWith(CryptoPrefix.CIPHER_DEFAULT.getPrefix())) {
                return decrypt(aInput);
            } else {
                // An unknown prefix yields "" rather than the input, so unrecognised URL values
                // are not passed through unchanged.
                return "";
            }

            if (key == null) {
                // no key available for this thread or requestor
                oLog.debug("Request from non passivated session encountered");
                // A null key means no key existed for that thread or requestor, and the caller
                // gets an empty string.
                return "";
            }
            return decryptUsingKey(encryptedValue, key);
        } catch (PRRuntimeException e) {
            // Failures raised as PRRuntimeException are logged at debug level and also give an
            // empty string.
            oLog.debug("Unable to decrypt " + aInput, e);
            return "";
        }
    }

    @Override
    public String decryptSystemData(String aInput) {
        // Null passes through; everything else goes to the handler.
        if (aInput == null) {
            return null;
        }
        return decryptionHandler.decryptSystemData(aInput);
    }

    @Override
    public String getActivatedDataEncryptionType() {
        oLog.debug("Getting data encryption type set at the landing page");
        String encryptionType = "";
        try {
            // A failure to read the type is logged and leaves it as "", so the rules below treat
            // it as blank.
            encryptionType = KMSCryptoUtilsImpl.getInstance().getEncryptionType();
            if (oLog.isDebugEnabled()) {
                oLog.debug("encryptionType = " + encryptionType);
            }
        } catch (Exception ex) {
            oLog.error("Failed to get encryption type ", ex);
        }

        // In JUnit mode without a site cipher, a blank or site-specific type becomes null, so
        // encrypt falls back to the portable cipher and encryptPropertyValue throws. Otherwise a
        // blank type becomes site-specific when a site cipher exists, and a null type is returned
        // as "".
        if (isInstanceForJunit && (siteSpecificCipher == null)
                && (StringUtils.isBlank(encryptionType) || KMSConstants.KMSType.SITE_SPECIFIC.toString().equalsIgnoreCase(encryptionType))) {
            return null;
        } else if (StringUtils.isBlank(encryptionType) && (siteSpecificCipher != null)) {
            encryptionType = KMSConstants.KMSType.SITE_SPECIFIC.toString();
        }
        return encryptionType != null ? encryptionType : "";
    }

    /**
     * Create a digest of the input using the given method.
     *
     * @param aString - input String to hash
     * @param aMethod - digest algorithm type
     * @return the digest
     */
    @Override
    public String digestString(String aString, int aMethod) {
        // Delegates to the security core, using the method numbers chosen by digestString(String,
        // DigestAlgorithm).
        return encryption.digestString(aString, aMethod);
    }

    public String digestString(String aString) {
        // Method 1 is the value the enum overload uses for MD5 and for null.
        return digestString(aString, 1);
    }
}
