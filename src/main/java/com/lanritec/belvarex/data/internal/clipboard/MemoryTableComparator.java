/*
 * Orders in-memory table rows, each a List of column values, by a sequence of sort columns.
 * compare walks the parallel arrays mSortKey, mSortKeyNames, mSortOrder and mComparator by
 * position. For each column it turns both rows' values into strings and calls that column's static
 * comparator method. The first nonzero result decides, negated for descending order, and rows
 * equal on every compared column yield zero.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.NativeDataHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;

public class MemoryTableComparator implements Comparator
{
  private static final String VERSION = ModuleVersion.register( "$Id: MemoryTableComparator.java 203249 2016-07-13 10:06:34Z devuser3 $" );

  protected static final LogHelper oLog = new LogHelper(MemoryTableComparator.class);

  /**
   * Column positions within a row; a negative entry skips that key. All four arrays are indexed
   * together and must be at least as long as this one.
   */
  int[]         mSortKey;
  String[]      mSortKeyNames;
  boolean[]     mSortOrder;
  /**
   * Static methods that take two string arguments and return an Integer; they are invoked with a
   * null target.
   */
  Method[]      mComparator;

  public MemoryTableComparator(
    int[] aSortKey,
    String[] aSortKeyNames,
    boolean[] aSortOrder,
    Method[] aComparator )
  {
    mSortKey        = aSortKey;
    mSortOrder      = aSortOrder;
    mSortKeyNames   = aSortKeyNames;
    mComparator     = aComparator;
  }

  @Override
  public int compare(Object a, Object b) throws ClassCastException
  {
    int result = 0;
    Integer res = IntegerPool.get(0);
    Object[] args = new Object[2];
    int idx;
    Object val1;
    Object val2;
    List<Object> pageA = (List<Object>)a;
    List<Object> pageB = (List<Object>)b;
    if (pageA == null)
      throw new ClassCastException("First argument is null");
    if (pageB == null)
      throw new ClassCastException("Second argument is null");
    for (idx = 0; idx < mSortKey.length; idx++)
    {
      // Example: keys {2, -1} compare only column 2, so if that column ties the result is zero.
      if (mSortKey[idx] < 0)
        continue; //skip this comparison (key col not exists)
      val1 = pageA.get(mSortKey[idx]);
      val2 = pageB.get(mSortKey[idx]);
      // Unlike a skipped column, a null value is an error here rather than a value to compare.
      if (val1 == null)
        throw new ClassCastException("Value of the sort key " + idx + " in the first argument is null");
      if (val2 == null)
        throw new ClassCastException("Value of the sort key " + idx + " in the second argument is null");
      if ( val1 instanceof VirtualClipboardPropertyImpl )
      {
        // A virtual property's value is read by loading this row into the parent page's results
        // property and then reading the named property from that page, so the load must come
        // first. The later load for pageB replaces it, which is harmless because args[0] already
        // holds a string.
        ClipboardPropertyBase resultsProp = ((VirtualClipboardPageImpl)((VirtualClipboardPropertyImpl)val1).getParentPage()).getResultsProperty();
        resultsProp.loadRow(pageA);
        args[0] = ((VirtualClipboardPropertyImpl)val1).getParentPage().getString( mSortKeyNames[idx] );
      }
      else if ( val1 instanceof NativeDataHolder )
      {
        args[0] = ((NativeDataHolder)val1).getStringValue();
      } else if(!(val1 instanceof String)) {
    	  // Any other non-string value is formatted as text, type 'T', before comparison.
    	  args[0] = PRStringFormat.anyToPega('T', val1);
      } else {
    	  args[0] = val1;
      }
      if ( val2 instanceof VirtualClipboardPropertyImpl )
      {
        ClipboardPropertyBase resultsProp = ((VirtualClipboardPageImpl)((VirtualClipboardPropertyImpl)val2).getParentPage()).getResultsProperty();
        resultsProp.loadRow(pageB);
        args[1] = ((VirtualClipboardPropertyImpl)val2).getParentPage().getString( mSortKeyNames[idx] );
      }
      else if ( val2 instanceof NativeDataHolder )
      {
        args[1] = ((NativeDataHolder)val2).getStringValue();
      } else if(!(val2 instanceof String)) {
    	  args[1] = PRStringFormat.anyToPega('T', val2);
      } else {
    	  args[1] = val2;
      }



      try
      {
        res = (Integer)mComparator[idx].invoke(null, args);
      }
      catch (Exception e)
      {
        // Any failure of the reflective call, including an exception thrown by the comparator
        // itself, is reported as ClassCastException.
        throw new ClassCastException("Comparator " + mComparator[idx].getName() + " failed: " + e.toString());
      }

      result = res;

      if (result != 0)
      {
        // mSortOrder true means ascending; for example, a comparator result of 1 with false
        // returns -1.
        if ( mSortOrder[idx] )
          return result;
        else
          return -result;
      }
    }

    return 0;
  }
}
