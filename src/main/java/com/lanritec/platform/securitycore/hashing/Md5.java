/*
 * Holds one input string and caches its MD5 digest once processString runs; the two getters only
 * read that cache.
 */
package com.lanritec.platform.securitycore.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a string: {@link #processString()} digests the string's UTF-8 bytes, after
 * which {@link #getDigest()} gives the 16 bytes and {@link #getStringDigest()} them as 32 lower
 * case hexadecimal digits.
 */
public class Md5 {

    private final String input;

    /**
     * Set by processString; each call recomputes and replaces it.
     */
    private byte[] digest;

    public Md5(String input) {
        this.input = input;
    }

    /**
     * Digests the string.
     *
     * @return the digest
     */
    public byte[] processString() {
        try {
            // Fails with NullPointerException when the input is null.
            digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException("MD5 is not available", e);
        }
        // The stored array itself is returned, so changing it changes what getDigest and
        // getStringDigest give.
        return digest;
    }

    /**
     * @return the digest, or null before {@link #processString()}
     */
    public byte[] getDigest() {
        return digest;
    }

    /**
     * @return the digest as hexadecimal digits, or null before {@link #processString()}
     */
    public String getStringDigest() {
        if (digest == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // High then low four bits, masked to undo sign extension: byte 0xA5 (-91) >> 4 is -6,
            // and & 0xF gives 10 for "a", then 5, so "a5".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
