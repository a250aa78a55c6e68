/*
 * Removes one entry from a cached recent-items list when its string values match every given
 * parameter. The method finds the Declare_pzRecentsCache page and walks its pyRecentListItems. For
 * each item it counts the parameter keys whose value equals the item's value. The first item whose
 * count equals the number of parameters is queued for deletion through the PegaAPI cast of tools
 * and unlinked. The cache's pxUpdateDateTime is then set to the current timestamp.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Iterator;
import java.util.Set;

public class pzDeleteRecentListItem_080401_3121385561555756165
		extends
			pega_uiengine_uielementmodel
		implements
			Function
{
	private static final LogHelper oLog = new LogHelper(
			pega_uiengine_uielementmodel.class);

	/**
	 * args[0] must be the parameter page of match criteria and args[1] the API; the return value
	 * is always null.
	 */
	public Object invoke(Object[] args)
			throws Exception
	{
		pzDeleteRecentListItem08_04_01((ParameterPage) args[0],
				(PublicAPI) args[1]);
		return null;
	}

	public static final void pzDeleteRecentListItem08_04_01(
			ParameterPage deletePageParams, PublicAPI tools)
	{
		ClipboardPage pg_recentsCache = tools
				.findPage("Declare_pzRecentsCache");
		ClipboardProperty cp_recentList = pg_recentsCache
				.getProperty("pyRecentListItems");
		Iterator iter_recentList = cp_recentList.iterator();
		ClipboardProperty cp_recentItem;

		int paramCount = 0;

		// A null or empty parameter page deletes nothing.
		if (deletePageParams != null && deletePageParams.size() > 0)
		{
			while (iter_recentList.hasNext())
			{
				// The count is reset for each item, so matches never carry over from an earlier
				// item.
				paramCount = 0;
				cp_recentItem = (ClipboardProperty) iter_recentList.next();
				ClipboardPage pg_recentItem = cp_recentItem.getPageValue();
				Set deletePageKeys = deletePageParams.keySet();
				Iterator iter_deletePageKeys = deletePageKeys.iterator();

				while (iter_deletePageKeys.hasNext())
				{
					String deleteKey = (String) iter_deletePageKeys.next();

					if (deletePageParams.getString(deleteKey).equals(
							pg_recentItem.getString(deleteKey)))
					{
						paramCount++;
					}
				}

				// Only the first item matching all parameters is removed.
				if (paramCount == deletePageParams.size())
				{
					((PegaAPI) tools).queueRecentsForDelete(pg_recentItem);
					// Example: parameters {a=1, b=2} against an item with a=1 and b=3 give a count
					// of 1, not 2, so that item stays.
					pg_recentItem.getParentProperty().removeFromClipboard();
					DateTimeUtils dateTimeUtils = tools.getDateTimeUtils();
					String currentDateTime = dateTimeUtils
							.getCurrentTimeStamp();
					pg_recentsCache.putString("pxUpdateDateTime",
							currentDateTime);
					// Returning right after the removal keeps the iterator from advancing over the
					// changed list.
					return;
				}
			}
		}
	}

	private static final String[] pzMetadataString = { "pzDeleteRecentListItem",
			"RULE-UTILITY-FUNCTION UIELEMENTMODEL PZDELETERECENTLISTITEM #20191112T070908.011 GMT",
			"08-04-01", "20191112T070908.011 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}
}
