/*
 * Implementations set the save mode on the inventory instance itself instead of returning it; the
 * standard strategy and the secured-operator strategy both work this way.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

/**
 * Chooses the save mode of an archive instance that the database already holds, from how their
 * times stand.
 */
interface SyncStrategy
{
    String VERSION = ModuleVersion.register("$Id: SyncStrategy.java $");

    /**
     * @param aReplaceMoreRecentInstances whether an older archive instance may replace a more
     *            recent database copy (false in hotfix mode)
     */
    void setAction(Inventory.InventoryInstance aInfo, SynchronizerTimeUtils.SynchronizedTimeStatus aTimeStatus,
            boolean aReplaceMoreRecentInstances);
}
