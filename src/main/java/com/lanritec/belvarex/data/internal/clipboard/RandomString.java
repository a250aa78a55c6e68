/*
 * Produces random strings of a fixed length, each character drawn on its own from 62 letters and
 * digits by a SecureRandom that belongs to the instance and is reused on every call.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import java.security.SecureRandom;

/**
 * Makes random strings of letters and digits of a fixed length, used to give the temporary files
 * of stream storage names no other file has.
 */
class RandomString
{
  private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  private final SecureRandom mRandom = new SecureRandom();
  private final int mLength;

  RandomString(int aLength)
  {
    // A length of zero or less is rejected, so every string produced has at least one character.
    if (aLength < 1)
      throw new IllegalArgumentException("length < 1: " + aLength);
    mLength = aLength;
  }

  String nextString()
  {
    char[] buf = new char[mLength];
    for (int i = 0; i < mLength; i++)
      buf[i] = SYMBOLS[mRandom.nextInt(SYMBOLS.length)];
    return new String(buf);
  }
}
