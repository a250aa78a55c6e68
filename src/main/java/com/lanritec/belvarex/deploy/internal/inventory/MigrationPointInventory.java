/*
 * Collects, in natural map order, the instances changed since a migration point and keeps the
 * latest change time among them, which each addChange call can move forward.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.Date;

/**
 * The instances changed since a migration point, in natural order, with the time of the latest
 * change among them (where the next migration starts from).
 */
public class MigrationPointInventory extends ParInventory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the first change is added; only a strictly later time replaces it, so a tie
     * keeps the time already held.
     */
    private Date mLatestInstanceTimestamp;

    public MigrationPointInventory()
    {
        super(Inventory.MAPORDER_NATURAL);
    }

    /** Lists the changed instance; a deleted one is marked for delete. */
    public void addChange(String aKey, String aClassName, Date aChanged, String aRuleSet, boolean aDeleted)
    {
        // aChanged must not be null: its time is read here and compared below, and deleted
        // instances count toward the latest time too.
        InstanceInfo info = new InstanceInfo(aKey, aClassName, aChanged.getTime(), aRuleSet, 0, null);
        if (aDeleted)
            info.setStatus(Inventory.InventoryInstance.DELETE);
        add(info);
        if (mLatestInstanceTimestamp == null || aChanged.after(mLatestInstanceTimestamp))
            mLatestInstanceTimestamp = aChanged;
    }

    /** The time of the latest change listed; null when none is. */
    public Date getLatestInstanceTimestamp()
    {
        return mLatestInstanceTimestamp;
    }
}
