/*
 * Encrypts and decrypts keyring data with AES in CBC mode with PKCS#5 padding, under a fixed
 * 128-bit key and IV. Every IPRCipher call, for byte arrays and streams alike, is handed to one
 * CipherDefault built from a CipherConfig when the object is created. All instances are configured
 * from the same static key and IV.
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
 * The keyring cipher of version 5 keyring files, the default of <code>crypto/keyringcipherclass</code>:
 * AES with a 128 bit key in CBC mode with PKCS#5 padding, keyed by the keyring key and IV of this
 * installation's build.
 */
public class PRCipherV5Keyring implements IPRCipher {

    public static final String VERSION = ModuleVersion.register("$Id: PRCipherV5Keyring.java 0 2019-10-10 14:59:03Z - $");

    /**
     * Sixteen bytes, which matches the 128-bit key size passed to the CipherConfig below; the
     * array is static and shared by every instance.
     */
    private static final byte[] KEY = {
        (byte) 0x86, (byte) 0x72, (byte) 0x1F, (byte) 0x07, (byte) 0xCD, (byte) 0xe3, (byte) 0xa8, (byte) 0x8c,
        (byte) 0x8d, (byte) 0x00, (byte) 0xd7, (byte) 0x7B, (byte) 0x1F, (byte) 0xdc, (byte) 0x10, (byte) 0x44
    };

    /**
     * Sixteen bytes, one AES block, which is the IV length CBC mode requires.
     */
    private static final byte[] IV = {
        (byte) 0x23, (byte) 0x4d, (byte) 0x08, (byte) 0x15, (byte) 0x9a, (byte) 0xec, (byte) 0x13, (byte) 0x9f,
        (byte) 0xfc, (byte) 0xe8, (byte) 0xb9, (byte) 0x9b, (byte) 0xb6, (byte) 0x1a, (byte) 0x94, (byte) 0x9d
    };

    /**
     * Each instance builds its own delegate from the shared KEY and IV; the class keeps no other
     * state.
     */
    private final IPRCipher mCipher = new CipherDefault(new CipherConfig("AES/CBC/PKCS5Padding", KEY, 128, IV));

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
        // Returns false because the delegate already carries its IV from the CipherConfig.
        return false;
    }

    public byte[] generateKey() {
        // Returns what the delegate generates; KEY and IV are final, so this cipher goes on using
        // them.
        return mCipher.generateKey();
    }

    public byte[] generateIV() {
        return mCipher.generateIV();
    }
}
