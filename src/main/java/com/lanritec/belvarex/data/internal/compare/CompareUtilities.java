/*
 * Static helpers for assembling compare results. copyAllFromPageList appends every page of one
 * pxResults list onto another's, which CollectionDifferenceImpl uses when it flattens element
 * lists.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class CompareUtilities
{
    private static final String VERSION = ModuleVersion.register("$Id: CompareUtilities.java 164423 2015-11-19 19:59:47Z AlexMorgan $");

    private CompareUtilities()
    {
    }

    /**
     * Helper method that appends all pages of targetPage's pxResults list to sourcePage's pxResults list.
     */
    public static void copyAllFromPageList( ClipboardPage sourcePage, ClipboardPage targetPage )
    {
        ClipboardProperty sourcePageList = sourcePage.getProperty( "pxResults");
        ClipboardProperty targetPageList = targetPage.getProperty( "pxResults");

        // Clipboard lists are indexed from 1, so the loop runs from 1 to size inclusive. For an
        // empty list, with size 0, nothing is added.
        for ( int i = 1; i <= targetPageList.size(); i++)
        {
            sourcePageList.add(targetPageList.getPageValue(i));
        }
    }

}
