/*
 * Writes each data flow event whose canLog is true to the application log as a single JSON info
 * line. Unlike the database logger, no setting can switch it off.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.listener.GlobalRunListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.belvarex.priv.LogHelper;

public class DataFlowDiagnosticsFileLogger implements GlobalRunListener {

    private static final LogHelper log = new LogHelper(DataFlowDiagnosticsFileLogger.class);

    DataFlowDiagnosticsFileLogger() {
    }

    @Override
    public void eventHappened(DataFlowMessage message) {
        if (message.canLog()) {
            log.info(message.asJson());
        }
    }

}
