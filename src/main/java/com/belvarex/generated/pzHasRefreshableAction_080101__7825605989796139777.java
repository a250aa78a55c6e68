/*
 * Decides whether a control's behaviors include an action that should cause a refresh on change or
 * on tab-out. Each entry of the pyBehaviors page list on the given mode page is checked in order,
 * and the first one that qualifies returns true. invoke unpacks the page and the grid flag from
 * the argument array and boxes the result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzHasRefreshableAction_080101__7825605989796139777 extends pega_uiengine_pzcontrol implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public pzHasRefreshableAction_080101__7825605989796139777()
  {
  }

  public Object invoke(Object aArgs[]) throws Exception
  {
    boolean pzReturnValue = pzHasRefreshableAction08_01_01((ClipboardPage)aArgs[0], ((Boolean)aArgs[1]).booleanValue());
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzHasRefreshableAction08_01_01(ClipboardPage modePage, boolean bIsGrid)
  {
    ClipboardProperty behaviorProp = modePage.getProperty("pyBehaviors");
    // An empty behavior list returns false at once, before any iteration.
    if(behaviorProp.size() == 0)
        return false;
    Iterator behaviorPropIter = behaviorProp.iterator();
    while(behaviorPropIter.hasNext()) 
    {
        ClipboardProperty cpbehavior = (ClipboardProperty)behaviorPropIter.next();
        ClipboardPage pgBehavior = cpbehavior.getPageValue();
        String eventType = pgBehavior.getString("pyEvent");
        // Only change events, or keyboard events whose key code is exactly tab, are considered.
        // Behaviors with any other event are skipped.
        if(eventType != null && !"".equals(eventType) && ("change".equals(eventType) || ("keyboard".equals(eventType) && pgBehavior.getString("pyKeyCode").matches("^(tab)$"))))
        {
            String action = pgBehavior.getString("pyAction");
            // Any action other than postvalue, and inside a grid also other than refreshList and
            // refreshRows, enters the first branch, where only refresh and refreshRowItem can
            // return true. A postvalue action, or refreshList or refreshRows in a grid, goes to
            // the else branch and returns true at once.
            if(!"postvalue".equalsIgnoreCase(action) && (!bIsGrid || !"refreshList".equalsIgnoreCase(action) && !"refreshRows".equalsIgnoreCase(action)))
            {
                if("refresh".equalsIgnoreCase(action))
                {
                    ClipboardProperty cpActionAPI = pgBehavior.getProperty("pyActionAPI");
                    ClipboardPage pgActionAPI = cpActionAPI.getPageValue();
                    String target = pgActionAPI.getString("pyTarget");
                    // A refresh action counts only when its target is thisSection or
                    // currentharness, compared case-sensitively. Any other target moves on to the
                    // next behavior.
                    if("thisSection".equals(target) || "currentharness".equals(target))
                        return true;
                }
                // Outside a grid, refreshRowItem never qualifies. Inside a grid it also needs
                // pyIndexOption equal to active.
                if(bIsGrid && "refreshRowItem".equalsIgnoreCase(action))
                {
                    ClipboardProperty cpActionAPI = pgBehavior.getProperty("pyActionAPI");
                    ClipboardPage pgActionAPI = cpActionAPI.getPageValue();
                    String indexOption = pgActionAPI.getString("pyIndexOption");
                    if("active".equals(indexOption))
                        return true;
                }
            } else
            {
                return true;
            }
        }
    }
    // Reached when no behavior matched, for example a single change event whose refresh action
    // targets some other section.
    return false;
  }

    private static final String pzMetadataString[] = {
        "pzHasRefreshableAction", "RULE-UTILITY-FUNCTION PZCONTROL PZHASREFRESHABLEACTION #20180713T133346.444 GMT", "08-01-01", "20180713T133346.444 GMT", "Pega-UIEngine", "Final"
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
