// Stand-in for the security core's built-in default cipher, whose values were not shipped. It
// holds none of them: its first use fails naming it, so nothing is encrypted or decrypted with
// values of this project's own invention.
package com.lanritec.platform.securitycore.encryption.internal;

import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.CipherConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class CipherDefault implements Cipher {

    public CipherDefault() {
    }

    public CipherDefault(CipherConfig config) {
    }

    private static UnsupportedOperationException notShipped() {
        return new UnsupportedOperationException("the built-in cipher CipherDefault was not shipped");
    }

    @Override
    public byte[] encrypt(byte[] aUnencrypted) {
        throw notShipped();
    }

    @Override
    public byte[] decrypt(byte[] aEncrypted) {
        throw notShipped();
    }

    @Override
    public CipherInputStream getInputStream(InputStream aInputStream) {
        throw notShipped();
    }

    @Override
    public CipherOutputStream getOutputStream(OutputStream aOutputStream) {
        throw notShipped();
    }

    @Override
    public boolean needsIV() {
        throw notShipped();
    }

    @Override
    public byte[] generateKey() {
        throw notShipped();
    }

    @Override
    public byte[] generateIV() {
        throw notShipped();
    }

    @Override
    public byte[] wrap(Key key) {
        throw notShipped();
    }

    @Override
    public Key unwrap(byte[] wrappedKey, String javaAlgorithmName, int wrapType) {
        throw notShipped();
    }

    @Override
    public String makeEncodedSpec(String algorithm, int keyLengthBits) {
        throw notShipped();
    }

    @Override
    public String makeEncodedSpec(String provider, String algorithm, int keyLengthBits) {
        throw notShipped();
    }
}
