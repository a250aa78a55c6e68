package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 *
 * Compares rows of a lightweight page list, each represented as an array of string
 * values, by the columns of the sort key.
 *
 */
public class LightweightPageComparator extends PageComparator
{
  private static final String VERSION = ModuleVersion.register( "$Id: LightweightPageComparator.java 594 2009-10-05 15:50:04Z devuser2 $" );

  protected static final LogHelper oLog = new LogHelper(LightweightPageComparator.class);

  /**
   * This array contains the positions of the sort key columns within a row
   * of the lightweight page list; -1 marks a column that is not part of the row.
   */
  private int[] mSortKeyIndex = new int[mSortKey.length];

  public LightweightPageComparator( ClipboardProperty aLightweightPageList, String aClassName, String[] aSortKey, boolean[] aSortOrder, String[] aComparator ){

    super(aClassName,aSortKey,aSortOrder,aComparator);

    // find the indexes of the sort columns within
    // a row of the lightweight page list

    for(int i=0;i<mSortKey.length;i++){
      // A -1 result means the column is not in the row; compare then treats it as an empty string.
      mSortKeyIndex[i] = ((ClipboardPropertyImpl)aLightweightPageList).findColumnInList(mSortKey[i]);
    }
  }

  /**
   * Compares only those values of the row that represent the properties
   * of the sort key.
   * @param a value list that represents a row of a lightweight virtual list
   * @param b value list that represents a row of a lightweight virtual list
   * @return zero if the rows are equal on all sort key columns; otherwise the result
   * of the first differing column's comparator, negated for descending order.
   */
  @Override
  public int compare(Object a, Object b) throws ClassCastException
  {
    int result = 0;
    Integer res = IntegerPool.get(0);
    Object[] args = new Object[2];
    int idx;

    // Rows are expected as String arrays; any other type throws ClassCastException here.
    String[] rowA = (String[])a;
    String[] rowB = (String[])b;

    // Null rows are reported as ClassCastException, the only exception compare declares.
    if (rowA == null)
      throw new ClassCastException("First argument is null");
    if (rowB == null)
      throw new ClassCastException("Second argument is null");

    String val1, val2;

    for (idx = 0; idx < mSortKey.length; idx++){

      val1 = null;
      // Missing columns and rows too short for the index both compare as "", so they sort next to
      // empty values rather than failing.
      if( mSortKeyIndex[idx] == -1 ){
        val1 = null;                      // if the column is not a part of the results, treat as null value
      }
      else if( rowA.length > mSortKeyIndex[idx] ){
        val1 = rowA[mSortKeyIndex[idx]];  // if the index is within the bounds of the value list
      }
      if (val1 == null)
      {
        val1 = "";
      }

      val2 = null;
      if( mSortKeyIndex[idx] == -1 ){
        val2 = null;                      // if the column is not a part of the results, treat as null value
      }
      else if( rowB.length > mSortKeyIndex[idx] ){
        val2 = rowB[mSortKeyIndex[idx]];  // if the index is within the bounds of the valuelist
      }
      if (val2 == null)
      {
        val2 = "";
      }

      args[0] = val1;
      args[1] = val2;

      try
      {
        // Comparators are static methods taking two strings and returning an Integer; any failure,
        // including a null return, becomes a ClassCastException.
        res = (Integer)mComparator[idx].invoke(null, args);
      }
      catch (Exception e)
      {
        throw new ClassCastException("Comparator " + mComparator[idx].getName() + " failed: " + e.toString());
      }

      result = res.intValue();

      // The first differing key decides; false in mSortOrder negates the result for descending
      // order.
      if (result != 0)
      {
        if ( mSortOrder[idx] )
          return result;
        else
          return -result;
      }
    }

    return 0;
  }

}
