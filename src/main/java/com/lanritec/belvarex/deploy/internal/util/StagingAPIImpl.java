/*
 * Collects staged-instance records for one product page in memory and writes them in one
 * transaction. stageRuleChange turns each rule change into a record through
 * RestorableComponentFactoryImpl, numbers it in staging order and links it to the product. commit
 * saves all records, commits once and empties the list, so staging can start again for a new
 * batch.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import javax.annotation.Nonnull;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stages the rule changes of a hotfix under its staging product record: each change becomes a
 * staged-instance restore record (Data-Admin-Products-Restore-Staged) of the product, in the order
 * staged, all written by commit.
 */
public class StagingAPIImpl implements StagingAPI
{
    private static final String VERSION_ID = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;
    private static final LogHelper oLog = new LogHelper(StagingAPIImpl.class);

    private final ClipboardPage mProductPage;
    /**
     * Set once at construction, so every record staged through this instance carries the same
     * patch date.
     */
    private final Date mPatchDate = new Date();
    private final List<ClipboardPage> mStaged = new ArrayList<ClipboardPage>();

    public StagingAPIImpl(ClipboardPage aProductPage)
    {
        mProductPage = aProductPage;
    }

    @Override
    public void stageRuleChange(ClipboardPage aRuleChange) throws DatabaseException
    {
        String key = aRuleChange.getString("pzInsKey");
        // A change with an empty pzInsKey is refused before any record is built.
        if (key.isEmpty())
            throw new DatabaseException("A rule change without a key cannot be staged");
        ClipboardPage record = new RestorableComponentFactoryImpl().getRestorableStagedInstancePage(aRuleChange, key, mPatchDate,
                mStaged.size() + 1);
        // Links the record to its product through the product's pyUniqueID.
        record.putString("pyParentReference", mProductPage.getString("pyUniqueID"));
        mStaged.add(record);
    }

    @Override
    public void commit(@Nonnull Database aDatabase) throws DatabaseException
    {
        for (ClipboardPage record : mStaged)
            aDatabase.save(record, false, false);
        aDatabase.commit();
        oLog.infoForced("Staged " + mStaged.size() + " rule changes for " + mProductPage.getString("pyProductID"));
        // Cleared only after the commit succeeds, so calling commit a second time does not write
        // the same records again.
        mStaged.clear();
    }
}
