/*
 * Checks that resetWithNewParams empties a ConcurrentMostRecentlyUsedMap and that the size counts
 * again from zero afterwards.
 */
package com.lanritec.belvarex.priv.collections.map;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.exec.internal.basic.SequenceString;

import org.junit.Test;

public class TestConcurrentMostRecentlyUsedMap {

  @Test
  public void resetWithNewParamsStartsCountingFromAnEmptyMap() {
    ConcurrentMostRecentlyUsedMap<String, SequenceString> map = new ConcurrentMostRecentlyUsedMap<String, SequenceString>(100);
    for (int i = 1; i <= 3; i++) {
      map.put("k" + i, new SequenceString("v" + i));
    }
    // The three entries put before the reset must not linger in the count: the first put after it
    // gives a size of 1, not 4.
    map.resetWithNewParams(50, 60000);
    assertEquals(0, map.size());

    map.put("k1", new SequenceString("v1"));
    assertEquals(1, map.size());
  }
}
