package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.Sorter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class SorterImpl {

  private static final String VERSION = ModuleVersion.register("$Id: SorterImpl.java 205341 2016-07-26 15:41:49Z SamExample $");

  /**
   * Sort a Page List using comparators.
   */
  public static boolean sortPageList(IExecutable ex, ClipboardProperty aPageList, String[] aSortKey, boolean[] aSortOrder, String[] aComparator) {

    // filter out invalid parameters....

    if (((ClipboardPropertyAPI)aPageList).getMode() != 'L')
      throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(IExecutable, ClipboardProperty, String[], boolean[], String[])",
        ((ClipboardPropertyAPI)aPageList).getName() + " (class: " + aPageList.getClass().getName() + ") is of mode " + ((ClipboardPropertyAPI)aPageList).getModeName() + " (mode: " + ((ClipboardPropertyAPI)aPageList).getMode() + ") and must be of mode Page List");

    // An empty or one-page list is already sorted; this returns before the sort keys are checked,
    // so null keys are accepted here.
    if (aPageList.size() <= 1) {
      return true;
    }

    boolean isVirtual = ((ClipboardPropertyAPI)aPageList).isVirtualProperty();

    if (aSortKey == null)
      throw new InvalidParameterException("aSortKey", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Sort Keys are not specified");

    if (aSortKey.length == 0)
      return true;

    // now sort the page list...

    String[] aAtomicNameKeys = new String[aSortKey.length];
    PageComparator comp;

    // Lightweight lists store pages as String arrays and need their own comparator, built from the
    // list's embedded page class.
    if (aPageList.isLightweight()) {
      String className = ((ClipboardPropertyAPI)aPageList).getPropertyInfo().getSpecificEmbeddedPageClass();
      comp = new LightweightPageComparator(aPageList, className, aSortKey, aSortOrder, aComparator);
    } else if (isVirtual) { 
      String[] classNames = new String[aSortKey.length];
      for (int i=0; i<aSortKey.length; i++) {
        VirtualClipboardPropertyImpl vpi;
        if (aPageList instanceof VirtualClipboardPropertyImpl) {
          // For a virtual list the sort key's property is read from the first page, since
          // positions are 1-based.
          vpi = (VirtualClipboardPropertyImpl)((VirtualClipboardPropertyImpl)aPageList).getPageValue(1).getProperty(aSortKey[i]);
        }
        else {
          vpi = (VirtualClipboardPropertyImpl)((ClipboardPropertyBase)aPageList).getVirtualProperty(aSortKey[i]);
        }
        if (vpi != null) {
          String parentName = null;
          if (vpi.getMode() == 's') {
            // use the class of the page holding the property, and the name of a parent list if there is one
            classNames[i] = vpi.getParentPage().getClassName();
            ClipboardProperty parentProp = vpi.getParentProperty();
            // A scalar within a value list or group is sorted by the name of its parent list or
            // group, not its own name.
            if (parentProp != null && (parentProp.getMode() == 'l' || parentProp.getMode() == 'g')) { 
              parentName = parentProp.getName();
            }
          } else {
            classNames[i] = vpi.getClassName();
          }
          aAtomicNameKeys[i] = parentName!=null ? parentName : vpi.getName();
        } else {
          aAtomicNameKeys[i] = aSortKey[i];
          // An unresolved key falls back to its raw name and the first page's class.
          classNames[i] = aPageList.getPageValue(1).getClassName();
        }
        // The key is changed in place in the caller's array to a leading-dot form, which the
        // virtual-list sort and any fail-safe re-sort below then reuse.
        if (!aSortKey[i].startsWith("."))
          aSortKey[i] = StringUtils.concat(0, ".", aSortKey[i]);
      }
      comp = new PageComparator(classNames, aAtomicNameKeys, aSortOrder, aComparator);
    } else {
      String className = aPageList.getPageValue(1).getClassName();
      comp = new PageComparator(className, aSortKey, aSortOrder, aComparator);
    }

    try {
      comp.setListToSort(aPageList);
      comp.setup(ex);
    } catch (Exception e) {
      throw new InvalidParameterException("aComparator", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Failed to process comparator list, "+e.toString(), e);
    }

    // Lists that are not virtual, associations or references are sorted in place with the
    // inference engine off; associations and references are sorted through a copied array.
    if (isVirtual && aPageList instanceof ClipboardPropertyBase) {
      ((ClipboardPropertyBase)aPageList).sortVirtualPageList(aSortKey, comp.mSortOrder, comp.mComparator);
    } else if (!((ClipboardPropertyAPI)aPageList).isDefinedAsAssociation() && !aPageList.isDefinedAsReference()) {
      if (((ClipboardPropertyAPI)aPageList).isNewGenProperty())
        ((ClipboardPropertyAPI)aPageList).expandStream();
      collectionsSortWithInferenceEngineDisabled(ex, comp, getListValuesToSort(aPageList));
    } else {
      java7CollectionsSort(getListValuesToSort(aPageList), comp);
    }

    // Set the subscripts, unless the list is read-only or holds a reference

    if (ClipboardPageBase.gAutoListSubscript && !aPageList.isReadOnly() && !aPageList.hasReference())
      setListSubscripts(aPageList);

    // Page order has changed, so the by-key index is rebuilt after subscripts are set.
    if (aPageList instanceof ClipboardPropertyBase)
      ((ClipboardPropertyBase)aPageList).reindexPagesByKeys();

    if (((ClipboardPropertyAPI)aPageList).isNewGenProperty()) {
      ClipboardPropertyAPI failSafeProp = ((ClipboardPropertyAPI)aPageList).getFailSafeProperty();
      // The fail-safe copy is sorted with the same keys, so it stays in the same order as the
      // primary list.
      if (failSafeProp != null)
        sortPageList(ex, failSafeProp, aSortKey, aSortOrder, aComparator);
    }
    return true;
  }
  
  private static List getListValuesToSort(ClipboardProperty aPageList) {
    List list;
    if (aPageList instanceof VirtualClipboardPropertyImpl)
      list = ((VirtualClipboardPropertyImpl)aPageList).getListValues();
    else
      list = ((ClipboardPropertyAPI)aPageList).getListValues();
    if (list == null)
      throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Page list is not specified");

    return list;
  }
  
  private static void collectionsSortWithInferenceEngineDisabled(IExecutable ex, PageComparator comp, List list) {
    boolean infEngStatus;
    // Uses the executable's thread if there is one, else the current thread; with no thread the
    // sort runs without touching engine state.
    IPRThread thread = (ex != null) ? (IPRThread)ex.getThread() : (IPRThread)ThreadContainer.get();
    infEngStatus = (thread != null) ? thread.getInferenceEngineEnabled() : false;

    if (thread != null)
      thread.setInferenceEngineEnabled(false);

    try {
      // The inference engine is turned off while sorting and then restored to its earlier state
      // even if the sort throws.
      Collections.sort(list, comp);
    }
    finally {
      if (thread != null)
        thread.setInferenceEngineEnabled(infEngStatus);
    }
  }

  /**
   * Sorts a copy and writes each element back through set(), which replaces elements in place
   * instead of rebuilding the list.
   */
  private static void java7CollectionsSort(List aList, PageComparator aComp) {
    // sort a copy of the values, then write them back through the list iterator
    Object[] tempArr = aList.toArray();
    Arrays.sort(tempArr, aComp);
    ListIterator i = aList.listIterator();
    for (int j=0; j<tempArr.length; j++) {
      i.next();
      i.set(tempArr[j]);
    }
  }

  /**
   * Sets the 1-based list subscript on every page of a sorted list: pxListSubscript on regular pages,
   * the first element on lightweight pages.
   */
  private static void setListSubscripts(ClipboardProperty aPageList) {
    if (aPageList.isLightweight()) {
      Iterator iter = aPageList.iterator(); // a lightweight list hands out its pages as String[]
      int i = 1;
      while (iter.hasNext()) {
        try {
          String[] lightPage = (String[])iter.next();
          // Element 0 of a lightweight page holds its list subscript.
          lightPage[0] = Integer.toString(i);
          i++;
        }
        catch (Exception ex) {
          // should never occur
          System.out.println(ex.getMessage());
        }
      }
    } else{
      Iterator<ClipboardProperty> iter = aPageList.iterator();
      int i = 1;
      while (iter.hasNext()) {
        try {
          ClipboardProperty prop = iter.next();
          prop.getPageValue().putString("pxListSubscript", Integer.toString(i));
          i++;
        }
        catch (Exception ex) {
          // should never occur
          System.out.println(ex.getMessage());
        }
      }
    }
  }


  /**
   * Sort a Page List.
   * This method will sort the page list based on the specified sort key.
   * For example, the mapped string property from the pages in aPageList
   *   could be something like this:
   *
   *  Pages in Page List
   *   Page 1:  AccountNumber  [1234]  LoanBalance [4000]
   *   Page 2:  AccountNumber  [5678]  LoanBalance [8000]
   *   Page 3:  AccountNumber  [2345]  LoanBalance [6000]
   *   Page 4:  AccountNumber  [8888]  LoanBalance [5000]
   *
   * The resulting numeric String list (aStringList) would then look like this
   *   depending on what the specified sort keys where. In this example, aSortSpecs
   *  will have the following values:
   *
   *  aSortSpecs[0][0] = "LoanBalance"
   *  aSortSpecs[0][1] = "D"
   *  aSortSpecs[0][2] = "NUMBER"
   *
   *  StringList after sorting: in descending order by LoanBalance
   *    [ Page List(2)
   *      Page List(3)
   *      Page List(4)
   *      Page List(1)
   *    ]
   */
  public static boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList, String[][] aSortSpecs) {

    // filter out invalid parameters....

    if (((ClipboardPropertyAPI)aPageList).checkMode() != 'L') {
      throw new InvalidParameterException("aPageList", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have mode Page List");
    }

    int numRows = aPageList.size();
    // An empty list adds nothing and returns before aStringList and aSortSpecs are checked.
    if (numRows == 0) {
      return true;
    }

    if (!((ClipboardPropertyAPI)aStringList).isIndistinctList()  && ((ClipboardPropertyAPI)aStringList).checkMode() != 'l' )
      throw new InvalidParameterException("aStringList", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have mode String List");
    
    int numCols = aSortSpecs.length;
    if (numCols == 0) {
      throw new InvalidParameterException("aSortSpecs", "com.lanritec.belvarex.data.internal.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have a size greater than 0");
    }

    String listRef = aPageList.getReference();

    // One page adds the entry list(1) without reading any sort values or data types.
    if (numRows == 1) {
      aStringList.add(listRef + "("+ "1"  +")");
      return true;
    }

    // One row per page: the values of the sort columns, followed by a last
    //   column holding the page's original 1-based position in the list.
    String[][] aStrData = new String[numRows][numCols+1];

    for (int idxRow=0; idxRow<numRows; idxRow++) {
      ClipboardPage thisPage =  aPageList.getPageValue(idxRow+1);
      for (int idxCol=0; idxCol<numCols; idxCol++) {
        aStrData[idxRow][idxCol] = thisPage.getString(aSortSpecs[idxCol][0]) ;
      }

      aStrData[idxRow][numCols] = Integer.toString(idxRow+1);
    }

    /*
     * Sort String column by column
     * Example: 5 columns, 9 rows of data arranged like this:
     *
     *   Col1  Col2  Col3  Col4  Col5
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 0
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 1
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 2
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 3
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 4
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 5
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 6
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 7
     * { cncw ,cncw ,cncw ,cncw ,cncw } <- row 8
     *
     * First we sort the Col5, then Col4, then Col3, etc
     */



    int idxCol = numCols ;
    // Columns are sorted last to first; a stable sort keeps earlier ties, so column 0 decides
    // first. Example: sorting by B and then by A gives A-major order, ties broken by B.
    while( idxCol-- >0) {

      String aStrDataType =  aSortSpecs[idxCol][2];

      /*
       * At this stage, we sort each column of properties.
       */
      if ("A".equalsIgnoreCase(aSortSpecs[idxCol][1])) {
        // Sort array in ascending order
        insertionSort(true, aStrData, idxCol, aStrDataType);
      } else {
        insertionSort(false, aStrData, idxCol, aStrDataType);
      }
    }
    // Fill the StringList with the string array
    for (int idxRow=0; idxRow<numRows; idxRow++) {
      // The last column still holds each page's original position, so the output lists pages in
      // sorted order.
      aStringList.add(listRef.toString() + "("+ aStrData[idxRow][numCols]  +")");
    }

    return true;
  }

  /**
   * Stable insertion sort of the rows of aStrData on the given column.
   */
  public static void insertionSort(boolean aSortAscending, String[][] aStrData, int aSortColumn, String aStrDataType) {

    // Swaps only adjacent rows and stops when a comparison is not strictly out of order, which
    // keeps equal rows in their existing order.
    int nDataRows = aStrData.length - 1;  // index of the last row
    int nIdx = 0;
    int nIdx2 = 0;
    String strTemp;

    /* for EACH row  in the array */
    for (nIdx=1; nIdx <= nDataRows; nIdx++) {
      // The row being placed travels down by swaps, and strTemp keeps its key for the comparisons.
      strTemp = aStrData[nIdx][aSortColumn];
      /* while next data item less than current data item */
      for(nIdx2 = nIdx-1; (nIdx2 >= 0) &&
            (aSortAscending? (doCompare(aStrData[nIdx2][aSortColumn],strTemp,aStrDataType) > 0)
                : (doCompare(aStrData[nIdx2][aSortColumn],strTemp,aStrDataType) < 0)) ; nIdx2 = nIdx2 - 1) {
        swap(aStrData, nIdx2, nIdx2+1);
      }
    } // next row loop
  } // insertionSort


  private static int doCompare(String str1, String str2, String aStrDataType) {

    // If the data type is a String, we compare Uppercase
    // since we don't have much choice when it come to sort
    // case sensitive strings.
    if ( aStrDataType.equalsIgnoreCase("STRING") ) {
      // Strings compare case-insensitively by uppercasing both values first.
      String s1 ="";
      String s2 ="";
      s1 = com.lanritec.belvarex.pub.util.StringUtils.toUpperCase((Locale)null,str1);
      s2 = com.lanritec.belvarex.pub.util.StringUtils.toUpperCase((Locale)null,str2);
      int i = s1.compareTo(s2);
      return i;
    } else if ( (aStrDataType.equalsIgnoreCase("AMOUNT") || aStrDataType.equalsIgnoreCase("NUMBER"))
        && (isEmpty(str1) || isEmpty(str2)) ) {
      // Empty or unset values sort before any number.
      return isEmpty(str1) == isEmpty(str2) ? 0 : (isEmpty(str1) ? -1 : 1);
    } else if (  aStrDataType.equalsIgnoreCase("AMOUNT") ) {
      Double d1 = new Double( str1 ) ;
      Double d2 = new Double( str2 ) ;
      // Values are compared numerically, fractions included; non-numeric text throws
      // NumberFormatException.
      int i = Double.compare(d1.doubleValue(), d2.doubleValue());
      return i;
    } else if (  aStrDataType.equalsIgnoreCase("DATE") ) {
      // To be implemented; dates compare equal, so a pass on them leaves the order as it is.
      return 0;
    } else if (  aStrDataType.equalsIgnoreCase("NUMBER") ) {
      Double d1 = new Double( str1 ) ;
      Double d2 = new Double( str2 ) ;
      int i = Double.compare(d1.doubleValue(), d2.doubleValue());
      return i;
    }
    // Unknown types always return 1, so ascending sorts treat each earlier row as greater and move
    // every row to the front.
    return 1;
  }

  private static boolean isEmpty(String aValue) {
    return aValue == null || aValue.trim().length() == 0;
  }

  private static void swap(String[][] aStrData, int one, int two) {
    String[] rowTemp = aStrData[one];
    aStrData[one] = aStrData[two];
    aStrData[two] = rowTemp ;
  }
  
  
/**
 * Instance adapter that exposes the static sort methods through Sorter.StaticI.
 */
public static class StaticHelper implements Sorter.StaticI {

  @Override
public void insertionSort(boolean aSortAscending, String[][] aStrData, int aSortColumn, String aStrDataType) {
    SorterImpl.insertionSort(aSortAscending, aStrData, aSortColumn, aStrDataType);
  }

  @Override
public boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList, String[][] aSortSpecs) {
    return SorterImpl.sortPageList(aPageList, aStringList, aSortSpecs);
  }

  @Override
public boolean sortPageList(IExecutable ex, ClipboardProperty aPageList, String[] aSortKey, boolean[] aSortOrder, String[] aComparator) {
    return SorterImpl.sortPageList(ex, aPageList, aSortKey, aSortOrder, aComparator);
  }

}


}
