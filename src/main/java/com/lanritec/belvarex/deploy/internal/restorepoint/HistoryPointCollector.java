/*
 * Builds an inventory of what changed in a migration point's rules schema since its timestamp,
 * with one entry per instance taken from that instance's latest history record. Each entry carries
 * the key, class, change time and ruleset, and whether the last action was a delete.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.deploy.internal.inventory.MigrationPointInventory;
import com.lanritec.belvarex.deploy.internal.util.MigrationCollectorDataModelImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

/**
 * Collects what changed since a migration point in its rules schema: each instance changed, by
 * the last history record of it, marked for delete when that change deleted it.
 */
public class HistoryPointCollector
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final MigrationCollectorDataModelImpl mModel;
    private final MigrationPoint mPoint;

    HistoryPointCollector(MigrationCollectorDataModelImpl aModel, MigrationPoint aPoint)
    {
        mModel = aModel;
        mPoint = aPoint;
    }

    public Inventory getInventory() throws PRException
    {
        MigrationPointInventory inventory = new MigrationPointInventory();
        for (ClipboardPage record : mModel.getLastChangesSince(mPoint.getSchema(), mPoint.getTimestamp()))
        {
            // When pxTimeCreated does not parse as a date-time, the point's own timestamp is used,
            // so every entry still has a change time.
            Date changed = PRDateFormat.parseIfDateTime(null, null, null, record.getString("pxTimeCreated"));
            inventory.addChange(record.getString("pxHistoryForReference"), record.getString("pxTargetClassName"),
                    changed == null ? mPoint.getTimestamp() : changed, record.getString("pxTargetRuleSet"),
                    RestoreConstants.DELETE_ACTION.equals(record.getString("pxRuleAction")));
        }
        return inventory;
    }
}
