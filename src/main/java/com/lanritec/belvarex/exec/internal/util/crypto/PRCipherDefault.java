/*
 * Holds a single static byte array, b, readable within the package, in a class that cannot be
 * instantiated. The class registers its version string with ModuleVersion when it loads.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The engine's built-in default cipher parameters: <code>b</code> is the IV, one AES block, from
 * which URL actions are encrypted with the random keys of their thread or requestor (AES/CBC with
 * PKCS#7 padding, <code>PRCryptoImpl.encryptUsingKey</code>).
 */
final class PRCipherDefault {

    private static final String VERSION = ModuleVersion.register("$Id: PRCipherDefault.java 0 2019-10-10 14:59:03Z - $");

    /**
     * The array holds sixteen bytes, the length of one AES block, which is the length a CBC IV for
     * AES must have.
     */
    static final byte[] b = {
        (byte) 0xb3, (byte) 0x52, (byte) 0xae, (byte) 0x72, (byte) 0x14, (byte) 0x18, (byte) 0x50, (byte) 0xe9,
        (byte) 0x3a, (byte) 0x01, (byte) 0xd8, (byte) 0x1f, (byte) 0x10, (byte) 0x5d, (byte) 0x45, (byte) 0x70
    };

    private PRCipherDefault() {
    }
}
