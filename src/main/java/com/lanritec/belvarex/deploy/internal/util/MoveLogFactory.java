/*
 * Builds the move logs that deploy operations record their progress in; its only factory makes the
 * log of a history move, labelled by the caller and tied to the operator of the current thread.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.io.OutputStream;

/**
 * Makes the move logs of deploy operations.
 */
public final class MoveLogFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: MoveLogFactory.java $");

    static final String HISTORY_OPERATION = "History";

    private MoveLogFactory()
    {
    }

    /**
     * The log of a move of history (restore) instances: a persisted log of the current operator,
     * with the label given, also written to the stream when there is one.
     */
    public static IMgmtLog getHistoryMoveLog(String aLabel, OutputStream aOutputStream)
    {
        MoveLog log = new MoveLog(MoveLog.createLogPage(SystemManagementUtils.getOperatorID(ThreadContainer.get())));
        log.setOperation(HISTORY_OPERATION);
        log.setLabel(aLabel);
        // A null stream is allowed: setOutputStream is then skipped and the log gets no stream.
        if (aOutputStream != null)
        {
            log.setOutputStream(aOutputStream);
        }
        return log;
    }
}
