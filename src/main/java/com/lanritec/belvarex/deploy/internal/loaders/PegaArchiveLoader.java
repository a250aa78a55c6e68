/*
 * Writes the INSERT, UPDATE and AGED instances of an archive's inventory to the engine database in
 * commit batches and records each outcome in the move log. importContents adapts a PegaArchive to
 * importPages, which walks the inventory, hands each instance to loadInstance and owns commit,
 * rollback and counting. loadInstance filters by status, runs the pre-import commands and saves
 * the page, calling saveFormerContent first for updates. The loaded count and the move log live on
 * the loader and carry across calls of importPages.
 */
package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.archive.PreImportCommand;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistorySaver;
import com.lanritec.belvarex.deploy.internal.util.IImportRuleOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;

/**
 * Loads the instances of a synchronized rule archive into the database: inserts and (aged)
 * updates are saved, the others skipped (deletes are the deleting importer's). Each page first passes the import's
 * pre-import commands (one returning false skips the instance). Unless the options skip it, the
 * former content of each update and delete is kept as a restorable history snapshot (with the
 * loader's history memo). Work is committed every commit-after-count instances; an error rolls
 * the open batch back and ends the load when the options fail on error, else it is logged.
 */
public class PegaArchiveLoader implements ArchiveLoader<PegaArchive>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PegaArchiveLoader.class);

    private final IImportRuleOptions mOptions;
    private final EngineDatabase mDatabase;
    /**
     * Null for a plain import; handed unchanged to every history snapshot.
     */
    private final String mHistoryMemo;
    private IMgmtLog mMoveLog;
    /**
     * Counts instances written, committed or still pending, across all loads; instances of
     * rolled-back batches are subtracted again.
     */
    private int mLoadedCount = 0;

    public PegaArchiveLoader(IImportRuleOptions aOptions, EngineDatabase aDatabase, String aHistoryMemo)
    {
        mOptions = aOptions;
        mDatabase = aDatabase;
        mHistoryMemo = aHistoryMemo;
    }

    @Override
    public void importContents(PegaArchive archive) throws PRException
    {
        // The archive's getPage serves as the PageSource, and its file name identifies the source
        // in failure messages.
        importPages(archive.getInventory(), archive::getPage, archive.getFileName());
    }

    /** The reader of an instance's page from where the instances are loaded. */
    public interface PageSource
    {
        ClipboardPage getPage(Inventory.InventoryInstance aInstance) throws PRException;
    }

    /** Loads the synchronized instances of the inventory, their pages read from the source. */
    public void importPages(Inventory aInventory, PageSource aSource, String aSourceName) throws PRException
    {
        IMgmtLog log = getMoveLog();
        // A commit-after count of zero or less is raised to 1, so every written instance is then
        // committed at once.
        int commitAfter = Math.max(1, mOptions.getCommitAfterCount());
        // Written instances since the last commit or rollback; skipped instances never count here.
        int pending = 0;
        Iterator iter = aInventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            String key = instance.getKey();
            try
            {
                if (loadInstance(aSource, instance, log))
                {
                    mLoadedCount++;
                    // Example with commitAfter 3: the third written instance commits the batch and
                    // resets pending to 0.
                    if (++pending >= commitAfter)
                    {
                        mDatabase.commit();
                        pending = 0;
                    }
                }
            }
            catch (DatabaseException e)
            {
                // Only the open batch is undone, because earlier batches are already committed.
                // With commitAfter 3, instances 4 and 5 pending and the 6th failing, the loaded
                // count drops from 5 to 3 and the move log's moved count drops by 2.
                mDatabase.rollback();
                mLoadedCount -= pending;
                log.incrementRecordsMovedCount(mDatabase, -pending);
                pending = 0;
                log.logError(mDatabase, "Import", key, e.getMessage(), e);
                // Without fail-on-error the loop continues with the next instance once the error
                // is logged.
                if (mOptions.shouldFailOnError())
                    throw new PRException("Import of " + key + " from " + aSourceName + " failed: " + e.getMessage(), e);
            }
        }
        // Commits the last, partly filled batch; the move log is then saved once for the whole
        // load.
        if (pending > 0)
            mDatabase.commit();
        log.save(mDatabase);
    }

    /** Saves, deletes or skips the instance by its synchronization status; true when it was written. */
    private boolean loadInstance(PageSource aSource, Inventory.InventoryInstance aInstance, IMgmtLog aLog)
            throws PRException
    {
        int status = aInstance.getStatus();
        String key = aInstance.getKey();
        // AGED is handled exactly like UPDATE: the former content is snapshotted and the log
        // records an update.
        boolean update = status == Inventory.InventoryInstance.UPDATE || status == Inventory.InventoryInstance.AGED;
        if (status != Inventory.InventoryInstance.INSERT && !update)
        {
            aLog.logSkip(key, status);
            return false;
        }
        // Exceptions other than DatabaseException from the page source or the commands are not
        // caught by importPages and end the load without a rollback.
        ClipboardPage page = aSource.getPage(aInstance);
        if (page == null)
        {
            aLog.logError(mDatabase, "Import", key, "No page in the archive");
            return false;
        }
        // Commands run in the options' order; the first one returning false stops the rest, and
        // the instance is logged as skipped, not as an error.
        for (PreImportCommand command : mOptions.getPreImportCommands())
        {
            if (!command.execute(page, aInstance, mDatabase))
            {
                aLog.logSkip(key, status);
                return false;
            }
        }
        // The snapshot must be read before save overwrites the stored instance.
        if (update)
            saveFormerContent(key, "Update");
        // Indexing is on unless the options turn it off.
        mDatabase.save(page, !mOptions.isNoIndexing(), false);
        if (update)
            aLog.addUpdate(key);
        else
            aLog.addInsert(key);
        aLog.incrementRecordsMovedCount(mDatabase, key);
        return true;
    }

    /** A restorable history snapshot of the instance as it stands in the database. */
    private void saveFormerContent(String aKey, String aAction) throws DatabaseException
    {
        // When saving is skipped, or no instance is stored under the key, the update leaves no
        // snapshot but is still saved.
        if (mOptions.shouldSkipRestorePointAndHistorySaving())
            return;
        ClipboardPage former = mDatabase.open(aKey, false);
        if (former == null)
            return;
        HistorySaver saver = new HistorySaver(aAction, mDatabase.getThread(), former, mHistoryMemo, "", false, true, true);
        saver.setClassDef(mDatabase.getClassDef(former.getClassName()));
        saver.saveRestorableHistoryPage();
    }

    /** The instances written by the loads so far. */
    public int getLoadedCount()
    {
        return mLoadedCount;
    }

    @Override
    public IMgmtLog getMoveLog()
    {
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
