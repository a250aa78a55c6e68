package com.lanritec.belvarex.exec.internal.async;

/**
 * The class under test for testing the test framework.
 * 
 *
 */
public class ClassUnderTest 
{
  public static final String    COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

  
  /**
   * Test method for testing cases with 3 parameter
   * @param one
   * @param two
   * @param three
   */
  public void take3Params(int one, String two, int three)
  {
    
  }

  /**
   * Test method for testing cases with 3 parameter
   * @param one
   * @param two
   * @param three
   */
  public void take3Params(boolean one, boolean two, boolean three)
  {
    if (one)
    {
      System.out.println("One is true");
    }
    
    if (two)
    {
      System.out.println("Two is true");      
    }
    
    if (three)
    {
      System.out.println("Three is true");
    }
  }
  
}
