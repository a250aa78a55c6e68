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

/**
 * Utilities for sorting things.
 */
public class Sorter
{
	public static final String COPYRIGHT =
			"Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register(
			"$Id: Sorter.java,v 1.11 2006/05/09 15:10:56 cuser Exp $");


	/**
	 * Sort a list of Pages based on one or more keys
	 * @param ex the executable used to set up the comparator
	 * @param aPageList property that holds the list of pages to sort
	 * @param aSortKey the name of the properties to sort on
	 * @param aSortOrder true to sort ascending on the corresponding sort key
	 * @param aComparator the names of comparator properties to sort on
	 * @return true if the sort was successful
	 */
	public static boolean sortPageList(Executable ex, ClipboardProperty aPageList, String[] aSortKey,
	  boolean[] aSortOrder, String[] aComparator)
	{
		// Only mode 'L' (page list) can be sorted; the mode is printed before the exception is
		// thrown.
		if ( ((ClipboardPropertyAPI)aPageList).getMode() != 'L')
		{
			System.out.println(((ClipboardPropertyAPI)aPageList).checkMode() + " is not equal to " + 'L');
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "must have mode Page List");
		}
		List list = ((ClipboardPropertyBase)aPageList).getListValues();

		if ( list == null )
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Page list is not specified");
		}
		else if ( list.size() <= 1 )
		{
			// Empty or single-page lists are already sorted, so the remaining arguments are not
			// checked.
			return true;
		}

		if ( aSortKey == null )
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aSortKey", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Sort Keys are not specified");
		}
		else if (aSortKey.length == 0)
		{
			return true;
		}

		PageComparator comp;
		
		// Lightweight lists take the page class from the property definition rather than from the
		// first page.
		if ( aPageList.isLightweight() )
		{
			String className = ((ClipboardPropertyAPI) aPageList).getPropertyInfo().getSpecificEmbeddedPageClass();
			comp = new LightweightPageComparator(aPageList, className, aSortKey, aSortOrder, aComparator);
		}
		else
		{
			String className = aPageList.getPageValue(1).getClassName(); 
			comp = new PageComparator(className, aSortKey, aSortOrder, aComparator);
		}
		
		try
		{
			// Any setup failure is reported as a bad comparator argument, since the comparator
			// names are what setup resolves.
			comp.setup(ex);
		}
		catch (Exception e)
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aComparator", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, String[], boolean[], String[])", "Failed to process comparator list, "+e.toString());
		}

		// If we are operating on a stream property, sort a copy of the page list.
		if ( aPageList instanceof StreamPropertyImpl )
		{
			// Stream-backed lists are sorted on a copy and written back afterwards, leaving the
			// stream's own list untouched.
			list = new ArrayList(list);
		}

		// Collections.sort is stable, so pages that compare equal keep their original order.
		Collections.sort( list, comp );

		// If applicable, re-write the re-ordered page list to the stream.
		if ( aPageList instanceof StreamPropertyImpl )
		{
			((StreamPageImpl) aPageList.getParentPage()).rewriteSortedPageList( ((StreamPropertyImpl) aPageList), list );
		}

		return true;
	}

	/**
	 * Sort a list of Pages based on multiple keys
	 * @param aPageList property that holds a list of pages to sort
	 * @param aStringList list of page string references
	 * @param aSortSpecs sort specifications<br>
	 *   The sort key specifications, a 2-dimensional String array<br>
  	 *   with each element of the 2-dimensional array in the format <code>[ "Key", "A|D", "String|Amount" ]</code>.<br>
	 *   "Key" should be the name of the page's properties or the dot notation from the parent page.<br>
	 *   "A" means Ascending and "D" means Descending sort order and<br>
	 *   "String" refers to sorting the values as strings and "Amount" refers to sort<br>
	 *   the values as number.
	 * @return true if the sort was successful
	 */
	public static boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList,
			String[][] aSortSpecs)
	{
		String aStrDataType;
		String aRefString;
		String aStrData[][];
		ClipboardPage pg;
		int c, index, nSortSpecs;
		int i=0;

		// This overload does not reorder the page list; it appends references such as ".Rows(3)"
		// to aStringList in sorted order.
		if ( ((ClipboardPropertyAPI)aPageList).checkMode() != 'L')
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aPageList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have mode Page List");
		}

		if (aPageList.size() == 0)
		{
			return true;
		}
		// Values are only added to aStringList, so existing entries remain ahead of the new ones.
		if ( ! ( ((ClipboardPropertyAPI)aStringList).isIndistinctList() || ((ClipboardPropertyAPI)aStringList).checkMode() == 'l' ) )
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aStringList", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have mode String List");
		}

		nSortSpecs = aSortSpecs.length;

		if ( nSortSpecs == 0 )
		{
			throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aSortSpecs", "com.lanritec.belvarex.engine.clipboard.Sorter", "sortPageList(ClipboardProperty, ClipboardProperty, String[][])", "must have a size greater than 0");
		}

	  /*
		* Get reference name of Clipboard Page List and the count of rows in Page List.
		*/

		aRefString = aPageList.getReference();
		c = aPageList.size();

		// A single page gives one reference, "(1)", with no key values read.
		if ( c == 1 )
		{
			aStringList.add(aRefString + "(1)");
			return true;
		}

		/*
		* Load aStrData with the sort key values of each row, and the row's index number
		* in the last column to keep track of sorted rows
		*/

		aStrData = new String[c][nSortSpecs+1];

		// Page list indexes are 1-based; the last column records the original index so rows can be
		// traced after swapping.
		for ( i = 0; i < c; i++ )
		{
			pg = aPageList.getPageValue(i + 1);
			for ( index = 0; index < nSortSpecs; index++ )
			{
				aStrData[i][index] = pg.getString( aSortSpecs[index][0] );
			}
			aStrData[i][nSortSpecs] = Integer.toString(i + 1);
		}

	  /* Sort rows in buffer
		* Sort by the least significant key first, ending with the most significant
		*/

		for ( index = nSortSpecs; --index >= 0; )
		{
			// Each spec is indexed as [key, "A" or "D", data type]; any value other than "A" sorts
			// descending.
			aStrDataType = aSortSpecs[index][2] ;

			if ( "A".equalsIgnoreCase( aSortSpecs[index][1] ) )
			{
				// Sorting from least to most significant key works only because each pass is
				// stable: ties keep the order set by earlier passes.
				insertionSort(true,  aStrData, index, aStrDataType);
			}
			else
			{
				insertionSort(false, aStrData, index, aStrDataType);
			}
		}

		String siblingRefString = aRefString.toString();
		for ( i = 0; i < c; i++ )
		{
			aStringList.add(siblingRefString + "(" + aStrData[i][nSortSpecs] + ")");
		}
		return true;

	}


	/**
	 * Sorts the rows of aStrData on the given column, keeping the order of rows with equal values.
	 */
	public static void insertionSort(boolean aSortAscending, String[][] aStrData, int aSortColumn, String aStrDataType)
	{
		// Highest row index, not the row count; with 3 rows the loop visits rows 1 and 2.
		int nDataRows = aStrData.length - 1;
		int nIdx, nIdx2;

		String strTemp;

		for ( nIdx = 1; nIdx <= nDataRows; nIdx++ )
		{
			strTemp = aStrData[nIdx][aSortColumn];
			nIdx2 = nIdx - 1;
			// Strict comparisons leave equal values in place, which keeps the sort stable.
			while ( nIdx2 >= 0 && (aSortAscending ? ( doCompare(aStrData[nIdx2][aSortColumn], strTemp, aStrDataType ) > 0 ) :  ( doCompare(aStrData[nIdx2][aSortColumn], strTemp, aStrDataType) < 0) ) )
			{
				// Whole rows are swapped so the key columns and the index column stay together.
				swap(aStrData, nIdx2, nIdx2 + 1);
				nIdx2--;
			}
		}
	}
	private static int doCompare(String str1,String str2, String aStrDataType)
	{
		String s1; String s2;
		// Case-insensitive comparison of the upper-cased values.
		if( aStrDataType.equalsIgnoreCase("STRING") )
		{
			s1 = new String();
			s2 = new String();
			s1 = StringUtils.toUpperCase(null, str1) ;
			s2 = StringUtils.toUpperCase(null, str2);
			int i = s1.compareTo(s2) ;

			return i;
		}
		else if ( aStrDataType.equalsIgnoreCase("AMOUNT") )
		{
			// Non-numeric text raises NumberFormatException; "10" sorts after "9" here, unlike in
			// string mode.
			int i = compareNumbers(str1, str2);
			return i;
		}
		else if ( aStrDataType.equalsIgnoreCase("DATE") )
		{
			// dates are not compared, so a pass on them leaves the order as it is
			return 0;
		}
		else if ( aStrDataType.equalsIgnoreCase("NUMBER") )
		{
			int i = compareNumbers(str1, str2);
			return i;
		}
		// Any other type always returns 1, which the ascending test treats as
		// out of order.
		return 1;
	}

	private static int compareNumbers(String str1, String str2)
	{
		// Empty or unset values sort before any number.
		boolean e1 = str1 == null || str1.trim().length() == 0;
		boolean e2 = str2 == null || str2.trim().length() == 0;
		if ( e1 || e2 )
		{
			return e1 == e2 ? 0 : (e1 ? -1 : 1);
		}
		return new Double(str1).compareTo(new Double(str2));
	}

	private static void swap(String[][] aStrData, int one, int two)
	{
		// Only the row references are exchanged; the row arrays themselves are not copied.
		String rowTemp[] = aStrData[one];
		aStrData[one] = aStrData[two];
		aStrData[two] = rowTemp;
	}

}
