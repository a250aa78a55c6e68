/*
 * Resets the status of each inventory instance against the current database. Instances already
 * marked for delete are left alone; the rest become updates when an open by key finds them, and
 * inserts otherwise.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer.synchronization;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;

import java.util.Iterator;

/**
 * Synchronizes the changes of a migration point with the current rules: an instance deleted since
 * stays marked for delete; any other is an update when the current rules hold it, else an insert.
 */
public class MigrationPointSynchronizer implements ISynchronizer
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void performSynchronization(IParInventory inventory) throws PRException
    {
        Database db = ThreadContainer.get().getDatabase();
        Iterator iter = inventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // Delete entries keep their status whether or not the database still holds the
            // instance.
            if (instance.getStatus() == Inventory.InventoryInstance.DELETE)
                continue;
            // Opens each instance by key only to test whether it exists; a non-null result means
            // update, so a key missing from the database becomes an insert.
            instance.setStatus(db.open(instance.getKey(), false) != null ? Inventory.InventoryInstance.UPDATE
                    : Inventory.InventoryInstance.INSERT);
        }
    }
}
