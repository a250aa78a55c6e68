// Stand-in for the engine's built-in default cipher, whose values were not shipped. It holds none
// of them: the first use of its cipher parameters fails naming it, so nothing is encrypted or
// decrypted with values of this project's own invention.
package com.lanritec.belvarex.exec.internal.util.crypto;

final class PRCipherDefault {

    static final byte[] b = notShipped();

    private PRCipherDefault() {
    }

    private static byte[] notShipped() {
        throw new UnsupportedOperationException("the built-in cipher PRCipherDefault was not shipped");
    }
}
