/*
 * Exposes static sorting entry points that pass every call, arguments unchanged, to one StaticI
 * implementation and return its result; the class holds no sorting logic of its own.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class Sorter
{
	private static final String VERSION = ModuleVersion.register("$Id: Sorter.java 16561 2011-11-02 14:00:45Z DevUserA $");

    /**
     * Fetched once during class initialization from PREngineProvider.getData(), so every later
     * call uses that same implementation; an exception here makes class initialization fail.
     */
    private static StaticI si = PREngineProvider.getData().getSorterStaticCaller();

	public static void insertionSort(boolean aSortAscending, String[][] aStrData, int aSortColumn, String aStrDataType)
	{
		si.insertionSort(aSortAscending, aStrData, aSortColumn, aStrDataType);
	}


	public static boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList, String[][] aSortSpecs)
	{
		return si.sortPageList(aPageList, aStringList, aSortSpecs);
	}




	public static boolean sortPageList(IExecutable ex, ClipboardProperty aPageList, String[] aSortKey, boolean[] aSortOrder, String[] aComparator)
	{
		return si.sortPageList(ex, aPageList, aSortKey, aSortOrder, aComparator);
	}


    /**
     * Each method mirrors a static method above with the same signature, including both
     * sortPageList overloads.
     */
    public interface StaticI {
    	void insertionSort(boolean aSortAscending, String[][] aStrData, int aSortColumn, String aStrDataType);
    	boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aStringList, String[][] aSortSpecs);
    	boolean sortPageList(IExecutable ex, ClipboardProperty aPageList, String[] aSortKey, boolean[] aSortOrder, String[] aComparator);
    }

}
