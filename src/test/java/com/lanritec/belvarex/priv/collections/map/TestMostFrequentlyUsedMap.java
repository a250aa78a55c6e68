/*
 * Exercises three maps: MostFrequentlyUsedMap pruning by read counts, the soft-reference tier of
 * ConcurrentMostRecentlyUsedMapWithSoftReference, and HashedMap growth, null keys and iterator
 * removal. Each test builds its own map, so no state passes between tests.
 */
package com.lanritec.belvarex.priv.collections.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.exec.internal.basic.SequenceString;
import com.lanritec.belvarex.priv.LogHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TestMostFrequentlyUsedMap {

  @Test
  public void putAtCapacityPrunesTheLeastReadEntries() {
    MostFrequentlyUsedMap map = new MostFrequentlyUsedMap(4, new LogHelper(TestMostFrequentlyUsedMap.class));
    for (int i = 1; i <= 4; i++) {
      map.put("k" + i, "v" + i);
    }
    // k1 and k2 are read five times each and k3 and k4 never, so the unread pair are the least
    // read.
    for (int i = 0; i < 5; i++) {
      assertEquals("v1", map.get("k1"));
      assertEquals("v2", map.get("k2"));
    }
    // This put at capacity 4 prunes. Both unread entries go, which leaves 3 entries rather than 4,
    // so one prune can remove more than one entry.
    map.put("k5", "v5");

    assertEquals(3, map.size());
    assertEquals("v1", map.get("k1"));
    assertEquals("v2", map.get("k2"));
    assertEquals("v5", map.get("k5"));
    assertFalse(map.containsKey("k3"));
    assertFalse(map.containsKey("k4"));
  }

  @Test
  public void getsOfARemovedEntryDoNotCountAgainstTheOthers() {
    MostFrequentlyUsedMap map = new MostFrequentlyUsedMap(4, new LogHelper(TestMostFrequentlyUsedMap.class));
    for (int i = 1; i <= 4; i++) {
      map.put("k" + i, "v" + i);
    }
    // k1 collects 20 reads and is then removed.
    for (int i = 0; i < 20; i++) {
      map.get("k1");
    }
    map.remove("k1");
    map.get("k2");
    map.get("k2");
    // After the removal 3 entries remain: k5 fills the freed place and k6 meets a full map and
    // prunes. k2, with 2 reads, must outrank the unread k3, which holds only if k1's 20 reads no
    // longer weigh in the comparison.
    map.put("k5", "v5");
    map.put("k6", "v6");

    assertTrue(map.containsKey("k2"));
    assertFalse(map.containsKey("k3"));
  }

  @Test
  public void entriesPrunedToTheSoftTierAreListedByTheirValues() {
    // The map holds 10 entries in its main part.
    ConcurrentMostRecentlyUsedMapWithSoftReference<String, SequenceString> map = new ConcurrentMostRecentlyUsedMapWithSoftReference<String, SequenceString>(
        "test/softmru", new LogHelper(TestMostFrequentlyUsedMap.class), 10, 0);
    for (int i = 1; i <= 13; i++) {
      map.put("k" + i, new SequenceString("v" + i));
    }
    // 13 puts into a map of 10 leave the 3 extra entries in the soft tier.
    assertEquals(3, map.getSoftRefEntrySize());

    Set<String> values = new HashSet<String>();
    // values() and entrySet() must also list soft-tier entries: 13 distinct values, each paired
    // with its own key.
    for (SequenceString value : map.values()) {
      values.add(value.toString());
    }
    assertEquals(13, values.size());
    for (Map.Entry<String, SequenceString> entry : map.entrySet()) {
      assertEquals(entry.getKey().replace('k', 'v'), entry.getValue().toString());
    }

    // clear must empty the internal map as well, not only the soft tier.
    map.clear();
    assertEquals(0, map.getInternalMapSize());
  }

  @Test
  public void hashedMapGrowsKeepsNullKeyAndRemovesThroughIterator() {
    HashedMap map = new HashedMap();
    // The null key is stored like any other key and must survive growth.
    map.put(null, "none");
    for (int i = 0; i < 100; i++) {
      map.put(Integer.valueOf(i), "v" + i);
    }
    // 100 Integer keys plus the null key make 101, which takes the map through growth.
    assertEquals(101, map.size());
    assertEquals("none", map.get(null));
    assertEquals("v77", map.get(Integer.valueOf(77)));
    // put returns the value it replaces.
    assertEquals("v77", map.put(Integer.valueOf(77), "w77"));

    // Removing through the iterator drops the 50 even keys 0 to 98, leaving 50 odd keys plus null,
    // which gives 51.
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      if (entry.getKey() instanceof Integer && ((Integer) entry.getKey()).intValue() % 2 == 0) {
        it.remove();
      }
    }
    assertEquals(51, map.size());
    assertNull(map.get(Integer.valueOf(76)));
    assertEquals("w77", map.get(Integer.valueOf(77)));
    assertTrue(map.keySet().contains(null));
  }
}
