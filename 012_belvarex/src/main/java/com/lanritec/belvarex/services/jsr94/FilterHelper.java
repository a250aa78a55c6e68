/*
 * Keeps the elements of a list that a JSR 94 ObjectFilter accepts, where a non-null result from
 * the filter counts as acceptance. A new list is built in the input order, and the input list
 * itself is only read.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

import javax.rules.ObjectFilter;

/** Filter helper.
 */
public class FilterHelper
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: FilterHelper.java,v 1.3 2006/04/26 21:10:34 asmith Exp $");
    private static final LogHelper oLog = new LogHelper(FilterHelper.class);

	/** Returns the objects for which the filter returns a non-null result.
	 */
	public static List filter(List aObjects, ObjectFilter aFilter)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("filter() - Start");
		}

		// A null list or filter is logged and rejected with an IllegalArgumentException that
		// carries no message.
		if ((aObjects == null) || (aFilter == null))
		{
			oLog.error("filter() - Argument passed can't be null");
			throw new IllegalArgumentException();
		}

		List objList = new ArrayList();

		int size = aObjects.size();
		for (int count = 0; count < size; count++)
		{
			Object obj = aFilter.filter(aObjects.get(count));
			if (obj != null)
			{
				// The original element is kept, not what the filter returned: a filter mapping "a"
				// to "A" still keeps "a". An empty input gives an empty list.
				objList.add(aObjects.get(count));
			}
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("filter() - End");
		}

		return objList;
	}
}
