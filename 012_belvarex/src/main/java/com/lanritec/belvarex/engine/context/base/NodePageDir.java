package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PageDirectory;

import java.util.Set;

@SuppressWarnings("all")
public abstract class NodePageDir extends NodeData implements PageDirectory {

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: NodePageDir.java,v 1.3 2006/04/26 21:10:52 devuser Exp $") ;

    private static final LogHelper oLog = new LogHelper(NodePageDir.class) ;


    /** An association between a page and a page direction-relative name.
     *
     *  An empty string is returned if the page is not the node page.
     *
     *  Effectively always returns pxProcess (or an empty string).
     */

    public final String findName(ClipboardPage aPage) {

        // Compared by reference, so an equal but distinct page still gets the empty string.
        if (aPage == mNodePage) {

                return "pxProcess";
        }

        return "";
    }

    /** retrieve a page by name.
     *
     * Only the pxProcess page is supported at node scope; any other
     * name throws an IllegalArgumentException.
     */

    public final ClipboardPage getPage(String aName) {

        // A null name throws NullPointerException here, not IllegalArgumentException.
        if (aName.equals("pxProcess")) {

                return mNodePage;
        }

        throw new IllegalArgumentException("only pxProcess page supported at Node-scope");
    }


    /** Determine if a page exists for the given name in this directory.
     *
     * Only pxProcess exists at node scope.
     */

    public final boolean pageExists(String aName) {

        // Answers true for pxProcess even when mNodePage is null; a null name throws
        // NullPointerException.
        if (aName.equals("pxProcess")) {

                return true;
        }

        return false;
    }

    /** Names of all known pages in this directory.
     *
     * The set returned is a live view of the node pages map.
     */

    public final Set /* of String */ getPageNames() {

        // Drawn from mNodePages, which may list more names than the single one getPage accepts.
        return mNodePages.keySet();
    }

    /** Scope of this page directory (node scope).
     */

    public final int getScope() {

        // Constant scope code for node-level directories.
        return 1;
    }

    /** Remove a page by name. Pages cannot be removed at node scope.
     *
     */

    public final boolean removePage(String aName) {

        // Always refuses; callers must treat false as "not removed".
        return false;
    }

    /** Remove a page by reference. Pages cannot be removed at node scope.
     */

    public final boolean removePage(ClipboardPage aPage) {

        return false;
    }

    /** Rename a page. Pages cannot be renamed at node scope.
     */

    public final boolean renamePage(ClipboardPage aPage, String aName) {

        return false;
    }

}
