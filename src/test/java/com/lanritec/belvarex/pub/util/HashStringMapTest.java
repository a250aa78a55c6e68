/*
 * Checks that the map holds only String keys and values, and that its cached toString text is
 * rebuilt after each change.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HashStringMapTest
{
  @Test
  public void onlyStringKeysAndValuesGoIn() {
    HashStringMap map = new HashStringMap();
    try {
      map.put("count", Integer.valueOf(3));
      fail("a non-String value went in");
    } catch (ClassCastException expected) {
    }
    try {
      map.putString("name", null);
      fail("a null value went in");
    } catch (NullPointerException expected) {
    }
    Map mixed = new HashMap();
    mixed.put("name", "value");
    mixed.put("count", Integer.valueOf(3));
    // putAll copies the String entry and silently drops the Integer one, with no exception.
    map.putAll(mixed);
    assertEquals(1, map.size());
    assertEquals("value", map.getString("name"));
    assertNull(map.getString("count"));
  }

  @Test
  public void theCachedTextFollowsChanges() {
    HashStringMap map = new HashStringMap();
    map.putString("a", "1");
    assertEquals("{a=1}", map.toString());
    map.putString("a", "2");
    assertEquals("{a=2}", map.toString());
    map.remove("a");
    // Each change, removal included, must show in toString; stale cached text would fail here.
    assertEquals("{}", map.toString());
  }
}
