/*
 * Adds a first pass before the base delete pass over the same inventory. Each instance marked for
 * delete that still exists, and that is of the named class when one is given, is saved as
 * restorable history under the history point's memo. The base class then performs the deletes and
 * commits them.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistorySaver;
import com.lanritec.belvarex.deploy.internal.restorepoint.RestoreConstants;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.restorepoint.HistoryPoint;

import java.util.Iterator;

/**
 * The importer's database operations when changes since a history point are replayed: before an
 * instance is deleted its content is kept in history with the point's memo.
 */
public class HistoryPointImporterDataModelImpl extends ImporterDataModelImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final HistoryPoint mHistoryPoint;

    public HistoryPointImporterDataModelImpl(EngineDatabase aDatabase, HistoryPoint aHistoryPoint)
    {
        super(aDatabase);
        mHistoryPoint = aHistoryPoint;
    }

    @Override
    public void deleteInstancesMarkedForDelete(int count, Inventory inventory, IMgmtLog oLog, String className)
            throws PRException
    {
        Iterator iter = inventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // This is the same filter the base delete pass uses, so history is kept for exactly
            // the instances it will try to delete.
            if (instance.getStatus() != Inventory.InventoryInstance.DELETE
                    || (className != null && !className.equalsIgnoreCase(instance.getClassName())))
                continue;
            ClipboardPage current = mDatabase.open(instance.getKey(), false);
            // Instances that are already gone get no history. The memo is the point's message
            // followed directly by its timestamp.
            if (current != null)
                new HistorySaver(RestoreConstants.DELETE_ACTION, mDatabase.getThread(), current,
                        mHistoryPoint.getMemoMessage() + mHistoryPoint.getTimestamp(), "", false, true, true).saveRestorableHistoryPage();
        }
        // The deletes start only after the whole history pass is done, and they run in the base
        // class's commit batches.
        super.deleteInstancesMarkedForDelete(count, inventory, oLog, className);
    }
}
