/*
 * Adds elements to a ScalableBloomFilter and queries them with contains. It first checks for no
 * false negatives after adding 50 times the initial capacity of 100, then measures false positives
 * on keys that were never added.
 */
package com.lanritec.belvarex.common.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The growing Bloom filter of the instance-exists filter: it never forgets an element it was
 * given, also past its first capacity, and keeps false positives near the rate asked for.
 */
public class ScalableBloomFilterTest
{
  @Test
  public void holdsEveryElementAddedPastItsFirstCapacity()
  {
    ScalableBloomFilter<String> filter = new ScalableBloomFilter<String>(100, 0.01d);
    for (int i = 0; i < 5000; i++)
      filter.add("RULE-OBJ-ACTIVITY WORK- #" + i);
    for (int i = 0; i < 5000; i++)
      assertTrue("element " + i, filter.contains("RULE-OBJ-ACTIVITY WORK- #" + i));
    assertTrue(filter.estimateSize() > 0);
  }

  @Test
  public void keepsFalsePositivesNearTheRateAskedFor()
  {
    ScalableBloomFilter<String> filter = new ScalableBloomFilter<String>(1000, 0.01d);
    for (int i = 0; i < 4000; i++)
      filter.add("in-" + i);
    int falsePositives = 0;
    for (int i = 0; i < 20000; i++)
      if (filter.contains("out-" + i))
        falsePositives++;
    // The bound is twice the rate asked for: fewer than 400 of 20000 absent keys may be reported
    // present, after four times the first capacity has been added.
    assertTrue("false positives: " + falsePositives, falsePositives < 20000 * 0.02d);
  }
}
