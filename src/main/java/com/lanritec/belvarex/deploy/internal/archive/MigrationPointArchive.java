/*
 * Presents the changes recorded since a migration point as an archive, so they can be imported
 * like a file. The constructor wraps the migration page keeper in a key-based keeper for the
 * superclass, sets the instance count from the inventory and marks the archive unsynchronized.
 * Pages are read on demand by key through the inventory, and every write fails.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.internal.archive.info.ParInfo;
import com.lanritec.belvarex.deploy.internal.inventory.MigrationPointInventory;
import com.lanritec.belvarex.deploy.internal.restorepoint.MigrationPageKeeper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PageKeeper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;

/**
 * The changes since a migration point, read as a rule archive: its inventory lists the changed
 * instances (not yet synchronized), its pages are read from the point's rules schema. Nothing
 * can be written to it.
 */
public class MigrationPointArchive extends PageKeeperArchive implements IPegaArchive
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    private final MigrationPointInventory mMigrationInventory;
    private final ParInfo mArchiveInfo = new ParInfo();
    /**
     * Counts characters of the page's XML string, as set by getPage(InventoryInstance); it is 0
     * before the first read and after a key for which the keeper returned no page.
     */
    private int mSizeOfLastInstanceRead = 0;

    public MigrationPointArchive(MigrationPageKeeper aPageKeeper, MigrationPointInventory aInventory, MigrationPoint aPoint)
    {
        // The keeper comes from a static method because no instance member may be used in the
        // argument of the super call.
        super(keeper(aPageKeeper, aInventory, aPoint), aInventory);
        mMigrationInventory = aInventory;
        // Set once here from the inventory size; nothing in this class changes it later.
        mArchiveInfo.setInstanceCount(aInventory.size());
        // Replaces the superclass default of true.
        setSynchronized(false);
    }

    private static PageKeeper keeper(MigrationPageKeeper aPageKeeper, MigrationPointInventory aInventory, MigrationPoint aPoint)
    {
        return new PageKeeper()
        {
            @Override
            public ClipboardPage getPage(String aKey) throws PegaArchiveException
            {
                Inventory.InventoryInstance instance = aInventory.get(aKey);
                // The inventory supplies the class name that the migration keeper needs alongside
                // schema and key; a key missing from the inventory gives null without asking the
                // keeper.
                return instance == null ? null : aPageKeeper.getPage(aPoint.getSchema(), instance.getClassName(), aKey);
            }

            @Override
            public String getFileName()
            {
                // This is also the name that the superclass constructor stores in its
                // PageKeeperInfo.
                return "Migration point " + aPoint.getSchema() + " " + aPoint.getTimestamp();
            }
        };
    }

    @Override
    @Deprecated
    public ArchiveInfo getArchiveInfo()
    {
        return mArchiveInfo;
    }

    @Override
    public Inventory getInventory()
    {
        return mMigrationInventory;
    }

    @Override
    public ClipboardPage getPage(Inventory.InventoryInstance inventoryInstance) throws PegaArchiveException
    {
        // Goes through the key-based getPage, that is the wrapping keeper, so the instance is
        // looked up in the inventory again.
        ClipboardPage page = getPage(inventoryInstance.getKey());
        mSizeOfLastInstanceRead = page == null ? 0 : page.getXML().length();
        return page;
    }

    @Override
    public void putPage(ClipboardPage inventoryItem) throws PegaArchiveException
    {
        throw new PegaArchiveException("MigrationPointArchive", "putPage", "The changes of a migration point cannot be written");
    }

    @Override
    public void putTemplate(ClipboardPage instanceItem) throws PegaArchiveException
    {
        throw new PegaArchiveException("MigrationPointArchive", "putTemplate", "The changes of a migration point cannot be written");
    }

    /** The size (of the XML form) of the last instance read. */
    @Override
    public int getSizeOfLastInstanceRead()
    {
        return mSizeOfLastInstanceRead;
    }

    @Override
    @Deprecated
    public int size()
    {
        return mMigrationInventory.size();
    }
}
