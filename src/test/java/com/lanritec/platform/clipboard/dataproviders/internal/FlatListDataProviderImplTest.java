/*
 * Checks that an embedded scalar list built on row 0 of a one-row flat page list returns the
 * replaced element from set. The list is filled with the scalars "A" and "B". Element 0 is then
 * overwritten with element 1. The call must hand back "A" while both positions then read "B". The
 * scalar helper takes the default scalar provider from Values and gives it a value.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import static org.junit.Assert.assertEquals;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;

import org.junit.Test;

/**
 * A scalar list embedded in a row of a flat page list keeps its values in cells of that row.
 */
public class FlatListDataProviderImplTest
{
  @Test
  public void settingAnEmbeddedScalarListElementReturnsThePreviousOne()
  {
    FlatListDataProviderImpl<PageDataProvider> table = new FlatListDataProviderImpl<>();
    // Gives the table one row, a null page provider, so that index 0 exists for the embedded list
    // built on the next line.
    table.add((PageDataProvider) null);
    FlatListDataProviderImpl.FlatListDataProviderEmbeddedListNode<Object> codes =
        new FlatListDataProviderImpl.FlatListDataProviderEmbeddedListNode<>(table, 0, null, true);
    codes.add(scalar("A"));
    codes.add(scalar("B"));

    // set must capture the old value before it overwrites the cell. Because the new value is the
    // one held at index 1, both indices read "B" afterwards.
    DataProvider previous = codes.set(0, codes.get(1));

    assertEquals("A", ((ScalarDataProvider<?>) previous).getValue());
    assertEquals("B", ((ScalarDataProvider<?>) codes.get(0)).getValue());
    assertEquals("B", ((ScalarDataProvider<?>) codes.get(1)).getValue());
  }

  /**
   * Each call acquires its own default scalar provider and sets its value, so each element holds a
   * separate value.
   */
  private static ScalarDataProvider<Object> scalar(Object aValue)
  {
    ScalarDataProvider<Object> provider = Values.acquireDefaultScalarProvider();
    provider.setValue(aValue);
    return provider;
  }
}
