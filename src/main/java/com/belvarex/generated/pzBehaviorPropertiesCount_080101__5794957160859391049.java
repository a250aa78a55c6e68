/*
 * Builds a string of HTML data attributes, one per distinct pyEvent value on the behavior pages,
 * each holding countDots dots. For events click and doubleclick with countDots 2, it yields "
 * data-click='..' data-dblclick='..'", in either order.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class pzBehaviorPropertiesCount_080101__5794957160859391049 extends pega_uiengine_pzcontrol
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    String pzReturnValue = pzBehaviorPropertiesCount08_01_01((ClipboardProperty)aArgs[0], (Integer)aArgs[1]);

    return pzReturnValue;
  }

  public static final String pzBehaviorPropertiesCount08_01_01(ClipboardProperty behaviorProps, int countDots)
  {
    Iterator behaviorPropIter = behaviorProps.iterator();

    // The HashSet drops duplicate events, and attribute order follows its iteration order, not the
    // order of the pages.
    Set eventsSet = new HashSet();
    while (behaviorPropIter.hasNext()) {
      ClipboardProperty behaviorProp = (ClipboardProperty)behaviorPropIter.next();
      ClipboardPage behaviorPage = behaviorProp.getPageValue();
      String eventType = behaviorPage.getString("pyEvent");
      eventsSet.add(eventType);
    }

    StringBuffer childEvents = new StringBuffer();

    for (behaviorPropIter = eventsSet.iterator(); behaviorPropIter.hasNext(); ) {
      String eventString = behaviorPropIter.next().toString();
      // Renaming happens after de-duplication, so pages with both change and click produce two
      // data-click attributes.
      if ("doubleclick".equals(eventString))
        eventString = "dblclick";
      else if ("change".equals(eventString)) {
        eventString = "click";
      }

      childEvents.append(" data-" + eventString + "='");
      // A countDots of zero or less gives an empty value, and an empty behavior list gives an
      // empty string.
      for (int i = 0; i < countDots; i++) {
        childEvents.append(".");
      }
      childEvents.append("'");
    }

    return childEvents.toString();
  }

  private static final String[] pzMetadataString = { "pzBehaviorPropertiesCount", "RULE-UTILITY-FUNCTION PZCONTROL PZBEHAVIORPROPERTIESCOUNT #20180713T133344.756 GMT", "08-01-01", "20180713T133344.756 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
