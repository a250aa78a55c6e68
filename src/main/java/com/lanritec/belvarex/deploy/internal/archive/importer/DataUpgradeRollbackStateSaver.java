/*
 * Works as a pre-import command. execute is called for each instance before it is written, and it
 * saves a restore record of the instance's current content, tagged with the upgrade's unique ID
 * and a running install order. finalizeCommand is called once afterwards and saves and commits the
 * product record under the same ID.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.deploy.internal.archive.FinalizablePreImportCommand;
import com.lanritec.belvarex.deploy.internal.util.RestorableComponentFactoryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

/**
 * Saves, before each instance of a data upgrade is written, its former content (none for a new
 * instance) as a restore record of the upgrade; once the upgrade is done the upgrade is recorded
 * as an applied product, so that it can be rolled back from its restore records like an archive.
 */
public class DataUpgradeRollbackStateSaver implements FinalizablePreImportCommand
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;
    private static final LogHelper oLog = new LogHelper(DataUpgradeRollbackStateSaver.class);

    static final String PRODUCT_ID = "DataUpgrade";

    private final String mUniqueID;
    private final String mUpgradeFromVersion;
    /**
     * One timestamp, taken at construction, is shared by every restore record of this upgrade.
     */
    private final Date mPatchDate = new Date();
    /**
     * Counts the saved records. It is incremented before use, so the first record gets install
     * order 1 and the final value is the count that gets logged.
     */
    private int mInstallOrder = 0;

    public DataUpgradeRollbackStateSaver(String aUpgradeFromVersion)
    {
        // The ID joins the product name with the factory's current time in seconds. The records
        // carry it in pyParentReference and the product page is saved under it, which links the
        // two.
        mUniqueID = PRODUCT_ID + "-" + RestorableComponentFactoryImpl.uniqueCurrentTimeInSeconds();
        mUpgradeFromVersion = aUpgradeFromVersion;
    }

    @Override
    public boolean execute(ClipboardPage clipboardPage, Inventory.InventoryInstance instance, Database database)
            throws DatabaseException
    {
        ClipboardPage former = database.open(instance.getKey(), false);
        ClipboardPage record = new RestorableComponentFactoryImpl().getRestorablePRPCInstancePage(former, instance.getKey(),
                null, mPatchDate, ++mInstallOrder);
        record.putString("pyParentReference", mUniqueID);
        // Nothing here commits; the record is saved in the database's current transaction.
        database.save(record, false, false);
        return true;
    }

    @Override
    public void finalizeCommand() throws PRException
    {
        PRThread thread = ThreadContainer.get();
        Database db = thread.getDatabase();
        ClipboardPage requestor = thread.getRequestorPage();
        // The product is recorded as applied and attributed to the requestor's user identifier and
        // name. The from-version appears both in the description and as the version.
        ClipboardPage product = new RestorableComponentFactoryImpl().getMLProductPage(mUniqueID, PRODUCT_ID,
                "Data upgrade from " + mUpgradeFromVersion, mUpgradeFromVersion,
                IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue(),
                requestor.getString("pyUserIdentifier"), requestor.getString("pxUserName"));
        db.save(product, false, false);
        db.commit();
        oLog.infoForced("Recorded " + mInstallOrder + " restore records of data upgrade " + mUniqueID);
    }
}
