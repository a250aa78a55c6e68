/*
 * Sorts two-column string rows on their first column as NUMBER or AMOUNT with
 * SorterImpl.insertionSort, in place. The second column labels each row, so the asserts read the
 * resulting order from it. Every call passes true, and the expected orders are ascending.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rows sorted on a numeric key column: keys that differ only in their fractions, and rows with no
 * value for the key.
 */
public class SorterImplTest
{
  @Test
  public void rowsWithAnEmptyNumberOrAmountKeySortFirst()
  {
    for (String type : new String[] { "NUMBER", "AMOUNT" })
    {
      // Compared as text, "12" would come before "3.5". By value the order is the empty key, then
      // 3.5, then 12.
      String[][] rows = { { "12", "1" }, { "", "2" }, { "3.5", "3" } };

      SorterImpl.insertionSort(true, rows, 0, type);

      assertEquals(type, "2", rows[0][1]);
      assertEquals(type, "3", rows[1][1]);
      assertEquals(type, "1", rows[2][1]);
    }
  }

  @Test
  public void numberKeysDifferingOnlyInTheirFractionsSortByValue()
  {
    // 4.9 and 4.1 share the integer part, so 4.1 can come first only if the fraction is compared.
    String[][] rows = { { "4.9", "1" }, { "4.1", "2" } };

    SorterImpl.insertionSort(true, rows, 0, "NUMBER");

    assertEquals("2", rows[0][1]);
    assertEquals("1", rows[1][1]);
  }
}
