package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Source of random values and random strings.
 */
public interface Random
{

  public static final String VERSION =
      ModuleVersion.register("$Id: Random.java 119442 2015-01-07 16:06:10Z DevUserE $");

  /**
   * pick a random boolean from {true,false}
   */
  boolean nextBoolean();

  /**
   * fill a byte array with random bytes
   */
  void nextBytes(byte[] bytes);

  /**
   * pick a random double between 0 and 1
   */
  double nextDouble();

  /**
   * gets a Gaussian (normal) distribution random number
   */
  double nextGaussian();

  /**
   * pick a random float between 0.0 and 1.0
   */
  float nextFloat();

  /**
   * Pick a random int over the full int range.
   */
  int nextInt();

  /**
   * pick a random int from [0,N)
   */
  int nextInt(int aMaxInteger);

  /**
   * pick a random long between Long.MIN_VALUE and Long.MAX_VALUE
   */
  long nextLong();

  /**
   * Uses the specified char set to generate a random string of given length
   */
  String getRandomStringFromCharSet(char[] aCharSet, int aLength);

  /**
   * Generates a random hexadecimal string
   */
  String getRandomHex(int aLength);

}
