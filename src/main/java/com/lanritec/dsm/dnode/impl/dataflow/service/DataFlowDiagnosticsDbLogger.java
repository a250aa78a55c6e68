/*
 * Listens for data flow events and stores run events in the database through LogEventPersistence,
 * performing each write inside a context from ServiceHelper.executeInPrpcContext. Whether logging
 * is on comes from a dynamic system setting that defaults to true, and a memoizing supplier reads
 * it at most once a minute. Only messages that allow logging and are DataFlowRunMessage instances
 * are saved; all other messages are dropped without notice.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.listener.GlobalRunListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowRunMessage;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@SuppressWarnings("resource")
public class DataFlowDiagnosticsDbLogger implements GlobalRunListener {

    private static final String DATAFLOW_LOG_DIAGNOSTICS_KEY = "dataflow/run/events/persist";

    private static final boolean LOG_BY_DEFAULT = true;

    private final Supplier<Boolean> shouldLogSupplier;

    private final LogEventPersistence logEventPersistence;

    @Inject
    public DataFlowDiagnosticsDbLogger(LogEventPersistence logEventPersistence) {
        this.logEventPersistence = logEventPersistence;
        // memoizeWithExpiration caches the setting for one minute, so a changed setting can take
        // up to a minute to take effect. The trailing method reference adapts Guava's Supplier to
        // java.util.function.Supplier.
        shouldLogSupplier = Suppliers.<Boolean>memoizeWithExpiration(DataFlowDiagnosticsDbLogger::shouldLog, 1,
            TimeUnit.MINUTES)::get;
    }

    /**
     * Reads the setting on every call, without caching. eventHappened goes through
     * shouldLogSupplier instead.
     */
    public static boolean shouldLog() {
        return ServiceHelper.getSettingsProvider().getDynamicSystemSetting(DATAFLOW_LOG_DIAGNOSTICS_KEY,
            LOG_BY_DEFAULT);
    }

    @Override
    public void eventHappened(DataFlowMessage message) {
        // canLog is checked first, so the cached setting is never consulted for messages that
        // cannot be logged.
        if (!message.canLog() || !shouldLogSupplier.get()) {
            return;
        }
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {

            @Override
            public Void run(PublicAPI tools) {
                saveMessageToDb(tools, message);
                return null;
            }
        });
    }

    private void saveMessageToDb(PublicAPI tools, DataFlowMessage message) {
        // Messages that are not run messages pass the checks in eventHappened but are ignored
        // here.
        if (message instanceof DataFlowRunMessage) {
            logEventPersistence.saveRunEvent(tools, (DataFlowRunMessage) message);
        }
    }
}
