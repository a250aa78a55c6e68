/*
 * Maps how the archive and database times compare to a save mode, and uses the replace flag only
 * for an older archive instance.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

/**
 * The same time leaves the instance unchanged (mode 0); a more recent archive instance updates the
 * database copy (mode 2); an older one updates it marked as aged (21) where more recent instances
 * may be replaced, and otherwise is not imported (bypass update, mode 5).
 */
class StandardSyncStrategy implements SyncStrategy
{
    private static final String VERSION = ModuleVersion.register("$Id: StandardSyncStrategy.java $");

    @Override
    public void setAction(Inventory.InventoryInstance aInfo, SynchronizerTimeUtils.SynchronizedTimeStatus aTimeStatus,
            boolean aReplaceMoreRecentInstances)
    {
        switch (aTimeStatus)
        {
        case SAME:
            aInfo.setSaveMode(0);
            break;
        case NEWER:
            aInfo.setSaveMode(2);
            break;
        default:
            // OLDER, or any status not listed above, lands here: mode 21 when replacing more
            // recent instances is allowed, otherwise 5.
            aInfo.setSaveMode(aReplaceMoreRecentInstances ? 21 : 5);
            break;
        }
    }
}
