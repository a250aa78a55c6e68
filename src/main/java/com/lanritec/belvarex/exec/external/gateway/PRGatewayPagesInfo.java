package com.lanritec.belvarex.exec.external.gateway;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

/**
 * <br>The PRGatewayPagesInfo is used to cache Gateway pages.
 */
public interface PRGatewayPagesInfo {
    /**
     * The id string is handed to ModuleVersion.register and whatever that returns is kept as
     * VERSION.
     */
    public final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: PRGatewayPagesInfo.java 68405 2013-09-11 09:40:53Z JaneDoe $");
    
    /**
     * Prefix for the names of linked gateway pages.
     */
    public final static String LINKED_PAGE_PREPEND_NAME = "LINKED_";
    
    
    /**
     * Returns a cached page. If no page is found, and the 'create' parameter is set to true, a new page
     * is created and returned. 
     *
     * @param aThread Thread owning the new page
     * @param aPageName name of the page
     * @param aHeader used to get the page-inserts
     * @return the gateway page.
     */
    public ClipboardPage getGatewayPage(PRThread aThread, String aPageName, java.util.Map aHeader, boolean aCreateIfMissing);

    /**
     * Same as the four-argument overload, with aPossibleClasses listing class names the page may
     * have.
     */
    public ClipboardPage getGatewayPage(PRThread aThread, String aPageName, java.util.Map aHeader, boolean aCreateIfMissing, String[] aPossibleClasses);

    
    
    /**
     * Clean up entries affiliated to a specific Thread
     */
    public void cleanupGatewayPagesForThread(PRThread aThread);
    
    /**
     * Builds the name of a gateway page from its class name and page inserts.
     */
    public String getGatewayPageName(String aPageClassName, Map aPageInsert);
    
    /**
     * Tells whether the given page is held in the gateway cache.
     */
    public boolean isPageInGatewayCache(ClipboardPage aGatewayPage);
    
    /**
     * Try to remove the page... if it was put there.
     */
    public void cleanupGatewayPageEntryInCache(String aPageName);

}
