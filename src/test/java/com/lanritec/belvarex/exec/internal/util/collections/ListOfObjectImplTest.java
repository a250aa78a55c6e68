/*
 * Checks ListOfObjectImpl.toString: a header with the size, then one tab-indented line per element
 * numbered from zero, each element in brackets and null printed as null.
 */
package com.lanritec.belvarex.exec.internal.util.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The readable form of a list of objects.
 */
public class ListOfObjectImplTest
{
  @Test
  public void aNullElementIsShownAsNull() {
    ListOfObjectImpl list = new ListOfObjectImpl();
    list.add("a");
    list.add(null);
    assertEquals("ListOfObject[size:2] contains:\n\t0) [a]\n\t1) [null]\n", list.toString());
  }
}
