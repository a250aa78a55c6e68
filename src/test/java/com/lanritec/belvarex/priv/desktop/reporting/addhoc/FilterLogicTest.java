/*
 * Checks FilterLogic.correctLogicString on mocked clipboard pages. The filter page lists filters
 * labelled F2 and F10, while its logic string also names F1. The corrected string written through
 * the logic property must drop only F1.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class FilterLogicTest {

  @Test
  public void removingALabelLeavesALongerLabelWithTheSamePrefix() {
    List<ClipboardProperty> filters = new ArrayList<>();
    // F1 is a prefix of F10, so the expected result shows F1 removed as a whole label while F10
    // stays intact.
    for (String label : new String[] { "F2", "F10" }) {
      ClipboardPage filterPage = mock(ClipboardPage.class);
      when(filterPage.getString(".pyLogicLabel")).thenReturn(label);
      ClipboardProperty filter = mock(ClipboardProperty.class);
      when(filter.getPageValue()).thenReturn(filterPage);
      filters.add(filter);
    }
    ClipboardProperty filterList = mock(ClipboardProperty.class);
    // The stub returns this one iterator on every call, so the filter list can be walked only once
    // in this test.
    when(filterList.iterator()).thenReturn(filters.iterator());
    ClipboardProperty logic = mock(ClipboardProperty.class);
    ClipboardPage filtersPage = mock(ClipboardPage.class);
    when(filtersPage.getProperty(".pyFilter")).thenReturn(filterList);
    when(filtersPage.getProperty(".pyFilterLogic")).thenReturn(logic);
    when(filtersPage.getString(".pyFilterLogic")).thenReturn("F2 AND F10 AND F1");

    // The label set includes F1, which no filter carries.
    FilterLogic.correctLogicString(null, filtersPage, new LinkedHashSet<>(Arrays.asList("F2", "F10", "F1")));

    // The cast selects the setValue(Object) overload, so verify matches that call with the exact
    // corrected string.
    verify(logic).setValue((Object) "F2 AND F10");
  }
}
