/*
 * Prepares the first item of the recents cache for saving and queues it, returning true only when
 * it was queued. Reference fields decide which display texts are kept before the page goes to the
 * save queue.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzSaveRecentItem_080101_8726039103588584767 extends pega_uiengine_uielementmodel implements Function
{

private static final LogHelper oLog = new LogHelper(pega_uiengine_uielementmodel.class);

public Object invoke(Object[] aArgs) throws Exception
{
  boolean pzReturnValue = pzSaveRecentItem08_01_01((PublicAPI) aArgs[0]);
  return Boolean.valueOf(pzReturnValue);
}



public static final boolean pzSaveRecentItem08_01_01
  (PublicAPI tools)
{
    try
    {
        if (tools == null)
            return false;

        // Only the first entry of .pyRecentListItems is read; if it is missing, or any exception
        // occurs below, the result is false.
        ClipboardProperty pg_declare = tools.findPage("Declare_pzRecentsCache").
	 	                                getIfPresent(".pyRecentListItems(1)");
        ClipboardPage stepPage = pg_declare == null ? null : pg_declare.getPageValue();
        if (stepPage == null)
            return false;

		  // Check if saving of recents is disabled
		boolean isPersisted = stepPage.
           getBoolean(".pyIsPersisted", true) ==
           tools.interpretBoolean("true");
        // A missing .pyIsPersisted defaults to true, so only a stored false value stops the save.
        if(!isPersisted)
		  return false;

        if( stepPage == null )
        {
            // Create a new system user recent
            stepPage = tools.findPage("pyRecentListItemTemp", false);

           stepPage.putString( "pxObjClass", "System-User-Recents" );
        }

        // Each display text is kept only when its reference field is blank; a label "Case 12" with
        // a non-blank .pyLabelRef is stored as empty. Description and image follow the same rule.
        String labelString = stepPage.
                             getString(".pyLabelRef").equals("") ?
                             stepPage.getString(".pyLabel") : "";

        stepPage.putString(".pyLabel", labelString);

        String descriptionString = stepPage.
                                   getString(".pyDescriptionRef").equals("") ?
                                   stepPage.getString(".pyDescription") : "";

        stepPage.putString(".pyDescription", descriptionString);

        String imageLink = stepPage.
                           getString(".pyImageRef").equals("") ?
                           stepPage.getString(".pyImage") : "";

        stepPage.putString(".pyImage", imageLink);

	    ((PegaAPI) tools).queueRecentsForSave(stepPage);
    }
    catch(Exception e)
    { return false; }

    // Reached only when queueing finished without an exception.
    return true;
}

private static final String[] pzMetadataString =
{
  "pzSaveRecentItem",
  "RULE-UTILITY-FUNCTION UIELEMENTMODEL PZSAVERECENTITEM #20180713T133348.134 GMT",
  "08-01-01",
  "20180713T133348.134 GMT",
  "Pega-UIEngine",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
