/*
 * Tests that remove on HashtableOfString leaves colliding entries reachable through get. Each test
 * fills one chain with put, removes one member and reads every key back. Each test builds its own
 * default table, so no state is shared between them.
 */
package com.lanritec.belvarex.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Removing an entry from a shared chain keeps the other entries of that chain reachable from
 * their home slots.
 */
public class HashtableOfStringTest
{
  @Test
  public void removeKeepsLaterEntriesOfSharedChain()
  {
    // In the default table of 22 slots "k1" and "k29" have home slot 0 and "k2" home slot 1, so
    // "k2" is chained behind "k29" in slot 2.
    HashtableOfString table = new HashtableOfString();
    table.put("k1", "one");
    table.put("k29", "twenty-nine");
    table.put("k2", "two");

    // remove returns the value it dropped, so this also checks that the chain search hit "k1" and
    // not the "k29" that shares its home slot.
    assertEquals("one", table.remove("k1"));

    assertNull(table.get("k1"));
    assertEquals("twenty-nine", table.get("k29"));
    assertEquals("two", table.get("k2"));
  }

  @Test
  public void removeLastThenFirstEntryOfSharedChain()
  {
    // "k1" and "k29" share home slot 0, so "k29" is chained behind "k1" in slot 1.
    HashtableOfString table = new HashtableOfString();
    table.put("k1", "one");
    table.put("k29", "twenty-nine");

    assertEquals("twenty-nine", table.remove("k29"));
    assertEquals("one", table.remove("k1"));

    assertNull(table.get("k1"));
    assertNull(table.get("k29"));
  }
}
