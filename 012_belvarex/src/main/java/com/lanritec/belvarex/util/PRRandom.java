/*
 * Gives one shared instance that wraps a single java.util.Random, seeded with the current time in
 * milliseconds when the class is initialized. Every method passes straight through to that
 * generator, so all callers share one sequence.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.Random;

import java.util.Date;

/**
 * Singleton implementation of Random that delegates to java.util.Random.
 *
 */
public class PRRandom implements Random
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: PRRandom.java,v 1.4 2006/04/26 21:10:16 asmith Exp $");

  /**
   * Built when the class is initialized. The constructor is private, so getInstance is the only
   * way to reach an instance.
   */
  static final PRRandom singleton = new PRRandom();
  
  static public Random getInstance()
  {
    return singleton;
  }
  
  private PRRandom()
  {
    // The field initializer for mGenerator runs before this constructor body even though it is
    // written below, so the generator already exists here.
    mGenerator.setSeed(new Date().getTime());
  }

  /**
   * Implementation
   */
  java.util.Random mGenerator = new java.util.Random();

  public boolean nextBoolean()
  {
    return mGenerator.nextBoolean();
  }

  public void nextBytes(byte[] bytes)
  {
    mGenerator.nextBytes(bytes);
  }
  
  public double nextDouble()
  {
    return mGenerator.nextDouble();
  }
  
  public double nextGaussian()
  {
    return mGenerator.nextGaussian();
  }
  
  public float nextFloat()
  {
    return mGenerator.nextFloat();
  }
  
  public int nextInt()
  {
    return mGenerator.nextInt();
  }
  
  public int nextInt(int n)
  {
    // The result lies in 0 to n-1; java.util.Random rejects an n that is zero or negative with an
    // IllegalArgumentException.
    return mGenerator.nextInt(n);
  }
  
  public long nextLong()
  {
    return mGenerator.nextLong();
  }
}
