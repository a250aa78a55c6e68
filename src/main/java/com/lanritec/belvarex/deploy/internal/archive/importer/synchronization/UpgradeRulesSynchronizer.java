/*
 * Runs the general import synchronizer with the update and delete exclusion sets parsed from the
 * properties, then corrects its result. Any instance it marked for update whose key the data model
 * cannot resolve is switched to insert. Both sets are built once in the constructor, so later
 * changes to the properties have no effect.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer.synchronization;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterDataModel;
import com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Synchronizes the rules of an upgrade with the database: the classes listed in the properties
 * _upgrade_exclude_update_classes and _upgrade_exclude_delete_classes (comma separated) are
 * neither updated nor deleted, more recent database instances are replaced (no hotfix mode), and
 * an update of an instance the database does not hold (no longer resolved) becomes an insert.
 */
public class UpgradeRulesSynchronizer implements ISynchronizer
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(UpgradeRulesSynchronizer.class);

    public static final String EXCLUDE_UPDATE_CLASSES = "_upgrade_exclude_update_classes";
    public static final String EXCLUDE_DELETE_CLASSES = "_upgrade_exclude_delete_classes";

    private final ImporterDataModel mModel;
    private final Set<String> mExcludeUpdate;
    private final Set<String> mExcludeDelete;

    public UpgradeRulesSynchronizer(ImporterDataModel aModel, Properties aProps)
    {
        mModel = aModel;
        mExcludeUpdate = classes(aProps.getProperty(EXCLUDE_UPDATE_CLASSES));
        mExcludeDelete = classes(aProps.getProperty(EXCLUDE_DELETE_CLASSES));
    }

    /**
     * Splits on commas, trims each name, drops empty ones and collects the rest into a
     * case-insensitive set; for example, " Data-A, ,data-b" gives {Data-A, data-b}, and a lookup
     * of "DATA-A" matches. A null property gives an empty set.
     */
    private static Set<String> classes(String aList)
    {
        Set<String> classes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (aList != null)
            for (String name : aList.split(","))
                if (name.trim().length() > 0)
                    classes.add(name.trim());
        return classes;
    }

    @Override
    public void performSynchronization(IParInventory inventory) throws PRException
    {
        // Must run first, because the loop below only corrects the statuses this pass assigns.
        new ImportSynchronizer(mExcludeUpdate, mExcludeDelete, false).performSynchronization(inventory);
        Iterator iter = inventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // Only updates are rechecked; inserts and deletes from the first pass stay as they
            // are.
            if (instance.getStatus() == Inventory.InventoryInstance.UPDATE && !mModel.isRuleResolved(instance.getKey()))
                instance.setStatus(Inventory.InventoryInstance.INSERT);
        }
    }
}
