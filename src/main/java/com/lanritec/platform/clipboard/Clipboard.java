package com.lanritec.platform.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.rule.api.Page;

/**
 * Interface for accessing and converting objects to clipboard representation of com.lanritec.platform.clipboard.property.Page
 * 
 */
public interface Clipboard
{
    /**
     * Held as interface constants, so every implementing class shares these values.
     */
    String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

    /**
     * Registering at interface load records this module's version with ModuleVersion.
     */
    String VERSION = ModuleVersion.register("$Id Clipboard 2018-07-10 $");

    /**
     * Returns the factory used to build clipboard queries.
     */
    QueryBuilderFactory getQueryBuilderFactory();
    
    /**
     * Gets factory to create standard {@link Page}. 
     * 
     * @return page factory
     */
    PageFactory getPageFactory();

    /**
     * Converts clipboard page and properties to adapted ClipboardPage
     *
     * @param page clipboard page to be converted
     * @return adapted clipboard page
     */
    Page convertPage(com.lanritec.platform.clipboard.property.Page page);

    /**
     * Gets adapter factory to support legacy ClipboardPage
     * 
     * @return adapter factory
     */
    LegacyPageAdapterFactory getLegacyPageAdapterFactory();
}
