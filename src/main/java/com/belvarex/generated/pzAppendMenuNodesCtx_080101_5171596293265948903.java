/*
 * Writes one menu node as JSON text into the current thread's stream builder: an opening brace,
 * the node's attributes from pzSetMenuNodeAttributesCtx, and a closing brace. For an enabled node
 * with child elements, a "nodes" array holding each visible child goes before the closing brace.
 * Each child is written by pzAppendMenuNodesCtx with the same flags, so nested menus appear as
 * nested objects.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Iterator;

public class pzAppendMenuNodesCtx_080101_5171596293265948903 extends pega_uiengine_pzcontrol
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzAppendMenuNodesCtx08_01_01((ClipboardPage)aArgs[0], (Boolean)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3]);

    return null;
  }

  public static final void pzAppendMenuNodesCtx08_01_01(ClipboardPage pg_item, boolean bLocalize, boolean bIsGrid, boolean bIsDeferLoad)
  {
    PRThread thrHandle = ThreadContainer.get();
    thrHandle.getPublicAPI();
    // All output goes through the thread's PublicAPI, which must be a StreamBuilderToolKit for
    // this cast to succeed.
    StreamBuilderToolKit stools = (StreamBuilderToolKit)thrHandle.getPublicAPI();

    stools.appendString("{");

    pzSetMenuNodeAttributesCtx(pg_item, bLocalize, bIsGrid);

    boolean bIsDisabled = pg_item.getBoolean("pyDisabled");
    // A disabled node keeps its attributes, but its children are never written.
    if (!bIsDisabled) {
      ClipboardProperty cp_ChildElements = pg_item.getProperty("pyElements");
      if ((cp_ChildElements != null) && (cp_ChildElements.size() > 0)) {
        stools.appendString(",\"nodes\":[");
        ClipboardProperty cp_childElement = null;
        Iterator iter_ChildElements = cp_ChildElements.iterator();

        // No comma follows the last element or the last visible one, so hidden trailing children
        // leave no dangling comma. With A and B visible and C hidden, B's index equals the last
        // visible index, so the array reads A,B.
        int iNoCommaEleIndex = pzGetLastVisibleMenuItemIndex(cp_ChildElements);
        while (iter_ChildElements.hasNext())
        {
          cp_childElement = (ClipboardProperty)iter_ChildElements.next();
          ClipboardPage pg_ChildElement = cp_childElement.getPageValue();

          // Hidden children are skipped and add no comma.
          if (!pg_ChildElement.getBoolean("pyHidden")) {
            pzAppendMenuNodesCtx(pg_ChildElement, bLocalize, bIsGrid, bIsDeferLoad);

            if ((iter_ChildElements.hasNext()) && (iNoCommaEleIndex != cp_childElement.indexOf()))
              stools.appendString(",");
          }
        }
        stools.appendString("]");
      }
    }

    stools.appendString("}");
  }

  private static final String[] pzMetadataString = { "pzAppendMenuNodesCtx", "RULE-UTILITY-FUNCTION PZCONTROL PZAPPENDMENUNODESCTX--(CLIPBOARDPAGE,BOOLEAN,BOOLEAN,BOOLEAN) #20180713T133344.747 GMT", "08-01-01", "20180713T133344.747 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
