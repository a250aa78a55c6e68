/*
 * Looks up one entry in the list of recent items kept on the "Declare_pzRecentsCache" page and
 * returns that entry's page, or null. The entry is chosen by one of three criteria, taken in
 * priority order: the record key, the content ID, or a position in the list. The screen-context
 * flag is read from the "isMDC" parameter of the current thread's PublicAPI.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class pzGetRecentItem_080301_2503179663545376831 extends pega_uiengine_uielementmodel implements com.lanritec.belvarex.pub.runtime.Function
{
	 private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_uielementmodel.class);
	public Object invoke(Object[] parameterSlots) throws Exception {
		com.lanritec.belvarex.pub.clipboard.ClipboardPage pzReturnValue = 
pzGetRecentItem08_03_01((String)parameterSlots[0],(String)parameterSlots[1],(Integer)parameterSlots[2]);
		return (pzReturnValue);
	}
	/**
	 * A record key that passes the pattern test wins over a content ID, and either wins over the
	 * index. When none of the three is usable the method returns null before touching the thread
	 * or the cache.
	 */
	public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzGetRecentItem08_03_01(final String pyRecordKey, final String pyContentID, final int pyIndex)
	{
		String strSearchKey=null;
		String strSearchValue=null;

		// Keys made only of dashes, digits and dots followed by a final "T" are skipped, so the
		// content ID is tried next. For example "-12.5T" and "T" are skipped, while "ABC-1" is
		// searched as a record key.
		if(pyRecordKey!=null&&!pyRecordKey.matches("[-]*[0-9.]*T"))
		{
			strSearchKey="pyRecordKey";
			strSearchValue=pyRecordKey;
		}
		else if(pyContentID != null)
		{
			strSearchKey="pyContentID";
			strSearchValue=pyContentID;
		}
		else if(pyIndex > 0)
		{
			// strSearchKey stays null here, and the later branch tests for that null to tell an
			// index lookup apart from a property match.
			strSearchValue = pyIndex + "";
		}
		else
		{
			return null;
		}
		PublicAPI tools=null;
		PRThread thisThread=ThreadContainer.get();
		if(thisThread != null)
		{
			tools=thisThread.getPublicAPI();
		}
		boolean isMDC="true".equalsIgnoreCase(tools.getParamValue("isMDC"));
		ClipboardPage recentItemPage=null;
		ClipboardPage d_pzRecentsCache=tools.findPage("Declare_pzRecentsCache",true);	
		if(d_pzRecentsCache != null && tools != null)
		{
			ClipboardProperty pyRecentListItems=d_pzRecentsCache.getIfPresent("pyRecentListItems");
			if(pyRecentListItems != null && pyRecentListItems.size() > 0)
			{
				if(strSearchValue != null && strSearchKey != null)
				{
					String strRecentValue;
					Iterator recentsItr=pyRecentListItems.iterator();
					while(recentsItr.hasNext())
					{
						recentItemPage=((ClipboardProperty)recentsItr.next()).getPageValue();
						strRecentValue=recentItemPage.getStringIfPresent(strSearchKey);
						// The match ignores case, and the first matching entry wins; if no entry
						// matches, the loop ends and the method falls through to null.
						if(strRecentValue != null && strRecentValue.equalsIgnoreCase(strSearchValue))
						{
							return recentItemPage;
						}
					}
				}
				else if(strSearchValue != null && strSearchKey == null)
				{
					// Index 1 picks the first entry whose pyIsMDC flag agrees with the current
					// isMDC setting. A missing pyIsMDC counts as false, so it matches when isMDC
					// is false; if nothing agrees, the result is null.
					if(pyIndex == 1)
					{
						//scans through recents list to return first item matching screen context
						Iterator recentsItr=pyRecentListItems.iterator();
						boolean recentItemIsMDC;
						while(recentsItr.hasNext())
						{
							recentItemPage=((ClipboardProperty)recentsItr.next()).getPageValue();
							recentItemIsMDC="true".equalsIgnoreCase(recentItemPage.getStringIfPresent("pyIsMDC"));
							if((isMDC && recentItemIsMDC) || (!isMDC && !recentItemIsMDC))
							{
								return recentItemPage;
							}
						}
					}
					else
					{
						//treats pyIndex literally
						return pyRecentListItems.getPageValue(pyIndex);
					}
				}
			}
		}
		return null;
	}

	private static final String[] pzMetadataString = new String[] {
		"pzGetRecentItem",
		"RULE-UTILITY-FUNCTION UIELEMENTMODEL PZGETRECENTITEM #20190227T193407.900 GMT",
		"08-03-01",
		"20190227T193407.900 GMT",
		"Pega-UIEngine",
		"Final"
	};
	public final String [] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String [] { pzMetadataString[4], pzMetadataString[2] };
	}
}
