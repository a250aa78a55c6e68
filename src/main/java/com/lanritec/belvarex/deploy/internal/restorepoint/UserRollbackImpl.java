/*
 * Rollback that keeps only the history records added by one operator, with the user ID compared
 * case-insensitively.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/** Rolls back to a restore point what one user changed since (the history records the user added). */
public class UserRollbackImpl extends AbstractRollback
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String mUserId;

    public void setOperator(String aUserId)
    {
        mUserId = aUserId;
    }

    @Override
    protected boolean selects(ClipboardPage aHistoryRecord)
    {
        // With no operator set, nothing is selected and the rollback changes nothing.
        return mUserId != null && mUserId.equalsIgnoreCase(aHistoryRecord.getString("pxAddedByID"));
    }
}
