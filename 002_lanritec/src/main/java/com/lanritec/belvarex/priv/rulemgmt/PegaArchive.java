package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

public interface PegaArchive extends Importable
{

    public static final String VERSION = ModuleVersion.register("$Id: PegaArchive.java 0 2019-10-10 14:59:48Z - $");

    /**
     * Kept for existing callers; getInventory is the replacement view of the archive contents.
     */
    @Deprecated
    public ArchiveInfo getArchiveInfo();

    /** Returns the inventory of this archive. */
    public Inventory getInventory();

    /** Gets the page of the named instance. */
    public ClipboardPage getPage(String insName) throws PegaArchiveException;

    /** Gets the page of the given inventory instance. */
    public ClipboardPage getPage(Inventory.InventoryInstance page) throws PegaArchiveException;

    /** Puts a page into the archive. */
    public void putPage(ClipboardPage page) throws PegaArchiveException;

    /** Puts a template page into the archive. */
    public void putTemplate(ClipboardPage page) throws PegaArchiveException;

    /** Gets the size of the instance read last. */
    public int getSizeOfLastInstanceRead();

    /**
     * Kept for existing callers; Inventory.size gives the count of instances.
     */
    @Deprecated
    public int size();

}
