/*
 * Builds the paging settings for a UI component. It fills a caller-supplied map with the page
 * index, page size, paging mode, source list name and localized navigation captions. It then
 * stores that map in the page metadata under the paging-settings key. The method is static and
 * keeps no state, and it relies on ThreadContainer.get() returning the current thread's handle to
 * reach PublicAPI for localization.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PaginatorMetaData {

    public static final String VERSION = ModuleVersion.register("$Id: PaginatorMetaData.java 0 2019-10-10 14:59:52Z - $");


    public static final int PAGINATION_MORE_WINDOW_SIZE = 3;

    /**
     * Only pageSize, pageIndex, sourceName, paginationMode, metadataPage and paginateMeta are
     * read; both maps are modified in place, and metadataPage itself is returned.
     */
    public static IUIComponentMetadata getPaginationMetaData(int pageSize, int pageIndex, String sourceName, String paginationMode, IAutoStreamRuntime pzAuto, String SourceLocation, IUIComponentMetadata metadataPage, IUIComponentMetadata paginateMeta) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        // The single pageIndex is written under the current, requested and page index keys alike,
        // so all three start equal.
        paginateMeta.put(UIComponentConstants.PYCURRENTPAGEINDEX.getNormalizedName(), Integer.toString(pageIndex));
        paginateMeta.put(UIComponentConstants.PYREQUESTEDPAGEINDEX.getNormalizedName(), Integer.toString(pageIndex));
        paginateMeta.put(UIComponentConstants.PYPAGEINDEX.getNormalizedName(), Integer.toString(pageIndex));

        paginateMeta.put(UIComponentConstants.PYPAGESIZE.getNormalizedName(), Integer.toString(pageSize));

        //Currently pxMore reverts to false
        String pxMore = "false";
        // The 'more' flag is always "false" and the paging slot always 1, whatever the inputs.
        paginateMeta.put(UIComponentConstants.PXMORE.getNormalizedName(), pxMore);
        paginateMeta.put(UIComponentConstants.PXCURRENTPAGINGSLOT.getNormalizedName(), Integer.toString(1));
        paginateMeta.put(UIComponentConstants.PYPAGINATIONMODE.getNormalizedName(), paginationMode);
        paginateMeta.put(UIComponentConstants.PYPAGELISTPROPERTY.getNormalizedName(), sourceName);

        // Each caption is looked up under the pyCaption field, with the English text as the key.
        paginateMeta.put(UIComponentConstants.PYPREVIOUS.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Previous"));
        paginateMeta.put(UIComponentConstants.PYNEXT.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Next"));
        paginateMeta.put(UIComponentConstants.PYPREVIOUSPAGE.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Previous Page"));
        paginateMeta.put(UIComponentConstants.PYNEXTWINDOW.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Next Window"));
        paginateMeta.put(UIComponentConstants.PYPREVIOUSWINDOW.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Previous Window"));
        paginateMeta.put(UIComponentConstants.PYNEXTPAGE.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "Next Page"));

        paginateMeta.put(UIComponentConstants.PYPAGINATIONPREFIX.getNormalizedName(), tools.getLocalizedTextForString("pyCaption", "paginationItemsPrefix"));

        metadataPage.putMetadata(UIComponentConstants.PYPAGINGSETTINGS.getNormalizedName(), paginateMeta);
        return metadataPage;
    }

}
