/*
 * Sends the INSERT, UPDATE and AGED instances of an archive's inventory to the StagingAPI one page
 * at a time. It then commits them all with a single call at the end, using the current thread's
 * database. Other statuses are only logged as skipped. Staging stops at the first exception, and
 * the final commit then does not run.
 */
package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.StagingAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Iterator;

/**
 * Loads a rule archive into staging instead of the rules: the inserts and updates of its
 * synchronized inventory are staged as rule changes and committed together; the others are
 * skipped.
 */
public class StagingArchiveLoader implements CustomArchiveLoader
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION_ID = ModuleVersion.register("$Id:$");

    private final StagingAPI mStagingAPI;
    /**
     * Transient, so a deserialized loader has no log; getMoveLog then makes a new one.
     */
    private transient IMgmtLog mMoveLog;

    public StagingArchiveLoader(StagingAPI aStagingAPI)
    {
        mStagingAPI = aStagingAPI;
    }

    @Override
    public void importContents(IPegaArchive archive) throws PRException
    {
        IMgmtLog log = getMoveLog();
        Iterator iter = archive.getInventory().iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            int status = instance.getStatus();
            if (status != Inventory.InventoryInstance.INSERT && status != Inventory.InventoryInstance.UPDATE
                    && status != Inventory.InventoryInstance.AGED)
            {
                log.logSkip(instance.getKey(), status);
                continue;
            }
            ClipboardPage page = archive.getPage(instance);
            mStagingAPI.stageRuleChange(page);
            // Counts the instance as moved as soon as it is staged, before the commit.
            log.incrementRecordsMovedCount(ThreadContainer.get().getDatabase(), instance.getKey());
        }
        // One commit covers every change staged from the archive.
        mStagingAPI.commit(ThreadContainer.get().getDatabase());
    }

    @Override
    public IMgmtLog getMoveLog()
    {
        // Created on first use, unless setMoveLog has supplied one.
        if (mMoveLog == null)
            mMoveLog = new MoveLog(null);
        return mMoveLog;
    }

    @Override
    public void setMoveLog(IMgmtLog moveLog)
    {
        mMoveLog = moveLog;
    }
}
