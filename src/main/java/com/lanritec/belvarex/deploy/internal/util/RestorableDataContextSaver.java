/*
 * Adds restore information to the writes of NonRestorableDataContextSaver. saveDeferred and save
 * first save a history page for the instance through HistorySaver, then let the superclass write
 * it. The order matters: the snapshot must come from the copy still stored, and writing first
 * would capture the new state instead. Reads, queries, commit and rollback are inherited
 * unchanged.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistorySaver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * The context of a data-only upgrade, which a restore point can take back: before an instance is
 * written, a history page with a snapshot of its stored copy is saved, so the restore point finds
 * the state from before the upgrade. Queries, commit and rollback go straight to the database.
 */
public class RestorableDataContextSaver extends NonRestorableDataContextSaver
{
    private static final String VERSION = ModuleVersion.register("$Id: RestorableDataContextSaver.java $");
    private static final LogHelper oLog = new LogHelper(RestorableDataContextSaver.class);

    /**
     * Memo stored with each history page this class writes.
     */
    private static final String HISTORY_MEMO = "Updated by a data-only upgrade";

    public RestorableDataContextSaver(EngineDatabase aDatabase)
    {
        super(aDatabase);
    }

    @Override
    public void saveDeferred(ClipboardPage clipboardPage, boolean bLock, boolean bWithClass) throws DatabaseException
    {
        saveRestoreInformation(clipboardPage);
        // History first, then the deferred write, for the same reason as in save.
        super.saveDeferred(clipboardPage, bLock, bWithClass);
    }

    @Override
    public void save(ClipboardPage clipboardPage, ClipboardPage oldInstance, boolean bLock, boolean bWithClass)
            throws DatabaseException
    {
        saveRestoreInformation(clipboardPage);
        // oldInstance is passed on but plays no part in the history, which is taken from the
        // stored copy.
        super.save(clipboardPage, oldInstance, bLock, bWithClass);
    }

    /**
     * Saves the history page of the instance; the snapshot is taken of the copy still stored, so
     * this runs before the page is written.
     */
    private void saveRestoreInformation(ClipboardPage aPage)
    {
        PRThread thread = ThreadContainer.get();
        // Without a requestor thread the method returns after the warning, the caller still writes
        // the instance, and no history exists for that change.
        if (thread == null)
        {
            oLog.warn("No requestor thread: restore information for " + aPage.getString("pzInsKey") + " is not saved");
            return;
        }
        HistorySaver saver = new HistorySaver("Save", thread, aPage, HISTORY_MEMO, "", false, true, true);
        saver.saveRestorableHistoryPage();
    }
}
