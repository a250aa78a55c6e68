/*
 * Checks that the map takes null keys and null values as a HashMap does, and checks what
 * putIfAbsentReturnValue returns.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConcurrentHashMapWithNullSupportTest
{
  @Test
  public void nullKeysAndValuesBehaveAsInAHashMap() {
    ConcurrentHashMapWithNullSupport<String, String> map = new ConcurrentHashMapWithNullSupport<String, String>();
    map.put(null, "none");
    map.put("empty", null);
    assertEquals("none", map.get(null));
    assertTrue(map.containsKey("empty"));
    assertNull(map.get("empty"));
    Map<String, String> expected = new HashMap<String, String>();
    expected.put(null, "none");
    expected.put("empty", null);
    // Copying into a HashMap and comparing shows that both null entries are also seen through
    // iteration.
    assertEquals(expected, new HashMap<String, String>(map));
  }

  @Test
  public void putIfAbsentReturnValueGivesWhatTheKeyHolds() {
    ConcurrentHashMapWithNullSupport<String, String> map = new ConcurrentHashMapWithNullSupport<String, String>(4);
    // On an absent key the call returns the value just stored, where putIfAbsent would return
    // null.
    assertEquals("first", map.putIfAbsentReturnValue("k", "first"));
    assertEquals("first", map.putIfAbsentReturnValue("k", "second"));
    map.put("n", null);
    // A key held with null returns null, not the offered value.
    assertNull(map.putIfAbsentReturnValue("n", "other"));
  }
}
