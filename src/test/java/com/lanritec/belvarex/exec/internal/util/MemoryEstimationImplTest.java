package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Memory estimates of strings.
 */
public class MemoryEstimationImplTest
{
  /** A string that is not the pooled instance is counted with its characters, even with the pool check. */
  @Test
  public void unpooledStringCountsItsCharactersWithThePoolCheck()
  {
    String value = new String("abc");
    assertEquals(30, MemoryEstimationImpl.getInstance().estimateString(value, true, false));
  }
}
