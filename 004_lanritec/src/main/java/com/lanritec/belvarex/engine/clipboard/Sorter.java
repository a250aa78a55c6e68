/*
 * Sorts clipboard page lists in two ways. The first sortPageList reorders the list's own pages
 * with Collections.sort and a PageComparator built from parallel key, order and comparator arrays.
 * When the property is stream-backed, that result is written back through the parent page. The
 * second sortPageList leaves the pages in place and appends one reference per page, such as
 * ref(3), to a string list in sorted order. It does this with a table of extracted key values and
 * one stable insertion sort per sort spec.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sorter
    {
        public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
        public static final String VERSION = ModuleVersion.register("$Id: Sorter.java,v 1.12 2006/06/20 14:05:18 devtwo Exp $");

public Sorter() {
}

public static boolean sortPageList(Executable ex, ClipboardProperty aPageList, String[] aSortKey, boolean[] aSortOrder, String[] aComparator)
{

    // Only mode 'L' (page list) properties are accepted.
    if (((ClipboardPropertyAPI) aPageList).getMode() != 'L') {
                throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])" , "must have mode Page List");
            }
    List list = ((ClipboardPropertyBase) aPageList).getListValues();
    if (list == null) {
        throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])" , "Page list is not specified");
    }
    // Empty and single-element lists count as sorted and return before the key check, so a null
    // aSortKey is rejected only for two or more pages.
    if (list.size() <= 1) {
        return true;
    }
    if (aSortKey == null) {
        throw new InvalidParameterException("aSortKey", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])" , "Sort Keys are not specified");
    }
    if (aSortKey.length == 0) {
        return true;
    }
    PageComparator comp;
    // Lightweight lists take the class from the property's embedded page class. Otherwise the
    // class of the first page is used for the whole list; page indexes start at 1.
    if (aPageList.isLightweight()) {
                String className = ((ClipboardPropertyAPI) aPageList).getPropertyInfo().getSpecificEmbeddedPageClass();
            comp = new LightweightPageComparator(aPageList, className, aSortKey, aSortOrder, aComparator);
    } else {
              String className = aPageList.getPageValue(1).getClassName();
         comp = new PageComparator(className, aSortKey, aSortOrder, aComparator);
    }
    try {
        // Any setup failure is reported as a bad aComparator argument, with the cause's text
        // appended.
        comp.setup(ex);
    } catch(Exception e) {
        throw new InvalidParameterException("aComparator", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])" , (new StringBuffer()).append("Failed to process comparator list, ").append(e.toString()).toString());
    }
    // Stream-backed lists are sorted on a copy, which is then passed to the parent page's
    // rewriteSortedPageList, so the parent must be a StreamPageImpl.
    if (aPageList instanceof StreamPropertyImpl) {
        list = new ArrayList(list);
    }
    Collections.sort(list, comp);
    if (aPageList instanceof StreamPropertyImpl) {
        ((StreamPageImpl) aPageList.getParentPage()).rewriteSortedPageList((StreamPropertyImpl) aPageList, list);
    }
    return true;
}

public static boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList, String[][] aSortSpecs)
{

    if (((ClipboardPropertyAPI) aPageList).checkMode() != 'L') {
      throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])" , "must have mode Page List");
    }

    int numRows = aPageList.size();
    if (numRows == 0) {
      return true;
    }

    if (!((ClipboardPropertyAPI) aStringList).isIndistinctList() && ((ClipboardPropertyAPI) aStringList).checkMode() != 'l') {
      throw new InvalidParameterException("aStringList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])" , "must have mode String List");
    }

    int numCols = aSortSpecs.length;
    if (numCols == 0) {
      throw new InvalidParameterException("aSortSpecs", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])" , "must have a size greater than 0");
    }

    String listRef = aPageList.getReference();

    // With one page the specs are only checked to be non-empty, and the single reference ref(1) is
    // added.
    if (numRows == 1) {
      aStringList.add((new StringBuffer()).append(listRef).append("(1)").toString());
      return true;
    }

    // Each row holds one cell per sort spec plus a last cell with the page's 1-based original
    // position. For 3 pages and 2 specs the table is 3 by 3, and row 0 ends with 1.
    String aStrData[][] = new String[numRows][numCols + 1];

    for (int idxRow = 0; idxRow < numRows; idxRow++)
    {
      ClipboardPage thisPage = aPageList.getPageValue(idxRow + 1);

      for (int idxCol = 0; idxCol < numCols; idxCol++)
      {
        // Spec element 0 names the property read from the page, and element 1 is A for ascending,
        // with any other value sorting descending. Element 2 is the data type passed to doCompare.
        aStrData[idxRow][idxCol] = thisPage.getString(aSortSpecs[idxCol][0]);
      }

      aStrData[idxRow][numCols] = Integer.toString(idxRow + 1);
    }

    // Specs are applied from last to first, and because each pass is stable, earlier specs take
    // priority. With specs Dept then Name, rows are sorted by Name and then by Dept, which keeps
    // Name order within equal Dept values.
    for (int idxCol = numCols; idxCol-- > 0;)
    {
      String aStrDataType = aSortSpecs[idxCol][2];

      if ("A".equalsIgnoreCase(aSortSpecs[idxCol][1]))
        insertionSort(true, aStrData, idxCol, aStrDataType);
      else
        insertionSort(false, aStrData, idxCol, aStrDataType);
    }

    for (int idxRow = 0; idxRow < numRows; idxRow++)
    {
      aStringList.add((new StringBuffer()).append(listRef.toString()).append("(").append(aStrData[idxRow][numCols]).append(")").toString());
    }

    return true;
}

/**
 * Sorts whole rows in place by one column. Each row from index 1 on is swapped backward while its
 * predecessor compares strictly greater (ascending) or strictly less (descending). Equal values
 * stop the walk, so ties keep their order, and the multi-spec sort relies on this.
 */
public static void insertionSort(boolean aSortAscending, String aStrData[][], int aSortColumn, String aStrDataType)
{
  int nDataRows = aStrData.length - 1;

  for (int nIdx = 1; nIdx <= nDataRows; nIdx++) {

    // Get the unsorted bit righ after the most recently sorted stuff
    String strTemp = aStrData[nIdx][aSortColumn];
    for (int nIdx2 = nIdx - 1;
         nIdx2 >= 0 &&
         (aSortAscending ? (doCompare(aStrData[nIdx2][aSortColumn], strTemp, aStrDataType) > 0) :
         (doCompare(aStrData[nIdx2][aSortColumn], strTemp, aStrDataType) < 0));
         nIdx2--) {

      // Just shuffle the pointers to swap the rows.  Pretty painless in Java!
      swap(aStrData, nIdx2, nIdx2+1);

    }
  }
}

  // *******   doCompare *******
  private static int doCompare(String str1, String str2, String aStrDataType)
  {
    int i;
    if (aStrDataType.equalsIgnoreCase("STRING"))
    {
      String temp1 = new String();
      String temp2 = new String();

      // Both values are upper-cased first, so STRING ordering ignores case.
      temp1 = StringUtils.toUpperCase(null, str1);
      temp2 = StringUtils.toUpperCase(null, str2);

      i = temp1.compareTo(temp2);
      return i;
    }
    else if (aStrDataType.equalsIgnoreCase("AMOUNT"))
    {
      // Values are parsed as doubles and compared numerically, fractions included.
      // A non-numeric value throws NumberFormatException.
      Double temp1 = new Double(str1);
      Double temp2 = new Double(str2);
      i =  Double.compare(temp1.doubleValue(), temp2.doubleValue());
      return i;
    }
    else if (aStrDataType.equalsIgnoreCase("DATE"))
    {
      // dates are not compared
      return 0;
    }
    else if (aStrDataType.equalsIgnoreCase("NUMBER"))
    {
      // compare as Integers.
      Double temp1 = new Double(str1);
      Double temp2 = new Double(str2);
      // Values are parsed as doubles and truncated to int before subtracting, so 2.9 and 2.1
      // compare equal (2 - 2 = 0).
      i =  temp1.intValue() - temp2.intValue();
      return i;
    }
    else
    {
      return 1;
    }

  }

  // *******   swap   *******
  private static void swap(String aStrData[][], int one, int two)
  {
    // Only row references are exchanged, so a row's key cells and position cell move together.
    String[] rowTemp = aStrData[one];
    aStrData[one] = aStrData[two];
    aStrData[two] = rowTemp;
  }

}
