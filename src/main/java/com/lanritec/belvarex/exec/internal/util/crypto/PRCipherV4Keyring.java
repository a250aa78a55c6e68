/*
 * Exposes the IPRCipher operations for keyring files by passing every call to one CipherDefault
 * built from a fixed CipherConfig. The config holds the DESede/CBC/PKCS5Padding transformation,
 * the class's KEY, a 192 bit key size and its IV. Each instance builds its own delegate when it is
 * created. encrypt, decrypt and both stream wrappers all go through that delegate, so they share
 * one configuration.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;
import com.lanritec.platform.securitycore.encryption.internal.CipherDefault;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * The keyring cipher of version 4 keyring files (format version 1):
 * triple DES (DESede) with a 192 bit key in CBC mode with PKCS#5 padding, keyed by the keyring key and IV of this
 * installation's build.
 */
final class PRCipherV4Keyring implements IPRCipher {

    public static final String VERSION = ModuleVersion.register("$Id: PRCipherV4Keyring.java 0 2019-10-10 14:59:03Z - $");

    /**
     * The key holds 24 bytes, the 192 bits that DESede takes.
     */
    private static final byte[] KEY = {
        (byte) 0x05, (byte) 0x63, (byte) 0xf1, (byte) 0x3A, (byte) 0xd1, (byte) 0x1e, (byte) 0x68, (byte) 0x21,
        (byte) 0x74, (byte) 0xf3, (byte) 0x7A, (byte) 0xFD, (byte) 0x89, (byte) 0x00, (byte) 0x66, (byte) 0xB9,
        (byte) 0x84, (byte) 0x9a, (byte) 0xad, (byte) 0xd7, (byte) 0x1D, (byte) 0xfd, (byte) 0x8c, (byte) 0x6F
    };

    /**
     * The IV holds 8 bytes, one DESede block, the IV length that CBC needs for this cipher.
     */
    private static final byte[] IV = {
        (byte) 0x3d, (byte) 0xb2, (byte) 0x9d, (byte) 0xa7, (byte) 0xeb, (byte) 0x62, (byte) 0x71, (byte) 0x19
    };

    /**
     * The delegate is built once per instance, at field initialization, before any method can be
     * called.
     */
    private final IPRCipher mCipher = new CipherDefault(new CipherConfig("DESede/CBC/PKCS5Padding", KEY, 192, IV));

    public byte[] encrypt(byte[] aUnencrypted) {
        return mCipher.encrypt(aUnencrypted);
    }

    public byte[] decrypt(byte[] aEncrypted) {
        return mCipher.decrypt(aEncrypted);
    }

    public CipherInputStream getInputStream(InputStream aInputStream) {
        return mCipher.getInputStream(aInputStream);
    }

    public CipherOutputStream getOutputStream(OutputStream aOutputStream) {
        return mCipher.getOutputStream(aOutputStream);
    }

    /** The IV is the keyring's own; callers pass none. */
    public boolean needsIV() {
        // This is a constant answer and is not asked of mCipher, unlike every other method here.
        return false;
    }

    public byte[] generateKey() {
        // Key and IV generation are passed straight to mCipher.
        return mCipher.generateKey();
    }

    public byte[] generateIV() {
        return mCipher.generateIV();
    }
}
