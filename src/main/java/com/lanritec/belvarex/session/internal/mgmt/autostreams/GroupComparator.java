/*
 * Sorts subscript strings so that all-digit subscripts come first, in numeric order, and every
 * other subscript follows in plain String order. compare reads no state; the tracker is used only
 * by toString.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the subscripts of a page group or value group for a tracker's aggregate values: numeric
 * subscripts by number and before the others, the others as strings.
 */
class GroupComparator implements Comparator<String>, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /** The tracker whose group values are ordered. */
  private final StreamChangeTracker mTracker;

  GroupComparator(StreamChangeTracker aTracker)
  {
    mTracker = aTracker;
  }

  @Override
  public int compare(String aSubscript1, String aSubscript2)
  {
    boolean numeric1 = isNumber(aSubscript1);
    boolean numeric2 = isNumber(aSubscript2);
    if (numeric1 && numeric2)
    {
      // Equal numbers with different text, such as "007" and "7", fall back to String order, so
      // "007" sorts first and compare returns 0 only for identical strings.
      int result = Long.compare(Long.parseLong(aSubscript1), Long.parseLong(aSubscript2));
      return result != 0 ? result : aSubscript1.compareTo(aSubscript2);
    }
    if (numeric1 != numeric2)
    {
      // In a mixed pair the numeric subscript is the smaller, so "9" sorts before "a".
      return numeric1 ? -1 : 1;
    }
    return aSubscript1.compareTo(aSubscript2);
  }

  private static boolean isNumber(String aSubscript)
  {
    // The 18-digit cap keeps every accepted string below Long.MAX_VALUE, so parseLong in compare
    // cannot overflow. Longer digit strings are ordered as text.
    if (aSubscript == null || aSubscript.isEmpty() || aSubscript.length() > 18)
    {
      return false;
    }
    for (int i = 0; i < aSubscript.length(); i++)
    {
      if (!Character.isDigit(aSubscript.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  public String toString()
  {
    return "GroupComparator for tracker " + mTracker.getID();
  }
}
