/*
 * Loads a currency XML resource with XMLReader and checks that an entry without a code is dropped
 * while the US Dollar stays, reachable both by its code and by its number.
 */
package com.lanritec.belvarex.exec.internal.util.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.util.Map;

import org.junit.Test;

public class XMLReaderTest {

  @Test
  public void entriesWithoutCodeAreSkippedAndLeaveOtherCurrenciesAlone() {
    Map<String, CurrencyProperties> currencies =
        new XMLReader().load("com/lanritec/belvarex/exec/internal/util/currency/currencies-without-code.xml");

    assertNotNull(currencies);
    // One currency under two keys, USD and 840, makes the size 2.
    assertEquals(2, currencies.size());
    assertEquals("US Dollar", currencies.get("USD").getCurrencyName());
    assertEquals("USD", currencies.get("840").getCurrencyCode());
    assertEquals(2, currencies.get("USD").getFractionDigits());
  }
}
