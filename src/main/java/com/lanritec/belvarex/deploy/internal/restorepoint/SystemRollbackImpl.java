/*
 * Rollback that selects every history record, so every instance changed since the restore point is
 * restored or deleted, whoever changed it.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/** Rolls the whole system back to a restore point: every instance changed since. */
public class SystemRollbackImpl extends AbstractRollback
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected boolean selects(ClipboardPage aHistoryRecord)
    {
        return true;
    }
}
