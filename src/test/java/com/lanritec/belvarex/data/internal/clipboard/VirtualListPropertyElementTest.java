package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The validity check of one element of a virtual page list.
 */
public class VirtualListPropertyElementTest
{
  @Test
  public void anElementWithoutErrorsIsNotBad()
  {
    VirtualListPropertyElement element = new VirtualListPropertyElement(new VirtualClipboardPageImpl("Data-Sample", "pxResults", null));
    assertFalse(element.isBad());
  }
}
