/*
 * Orders the rows of a lightweight page list, each row a String array, by several sort keys. The
 * constructor maps every sort key name to a column index once. compare then reads each row's cell
 * for that column, passes the two strings to that key's comparator method, and stops at the first
 * non-zero result, flipping its sign for descending keys. Sort keys, directions and comparator
 * methods are held by PageComparator.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Comparator for sorting lightweight page lists based on queries
 * that use Java comparators. If query requests an ascending sort, this
 * comparator returns result of the comparison; if query requests a descending
 * sort, this comparator returns reverse ordering of the comparison result.
 * If two objects are equal according to comparator's compare() method, the
 * result of comparison returned by this comparator is the result of comparison
 * by the first key not equal to zero, or zero if all keys are equal (in this
 * case sorting order is indeterminate).
 */
public class LightweightPageComparator extends PageComparator 
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  static public final String VERSION = ModuleVersion.register("$Id: LightweightPageComparator.java,v 1.4 2006/05/09 19:09:12 kbrown Exp $");
  
  protected static final LogHelper oLog = new LogHelper(LightweightPageComparator.class);
  
	/**
	 * One column index per sort key, in the same order as mSortKey; compare treats -1 as a key
	 * with no column.
	 */
	private int[] mSortKeyIndex;

  
  /**
   * Constructs comparator for sorting lightweight page lists.
   * @param aLightweightPageList list to be compared
   * @param aClassName class name of list elements (null if class name is implied)
   * @param aSortKey array of sort key names
   * @param aSortOrder array of sort directions (true = ascending, false = descending)
   * @param aComparator array of Java methods (comparators)
   */
  public LightweightPageComparator(ClipboardProperty aLightweightPageList,
                                   String aClassName,
                                   String[] aSortKey,
                                   boolean[] aSortOrder,
                                   String[] aComparator)
	{
		super(aClassName,aSortKey,aSortOrder,aComparator);
		mSortKeyIndex = new int[mSortKey.length];
		for(int i=0; i<mSortKey.length; i++){
			// Resolved once here so that compare does no name lookups per row.
			mSortKeyIndex[i] = ((ClipboardPropertyImpl)aLightweightPageList).findColumnInList(mSortKey[i]);
		}
	}
    
  /**
   * Compares first and second arguments for order. Returns a negative integer, zero, or a positive integer
   * as the first argument is less than, equal to, or greater than the second.
   * 
   * @param aObj1 the first object to be compared
   * @param aObj2 the second object to be compared
   * @return a negative integer, zero, or a positive integer  as the first argument is less than, equal to,
   *         or greater than the second
   * @throws ClassCastException if the arguments are not of the correct class
   */
  public int compare(Object aObj1, Object aObj2) throws ClassCastException
  {
    // comparison result to be returned
    int result = 0;
    // compartor comparison result
    Integer res = IntegerPool.get( 0 );
    // arguments for comparator method(s)
    Object[] args = new Object[2];
		// The casts mean each compared element must be a String array.
		String[] obj1 = (String [])aObj1;
		String[] obj2 = (String [])aObj2;
    // ClassCastException if either argument is null
    if (obj1 == null)
    {
			throw new ClassCastException("First argument is null");
    }
    if (obj2 == null)
    {
			throw new ClassCastException("Second argument is null");
    }
   
    // go through the list of sort keys until result != 0
    for (int idx = 0; idx< mSortKey.length; idx++)
    {		
			String val1 = null;
			// A missing column, a row too short to reach it, or a null cell all compare as "", so
			// such rows sort like empty values.
			if (mSortKeyIndex[idx] != -1 && obj1.length > mSortKeyIndex[idx]) val1 = obj1[mSortKeyIndex[idx]];
			if (val1 == null ) val1 = "";
			String val2 = null;
			if (mSortKeyIndex[idx] != -1 && obj2.length > mSortKeyIndex[idx]) val2 = obj2[mSortKeyIndex[idx]];
			if (val2 == null ) val2 = "";
			// Comparator methods are invoked as static methods with the two strings and must
			// return an Integer; any failure, including a wrong return type, surfaces as
			// ClassCastException.
			args[0] = val1;
      args[1] = val2;
      // get next comparator
      try
      {
        // compare the objects by the next key in the list
        res = (Integer) mComparator[idx].invoke(null, (Object[]) args);
      }
      catch (Exception e)
      {
        // cannot use this comparator
        throw new ClassCastException("Comparator "+mComparator[idx].getName()+" failed: "+e.toString());
      }
      // notice equality flag
			result = res;
      if (result != 0)
      {
        // Example: a comparator returning -3 on a descending key makes compare return 3, so the
        // first row sorts after the second.
        if (mSortOrder[idx])
        {
          return result;
        }
        else
        {
          return -result;
        } // if/else SortOrder[idx]
      } // if result!=0
    } // for idx over all SortKeys
    // Zero comes back only when every key compares equal, leaving the order of such rows to the
    // sort.
    return 0; // all keys are equal
  }
	
  
}
