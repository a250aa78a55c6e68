/*
 * Checks that diffing a list on an embedded cell page against its control page compares entries by
 * their original positions, even after an earlier entry is removed. Helpers build pages whose list
 * .L holds the given entries.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.junit.Test;

/**
 * The diff of an embedded cell page against its control page.
 */
public class AssemblyParametersUtilityClassTest
{
  @Test
  public void aRemovedListEntryDoesNotShiftTheEntriesStillToBeCompared()
  {
    // Cell entry 1 {B=2} matches control entry 1 on B; entry 2 {A=1, C=3} differs from control
    // entry 2 only in A (1 against 5).
    ClipboardPage cell = page(entry("B", "2"), entry("A", "1", "C", "3"));
    ClipboardPage control = page(entry("A", "1", "B", "2"), entry("A", "5", "C", "3"));

    AssemblyParametersUtilityClass.differenceBetweenClipboardPages(cell, control);

    // The expected outcome: entry 1 is removed, entry 2 moves to index 1, its equal C is dropped
    // and its differing A stays. If entry 2 were compared with control entry 1, A=1 would match
    // and be dropped.
    assertEquals(1, cell.getProperty(".L").size());
    assertEquals("1", cell.getString(".L(1).A"));
    assertNull(cell.getIfPresent(".L(1).C"));
  }

  private static ClipboardPage page(ClipboardPage... aEntries)
  {
    ClipboardPage page = ClipboardPageFactory.acquire();
    for (int i = 0; i < aEntries.length; i++)
    {
      // List indexes are 1-based, so the first entry goes to .L(1).
      page.getProperty(".L(" + (i + 1) + ")").setValue(aEntries[i]);
    }
    return page;
  }

  private static ClipboardPage entry(String... aNamesAndValues)
  {
    ClipboardPage entry = ClipboardPageFactory.acquire();
    // Arguments are read as name and value pairs, so an odd count fails on the missing value.
    for (int i = 0; i < aNamesAndValues.length; i += 2)
    {
      entry.putString(aNamesAndValues[i], aNamesAndValues[i + 1]);
    }
    return entry;
  }
}
