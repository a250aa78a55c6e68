/*
 * Picks the execution config for a queue message. The factory holds the alert service and
 * registrar shared by every config it builds. It passes them, with the per-message API and pages,
 * to either the dedicated or the standard implementation.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.Objects;

public class QueueProcessorExecutionConfigFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    private final QueueProcessorAlertService service;
    private final QueueProcessorRegistrar registrar;

    public QueueProcessorExecutionConfigFactory(QueueProcessorAlertService service, QueueProcessorRegistrar registrar) {
        this.service = Objects.requireNonNull(service);
        this.registrar = Objects.requireNonNull(registrar);
    }

    public QueueProcessorExecutionConfig create(PublicAPI tools, ClipboardPage dataFlowConfig,
                                                ClipboardPage contextPage) {
        // The choice rests only on the context page. A null result from getStringIfPresent for
        // pzActivityToRun builds the dedicated config, and any other result builds the standard
        // one.
        return isDedicatedProcessing(contextPage)
                ? new DedicatedQueueProcessorExecutionCfg(service, registrar, tools, dataFlowConfig, contextPage)
                : new StandardQueueProcessorExecutionCfg(service, registrar, tools, dataFlowConfig, contextPage);
    }

    // Messages that carry no activity to run are handled by a dedicated queue processor.
    private static boolean isDedicatedProcessing(ClipboardPage contextPage) {
        return contextPage.getStringIfPresent("pzActivityToRun") == null; //$NON-NLS-1$
    }
}
