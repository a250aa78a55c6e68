// Stand-in for the engine's built-in version 4 keyring cipher, whose values were not shipped. It
// holds none of them: each use fails naming it, so no keyring is read or written with values of
// this project's own invention.
package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.pub.crypto.IPRCipher;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

final class PRCipherV4Keyring implements IPRCipher {

    public byte[] encrypt(byte[] aUnencrypted) {
        throw notShipped();
    }

    public byte[] decrypt(byte[] aEncrypted) {
        throw notShipped();
    }

    public CipherInputStream getInputStream(InputStream aInputStream) {
        throw notShipped();
    }

    public CipherOutputStream getOutputStream(OutputStream aOutputStream) {
        throw notShipped();
    }

    public boolean needsIV() {
        throw notShipped();
    }

    public byte[] generateKey() {
        throw notShipped();
    }

    public byte[] generateIV() {
        throw notShipped();
    }

    private static UnsupportedOperationException notShipped() {
        return new UnsupportedOperationException("the built-in keyring cipher PRCipherV4Keyring was not shipped");
    }
}
