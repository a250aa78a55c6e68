/*
 * Keeps a secured operator's stored record by never importing the archive copy when the database
 * already holds it.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

/**
 * For operators when they are secured: an operator the database already holds keeps its stored
 * record (and so its credentials), whatever the times say; the archive's copy is not imported
 * (bypass update, mode 5).
 */
class SecureOperatorSyncStrategy implements SyncStrategy
{
    private static final String VERSION = ModuleVersion.register("$Id: SecureOperatorSyncStrategy.java $");

    @Override
    public void setAction(Inventory.InventoryInstance aInfo, SynchronizerTimeUtils.SynchronizedTimeStatus aTimeStatus,
            boolean aReplaceMoreRecentInstances)
    {
        // Time status and replace flag are ignored: mode 5 is set in every case.
        aInfo.setSaveMode(5);
    }
}
