/*
 * Checks that the virtual page list iterator, once walked to its end, returns rows in reverse
 * order from previous. The list property is a mock whose VL inner object carries a mocked
 * container, and getPropertyValue serves the rows.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Walking the rows of a virtual page list forwards and back.
 */
public class VirtualPageListIteratorTest
{
  @Test
  public void previousWalksBackToTheFirstRow()
  {
    ClipboardPropertyBase list = mock(ClipboardPropertyBase.class);
    // The inner VL instance is created on the mock itself, and its container field is set
    // directly.
    ClipboardPropertyBase.VL vl = list.new VL();
    vl.mVirtualListContainer = mock(VirtualPageList.class);
    when(vl.mVirtualListContainer.size()).thenReturn(3);
    when(list.getmVL()).thenReturn(vl);
    ClipboardProperty first = mock(ClipboardProperty.class);
    ClipboardProperty second = mock(ClipboardProperty.class);
    when(list.getPropertyValue(1)).thenReturn(first);
    when(list.getPropertyValue(2)).thenReturn(second);

    ListIterator rows = new VirtualPageListIterator(list);
    while (rows.hasNext()) {
      rows.next();
    }
    List<Object> backwards = new ArrayList<Object>();
    // The cap of five steps ends the loop even if hasPrevious never turns false.
    for (int i = 0; i < 5 && rows.hasPrevious(); i++) {
      backwards.add(rows.previous());
    }
    assertEquals(Arrays.<Object>asList(second, first), backwards);
  }
}
