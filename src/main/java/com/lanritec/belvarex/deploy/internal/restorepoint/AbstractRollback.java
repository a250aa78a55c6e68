/*
 * Base of the restore-point rollbacks: a subclass supplies only selects, and rollback does the
 * rest. rollback finds the restore point and asks HistoryRecords for the first selected history
 * record of each instance since the point's timestamp. For each record it either deletes an
 * instance created since the point or saves back the snapshot taken before the first change.
 * Before every write it stores a restorable history page, and one commit at the end applies all
 * the writes together.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

import java.util.List;

/**
 * Rolls instances back to a restore point: each instance changed since the point (among those the
 * kind of rollback selects) gets back its content from before its first change, and an instance
 * created since is deleted. Each change is recorded in history with the restore point's memo and
 * the rollback's unique name; all of it is one transaction.
 */
abstract class AbstractRollback
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AbstractRollback.class);

    /**
     * Tag written into every history page this rollback saves. It is never null and stays empty
     * until set.
     */
    private String mUniqueRollbackName = "";

    public void setUniqueRollbackName(String aUniqueRollbackName)
    {
        mUniqueRollbackName = aUniqueRollbackName == null ? "" : aUniqueRollbackName;
    }

    /** Whether the history record belongs to what this rollback rolls back. */
    protected abstract boolean selects(ClipboardPage aHistoryRecord) throws PRException;

    public void rollback(String aRestorePointName) throws PRException
    {
        PRThread thread = ThreadContainer.get();
        Database db = thread.getDatabase();
        RestorePoint point = new RestorePointAPIImpl().getRestorePoint(aRestorePointName);
        if (point == null)
            throw new PRException("No restore point " + aRestorePointName);
        String memo = RestorePoint.HISTORY_MEMO_PREFIX + point.getName();
        // The filter runs while the records are read, before any write, so a failure in selects
        // escapes as IllegalStateException with nothing to undo. The checked PRException cannot
        // pass through a Predicate, hence the wrapping.
        List<ClipboardPage> changes = new HistoryRecords(db).firstChangesSince(point.getTimestamp(), record -> {
            try
            {
                return selects(record);
            }
            catch (PRException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        int restored = 0;
        int deleted = 0;
        try
        {
            for (ClipboardPage record : changes)
            {
                String key = record.getString("pxHistoryForReference");
                // Read first: for a New record it tells whether anything is left to delete, and
                // otherwise it supplies the content for the history page.
                ClipboardPage current = db.open(key, false);
                // A New record means the instance did not exist at the restore point, so rolling
                // back deletes it. If it is already gone, nothing is done and nothing is counted.
                if (RestoreConstants.NEW_ACTION.equals(record.getString("pxRuleAction")))
                {
                    if (current != null)
                    {
                        // History is saved before the delete, so the removed content can itself be
                        // restored later.
                        new HistorySaver(RestoreConstants.DELETE_ACTION, thread, current, memo, mUniqueRollbackName, false, true, true)
                                .saveRestorableHistoryPage();
                        db.delete(key, true, false, false, null);
                        deleted++;
                    }
                    continue;
                }
                ClipboardProperty snapshot = record.getIfPresent("pxRuleData");
                // A change record without a snapshot page gives nothing to restore to; it is
                // skipped and not counted.
                if (snapshot == null || snapshot.getPageValue() == null)
                    continue;
                ClipboardPage former = snapshot.getPageValue();
                // The history page holds the current content, or the snapshot when the instance no
                // longer exists.
                new HistorySaver(RestoreConstants.VERSION_RESTORE_ACTION, thread, current != null ? current : former, memo,
                        mUniqueRollbackName, false, true, true).saveRestorableHistoryPage();
                // Saving the snapshot overwrites the current instance, or re-creates it if it was
                // deleted since the point.
                db.save(former, false, false);
                restored++;
            }
            db.commit();
        }
        catch (DatabaseException e)
        {
            // A database failure undoes every restore and delete made so far and is rethrown. The
            // log line below is written only on success.
            db.rollback();
            throw e;
        }
        oLog.infoForced("Rollback " + mUniqueRollbackName + " to " + point.getName() + ": " + restored + " instances restored, "
                + deleted + " deleted");
    }
}
