/*
 * Builds a JSON-style menu for a navigation rule and streams it out piece by piece. It finds or
 * names a clipboard page for the navigation, runs the navigation action to fill it, then reads
 * either the page's top-level pyElements or the element list under a given entry handle. A header
 * with menu id, label, no-items message and an optional caption is written first. Each visible
 * element is then rendered by pzAppendMenuNodesCtx between the node brackets, and the page may be
 * removed at the end.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class pzGetMenuCtx_080101_8317139778076765058 extends pega_uiengine_pzcontrol implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class); 

    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        // Arguments are cast by position: four strings, then four Boolean objects that unbox to
        // the boolean parameters, so a null in slots 4 to 7 throws NullPointerException. Output is
        // written as a side effect, so the result is always null.
        pzGetMenuCtx08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2], (String)aArgs[3], (java.lang.Boolean)aArgs[4], (java.lang.Boolean)aArgs[5], (java.lang.Boolean)aArgs[6], (java.lang.Boolean)aArgs[7]);
        return null;
    }


    public static final void pzGetMenuCtx08_01_01(String navName, String navClass, String navPageName, String navEntryHandle, boolean bLocalize, boolean bIsGrid, boolean bIsDeferLoad, boolean bIsRemoveNavPage)
    {
        PRThread thrHandle =  ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        // The same public API object is cast to the stream builder, and every appendString below
        // writes in call order, which makes call order the output order.
        StreamBuilderToolKit stools = (StreamBuilderToolKit)thrHandle.getPublicAPI();
        ClipboardPage pg_navPage = null;
        ClipboardProperty cp_Elements = null;
        // An empty page name means no existing page. A fresh name is built as pyNavigation
        // followed by the requestor's unique time value, and pg_navPage stays null, so the action
        // runs in the else branch.
        if ("".equals(navPageName))
        {
            String uniqueTS = String.valueOf(((PegaRequestor)tools.getRequestor()).currentTimeUnique());
            navPageName = new StringBuilder("pyNavigation").append(uniqueTS).toString();
        }
        else
        {
            pg_navPage = tools.findPage(navPageName);
        }

        StringMap keysMap = new HashStringMap();
        keysMap.put("pyPurpose", navName);
        keysMap.put("pxObjClass", "Rule-Navigation");

        ParameterPage pm = new ParameterPage();
        pm.put("Action", "pxProcessAction");
        pm.put("PageName", navPageName);
        pm.put("isNewMenu", "true");
        // The partial-load branch runs only when the named page exists and an entry handle is
        // given. A missing page or an empty handle runs the full action instead.
        if (pg_navPage != null && !"".equals(navEntryHandle))
        {
            if (!"".equals(navEntryHandle))
            {

                ClipboardPage entryHandlePage = pg_navPage.getIfPresent(navEntryHandle).getPageValue();
                String nodePath = entryHandlePage.getString("pyName");
                // Walks up the parent chain, putting each pyName in front with a slash: entry C
                // under B under root R gives R/B/C, and dropping the first character then yields
                // /B/C.
                while (entryHandlePage.getParentPage() != null)
                {
                    entryHandlePage = entryHandlePage.getParentPage();
                    nodePath = entryHandlePage.getString("pyName") + "/" + nodePath;
                }
                //strip the first character of the built path
                nodePath = nodePath.substring(1);


                pm.put("deferLoadPath", nodePath);
                pm.put("deferPagePath", navEntryHandle);
                //RemoveExistingElements
                ClipboardProperty innerElements = pg_navPage.getIfPresent(navEntryHandle).getPageValue().getIfPresent(".pyElements");
                if (innerElements != null)
                {
                    innerElements.removeFromClipboard();
                }
                tools.doAction(keysMap, tools.getStepPage(), pm);

                pg_navPage = tools.findPage(navPageName);
                cp_Elements = pg_navPage.getIfPresent(navEntryHandle + ".pyElements");
            }

        }
        else
        {
            tools.doAction(keysMap, tools.getStepPage(), pm);

            pg_navPage = tools.findPage(navPageName);
        }

        // With an entry handle, only that entry's child list is rendered; otherwise the top-level
        // pyElements list is used.
        if (!"".equals(navEntryHandle))
        {
            cp_Elements = pg_navPage.getIfPresent(navEntryHandle + ".pyElements");
        }
        else
        {
            cp_Elements = pg_navPage.getProperty("pyElements");
        }

        StringBuffer jsonDoc = new StringBuffer();
        jsonDoc.append("{ \"menuid\": \"");
        jsonDoc.append((pg_navPage.getName()) + "\",");
        jsonDoc.append("\"menuDesc\": \"");
        jsonDoc.append((pg_navPage.getProperty("pyLabel")) + "\",");
        jsonDoc.append("\"menuNoItemsMessage\": \"");
        // The localized MenuNoItems text is stored on the page itself before it is written, so the
        // page keeps it if it is not removed.
        pg_navPage.getProperty("pyNoItemsMessage").setValue(tools.getLocalizedTextForString("pxRequestor.pyCaption", "MenuNoItems"));
        jsonDoc.append((pg_navPage.getProperty("pyNoItemsMessage")) + "\",");

        if (!"".equals(navEntryHandle))
        {
            jsonDoc.append("\"pyCaption\": \"");
            jsonDoc.append((pg_navPage.getIfPresent(navEntryHandle + ".pyCaption")) + "\",");
        }

        jsonDoc.append("\"nodes\":[");
        // Only the header, up to the opening nodes bracket, is buffered. The closing ]} is still
        // written when cp_Elements is null.
        stools.appendString(jsonDoc.toString());


        if (cp_Elements != null)
        {
            // A comma follows a visible node unless it is the iterator's last element or its
            // indexOf equals this index. Hidden elements get neither a node nor a comma.
            int iNoCommaEleIndex = pzGetLastVisibleMenuItemIndex(cp_Elements);

            for (Iterator iter_Elements = cp_Elements.iterator(); iter_Elements.hasNext();)
            {

                ClipboardProperty cp_Element = (ClipboardProperty) iter_Elements.next();
                ClipboardPage pg_Element = cp_Element.getPageValue();
                if (!(pg_Element.getBoolean("pyHidden")))
                {
                    pzAppendMenuNodesCtx(pg_Element, bLocalize, bIsGrid, bIsDeferLoad);
                    if (iter_Elements.hasNext() && iNoCommaEleIndex != cp_Element.indexOf()) stools.appendString(",");
                }
            }
        }
        stools.appendString("]}");

        // The page is removed only when the caller asks and its pyDeferLoad is not the string
        // true.
        if (bIsRemoveNavPage && "true".equals(pg_navPage.getStringIfPresent("pyDeferLoad")) != true)
            pg_navPage.removeFromClipboard();

    }
    private static final String pzMetadataString[] =
    { "pzGetMenuCtx", "RULE-UTILITY-FUNCTION PZCONTROL PZGETMENUCTX--(STRING,STRING,STR0325174ED07708BEEA930921FCF7860A #20180713T133346.399 GMT", "08-01-01", "20180713T133346.399 GMT", "Pega-UIEngine", "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    /**
     * Returns a new array holding metadata entries 4 and 2, in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
            return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
