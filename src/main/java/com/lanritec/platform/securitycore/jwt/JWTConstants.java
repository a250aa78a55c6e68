/*
 * Holds the security modes of a JWT profile and turns configured mode text into one of them. The
 * class itself cannot be instantiated.
 */
package com.lanritec.platform.securitycore.jwt;

import java.util.Locale;

/**
 * Constants of the JWT profiles.
 */
public final class JWTConstants {

    /**
     * Private so that the constants class is never instantiated.
     */
    private JWTConstants() {
    }

    /**
     * What a JWT profile does with its tokens: nothing (plain tokens), sign or encrypt them when
     * generating, verify or decrypt them (or decrypt and then verify the signed token inside) when
     * processing.
     */
    public enum SecurityMode {
        NONE,
        SIGNATURE,
        ENCRYPTION,
        SIGNATURE_VERIFICATION,
        DECRYPTION,
        DECRYPTION_AND_SIGNATURE_VERIFICATION;

        /**
         * @return the mode of that name, in any case and with blanks, hyphens or underscores
         *         between its words; NONE for no name
         * @throws IllegalArgumentException for a name of no mode
         */
        public static SecurityMode parse(String mode) {
            if (mode == null || mode.trim().isEmpty()) {
                return NONE;
            }
            // Locale.ROOT keeps upper-casing the same whatever the default locale is. Example: "
            // signature-verification " becomes "SIGNATUREVERIFICATION".
            String normalized = mode.trim().toUpperCase(Locale.ROOT).replaceAll("[\\s\\-_]+", "");
            for (SecurityMode value : values()) {
                // Each constant is compared with its underscores removed, so
                // "SIGNATUREVERIFICATION" matches SIGNATURE_VERIFICATION. A separator placed
                // anywhere in the text is ignored, not only one between words.
                if (value.name().replace("_", "").equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown JWT security mode: " + mode);
        }
    }
}
