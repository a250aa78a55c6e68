/*
 * Encrypts, decrypts, wraps and streams data through a JCE cipher chosen by a CipherConfig; the
 * no-argument constructor builds that config from the constants below. The constructor derives the
 * algorithm name, trimmed key and IV once. Every operation then asks getCipher for a newly created
 * and initialised javax.crypto.Cipher in the needed mode, so no cipher state is shared between
 * calls. Key and IV generation use one shared SecureRandom and the same provider choice as the
 * cipher.
 */
package com.lanritec.platform.securitycore.encryption.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The security core's cipher. Made without a configuration it is the built-in default cipher, the
 * portable cipher that wraps every version 5 and site-specific value: AES with a 128 bit key in PCBC
 * mode with PKCS#5 padding, keyed by the key and IV of this installation's build. Made with a
 * configuration it is the JCE transformation the configuration names ("AES/ECB/NoPadding", say),
 * keyed by its key bytes (the first key length bits of them) and started from its parameters as
 * the IV where it gives them, from the provider it names or the first one that has it.
 */
public class CipherDefault implements Cipher {

    private static final String VERSION = ModuleVersion.register("$Id: CipherDefault.java 0 2019-10-10 14:59:54Z - $");

    private static final String DEFAULT_TRANSFORMATION = "AES/PCBC/PKCS5Padding";
    private static final int DEFAULT_KEY_LENGTH = 128;

    /**
     * Key bytes of the no-argument constructor; values encrypted with them decrypt only while
     * these bytes stay unchanged.
     */
    private static final byte[] DEFAULT_KEY = {
        (byte) 0x87, (byte) 0x8e, (byte) 0x23, (byte) 0x8e, (byte) 0x71, (byte) 0xe3, (byte) 0xe5, (byte) 0xfc,
        (byte) 0x06, (byte) 0xdd, (byte) 0x02, (byte) 0x8a, (byte) 0x59, (byte) 0xd5, (byte) 0x65, (byte) 0xf4
    };

    /**
     * Also fixed; it is the IV of every default encryption.
     */
    private static final byte[] DEFAULT_IV = {
        (byte) 0x2e, (byte) 0x53, (byte) 0x09, (byte) 0x28, (byte) 0x75, (byte) 0x18, (byte) 0xcf, (byte) 0xf5,
        (byte) 0xb1, (byte) 0x6a, (byte) 0x6e, (byte) 0xf3, (byte) 0x71, (byte) 0xb7, (byte) 0x47, (byte) 0x88
    };

    private static final SecureRandom gRandom = new SecureRandom();

    private final String provider;
    private final String transformation;
    /**
     * Only the part before the first slash; used for the key spec and the key generator.
     */
    private final String algorithm;
    /**
     * In bits, as the config gives it; 0 or less means the whole key is used.
     */
    private final int keyLength;
    private final SecretKeySpec key;
    private final byte[] iv;

    public CipherDefault() {
        this(new CipherConfig(DEFAULT_TRANSFORMATION, DEFAULT_KEY, DEFAULT_KEY_LENGTH, DEFAULT_IV));
    }

    public CipherDefault(CipherConfig config) {
        provider = config.getProvider();
        transformation = config.getAlgorithm();
        int slash = transformation.indexOf('/');
        // Example: "AES/PCBC/PKCS5Padding" gives "AES"; a bare "AES" is used as it is.
        algorithm = slash < 0 ? transformation : transformation.substring(0, slash);
        keyLength = config.getKeyLength();
        byte[] keyBytes = config.getKey();
        // The key is cut to keyLength / 8 bytes: keyLength 128 with 32 key bytes keeps the first
        // 16, with 10 key bytes all 10 are kept, and a null key leaves key null.
        key = keyBytes == null ? null
                : new SecretKeySpec(keyBytes, 0, Math.min(keyBytes.length, keyLength > 0 ? keyLength >> 3 : keyBytes.length), algorithm);
        iv = config.getParams();
    }

    /**
     * A new cipher per call, since javax.crypto.Cipher instances hold state and are not
     * thread-safe; each stream and each concurrent call gets its own.
     */
    private javax.crypto.Cipher getCipher(int mode) {
        try {
            javax.crypto.Cipher cipher = provider == null ? javax.crypto.Cipher.getInstance(transformation)
                    : javax.crypto.Cipher.getInstance(transformation, provider);
            // Transformations that chain blocks get the configured IV; with none, init takes only
            // the key.
            if (iv == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            // An unknown transformation or provider, an unusable key or a bad IV all surface here
            // as one unchecked exception.
            throw new CryptographicException("Unable to initialize cipher " + transformation, e);
        }
    }

    @Override
    public byte[] encrypt(byte[] aUnencrypted) {
        try {
            // One-shot: the whole array goes through doFinal, padding included.
            return getCipher(javax.crypto.Cipher.ENCRYPT_MODE).doFinal(aUnencrypted);
        } catch (GeneralSecurityException e) {
            throw new CryptographicException("Problem encrypting data", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] aEncrypted) {
        try {
            return getCipher(javax.crypto.Cipher.DECRYPT_MODE).doFinal(aEncrypted);
        } catch (GeneralSecurityException e) {
            throw new CryptographicException("Problem decrypting data", e);
        }
    }

    @Override
    public CipherInputStream getInputStream(InputStream aInputStream) {
        // Bytes are decrypted as the returned stream is read; closing it closes the wrapped
        // stream.
        return new CipherInputStream(aInputStream, getCipher(javax.crypto.Cipher.DECRYPT_MODE));
    }

    @Override
    public CipherOutputStream getOutputStream(OutputStream aOutputStream) {
        // Output is encrypted as it is written; the final padded block is written only when the
        // stream is closed.
        return new CipherOutputStream(aOutputStream, getCipher(javax.crypto.Cipher.ENCRYPT_MODE));
    }

    /**
     * A transformation in a mode other than ECB chains its blocks from an IV.
     */
    @Override
    public boolean needsIV() {
        // Examples: "AES" has no slash and gives false, "AES/ECB/NoPadding" gives false, and
        // "AES/CBC/PKCS5Padding" and the default PCBC transformation give true.
        return transformation.indexOf('/') > 0 && !transformation.toUpperCase().contains("/ECB/");
    }

    @Override
    public byte[] generateKey() {
        try {
            KeyGenerator generator = provider == null ? KeyGenerator.getInstance(algorithm) : KeyGenerator.getInstance(algorithm, provider);
            // keyLength is in bits, so 128 gives a 16 byte AES key.
            generator.init(keyLength, gRandom);
            return generator.generateKey().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CryptographicException("Unable to generate a key for " + algorithm, e);
        }
    }

    /**
     * @return an IV of one block of random bytes, null where the transformation takes none
     */
    @Override
    public byte[] generateIV() {
        if (!needsIV()) {
            return null;
        }
        // The block size comes from a fully initialised cipher, so this also fails when the
        // configured key or IV is unusable; AES gives 16 bytes.
        byte[] generated = new byte[getCipher(javax.crypto.Cipher.ENCRYPT_MODE).getBlockSize()];
        gRandom.nextBytes(generated);
        return generated;
    }

    @Override
    public byte[] wrap(Key aKey) {
        try {
            // Wrap mode encrypts the encoded form of another key with this cipher's key.
            return getCipher(javax.crypto.Cipher.WRAP_MODE).wrap(aKey);
        } catch (GeneralSecurityException e) {
            throw new CryptographicException("Problem wrapping key", e);
        }
    }

    @Override
    public Key unwrap(byte[] wrappedKey, String javaAlgorithmName, int wrapType) {
        try {
            // wrapType is one of the javax.crypto.Cipher key type constants, such as SECRET_KEY.
            return getCipher(javax.crypto.Cipher.UNWRAP_MODE).unwrap(wrappedKey, javaAlgorithmName, wrapType);
        } catch (GeneralSecurityException e) {
            throw new CryptographicException("Problem unwrapping key", e);
        }
    }

    @Override
    public String makeEncodedSpec(String aAlgorithm, int keyLengthBits) {
        // Delegates; nothing in this instance's configuration is used.
        return EncryptionUtils.makeEncodedSpec(aAlgorithm, keyLengthBits);
    }

    @Override
    public String makeEncodedSpec(String aProvider, String aAlgorithm, int keyLengthBits) {
        return EncryptionUtils.makeEncodedSpec(aProvider, aAlgorithm, keyLengthBits);
    }
}
