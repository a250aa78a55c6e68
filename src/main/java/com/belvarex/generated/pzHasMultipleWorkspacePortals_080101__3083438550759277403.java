/*
 * Reports whether the current thread's page lists more than one portal whose category is
 * workspace. invoke ignores its arguments, calls the static check and boxes the boolean. The check
 * gets the PublicAPI from the thread bound to the caller, reads the .pyUserPortals list of the
 * pxThread page and counts the matching entries. The metadata array feeds both pzGetMetaData and
 * getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzHasMultipleWorkspacePortals_080101__3083438550759277403 extends pega_uiengine_portal implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

  public pzHasMultipleWorkspacePortals_080101__3083438550759277403()
  {
  }

  public Object invoke(Object aArgs[]) throws Exception
  {
    boolean pzReturnValue = pzHasMultipleWorkspacePortals08_01_01();
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzHasMultipleWorkspacePortals08_01_01()
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    // With no thread bound to the caller, the check throws instead of returning false.
    if(null != thisThread)
        tools = thisThread.getPublicAPI();
    else
        throw new PRAppRuntimeException("Pega-RULES", 0, "Unable to obtain current thread");
	
	int NumWorkspacePortals = 0;
	
	//Get all portals and check category
	ClipboardProperty pyportals = tools.findPage("pxThread").getProperty(".pyUserPortals");
	 java.util.Iterator portalIt = pyportals.iterator();
     while(portalIt.hasNext())
     {
        ClipboardProperty cpPage = (ClipboardProperty)portalIt.next();
		// The match is exact and case-sensitive, so an entry with Workspace is not counted.
		// Putting the constant first keeps a null category from throwing.
		if ("workspace".equals(cpPage.getStringValue(".pyCategory"))){
			NumWorkspacePortals ++;
		}
	 }
	
	// For example, categories workspace, workspace and developer give a count of 2 and so true. A
	// single workspace portal, or an empty list, gives false.
	return NumWorkspacePortals > 1;
  }

    private static final String pzMetadataString[] = {
        "pzHasMultipleWorkspacePortals", "RULE-UTILITY-FUNCTION PORTAL PZHASMULTIPLEWORKSPACEPORTALS--() #20180730T182357.323 GMT", "08-01-01", "20180730T182357.323 GMT", "Pega-UIEngine", "Final"
    };
    
	@Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
	
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String[] temp = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return temp;
    }

}
