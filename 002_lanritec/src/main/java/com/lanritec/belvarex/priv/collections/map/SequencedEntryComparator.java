/*
 * Orders map entries by the last access time of their SequencedEntry values, oldest first, so a
 * sorted set of entries lists the least current ones first.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.Comparator;
import java.util.Map;

public class SequencedEntryComparator implements Comparator {

  public static final String COPYRIGHT = "Copyright (c) 2012  Example Software Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: SequencedEntryComparator.java 0 2019-10-10 14:59:41Z - $");

  /**
   * Both arguments must be Map.Entry objects whose values are SequencedEntry; anything else throws
   * ClassCastException.
   */
  public int compare(final Object aO1, final Object aO2) {
    SequencedEntry e1 = (SequencedEntry) ((Map.Entry) aO1).getValue();
    SequencedEntry e2 = (SequencedEntry) ((Map.Entry) aO2).getValue();
    // old entries sort earlier, put these into the leastCurrent queue first
    final int result = Long.compare(e1.getAccessedTime(), e2.getAccessedTime());
    return result;
  }

}
