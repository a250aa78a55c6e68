package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Fills clipboard pages with repository tree data for browsing.
 */
public interface ICMISTreeBuilder
{
    public static final String VERSION = ModuleVersion.register("$Id: ICMISTreeBuilder.java 162684 2015-11-10 20:11:35Z adeveloper $");

    /** Provide a list of trees for a root folder.
     * @param pgRoot is the target page where the browser data is stored
     * @param maxFolders is the number of folders requested on the first query
     */
    public void populateCMISBrowser(ClipboardPage pgRoot, Integer maxFolders);

    /**
     * Same contract as populateCMISBrowser, scoped to folder browsing.
     */
    public void populateCMISFolderBrowser(ClipboardPage pgRoot, Integer maxFolders);
}
