package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

// Random operations
// This interface allows the generation of random numerical data
// and strings
public interface Random {

  /**
   * Registers this file's version string when the interface is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: Random.java 0 2019-10-10 14:59:57Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  //
  // Returns a uniformly distributed boolean
  // 
  public boolean nextBoolean();

  //
  // Fills the given array with uniformly distributed bytes
  //
  // @param aBytes The bytes to be filled
  public void nextBytes(byte[] aBytes);

  //
  // Returns a normalized, uniformly distributed double
  //
  // @return A double between 0 and 1
  public double nextDouble();

  //
  // Returns a random Gaussian distributed double
  //
  // @return A double from the Gaussian distribution
  public double nextGaussian();

  //
  // Returns a normalized, uniformly distributed float
  //
  // @return A float between 0 and 1
  public float nextFloat();

  //
  // Returns an uniformly distributed integer
  //
  // @return An integer
  public int nextInt();

  //
  // Returns an uniformly distributed integer up to the bound (exclusive)
  //
  // @param aBound The maximum value (exclusive) of the randomly
  //        generated number
  //
  // @return An integer
  public int nextInt(int aBound);

  //
  // Returns an uniformly distributed long
  //
  // @return A long
  public long nextLong();

  //
  // Returns a random string from an array of chars
  //
  // @note aCharSet at a minimum should have just one letter
  //       Results can be unpredictable if this isn't the case
  //
  // @param aCharSet The set of characters to choose from
  // @param aLength The length of the desired string
  //
  // @return A string composed of randomly selecting letters and
  //         placing them in the string for aLength number of characters
  public String getRandomStringFromCharSet(char[] aCharSet, int aLength);

  //
  // Returns a random string composed of hexadecimal characters
  //
  // @param aLength The length of the desired string
  //
  // @return A string composed of randomly generated hex values 
  //         for up to aLength number of characters
  public String getRandomHex(int aLength);
  
  
}
