/*
 * Holds the queue processor services injected at construction and hands them out to callers. Every
 * getter returns the same injected instance, apart from the message managers, which the factory
 * creates anew on each call together with the session provider. Of the injected dependencies, only
 * the message factory is checked for null when the object is built.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.QueueProcessing;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDelayedMessageService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessagesManagerFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRestartFailedRunsUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;

import java.util.Objects;

import javax.inject.Inject;

public class QueueProcessorManagerImpl implements QueueProcessorManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Used by both createQueueProcessorMessageManager overloads, which differ only in the thread
     * they pass.
     */
    private QueueProcessorMessagesManagerFactory factory;
    
    private QueueProcessorRegistrar registrar;
    
    private PulseListener pulseListener;
    
    private QueueProcessorManagementOperations qpProvider;
    
    private IQueueProcessorTraceManager qpTrace;
    
    private QueueProcessorDelayedMessageService delayedQueueProcessor;
    
    private QueueProcessorThroughputUtils qpThroughputUtils;
    
    /**
     * Passed to the factory with every message manager it creates.
     */
    private PRSessionProviderForModules sessionProvider;

    private QueueProcessorRestartFailedRunsUtils qpRestartFailedUtils;
    
	 private QueueProcessorMessageFactory messageFactory;

    private final QueueProcessorAlertService qpAlertService;

    /**
     * The QueueProcessing qualifier selects which PulseListener binding is injected.
     */
    @Inject
    public QueueProcessorManagerImpl(QueueProcessorRegistrar registrar, @QueueProcessing PulseListener pulseListener,
                                     QueueProcessorMessagesManagerFactory factory, QueueProcessorManagementOperations qpProvider,
                                     IQueueProcessorTraceManager qpTrace, QueueProcessorDelayedMessageService delayedQueueProcessor,
                                     QueueProcessorThroughputUtils qpThroughputUtils, PRSessionProviderForModules sessionProvider,
                                     QueueProcessorRestartFailedRunsUtils qpRestartFailedUtils, QueueProcessorMessageFactory messageFactory,
                                     QueueProcessorAlertService qpAlertService) {
        this.registrar = registrar;
        this.pulseListener = pulseListener;
        this.factory = factory;
        this.qpProvider = qpProvider;
        this.qpTrace = qpTrace;
        this.delayedQueueProcessor = delayedQueueProcessor;
        this.qpThroughputUtils = qpThroughputUtils;
        this.sessionProvider = sessionProvider;
        this.qpRestartFailedUtils = qpRestartFailedUtils;
        // Fails fast with a NullPointerException here; every other argument is stored as given, so
        // a null one makes its getter return null.
        this.messageFactory = Objects.requireNonNull(messageFactory);
        this.qpAlertService = qpAlertService;
    }

    @Override
    public QueueProcessorRegistrar getQueueProcessorRegistrar(){
        return registrar;
    }
    
    @Override
    public PulseListener getPulseListener() {
        return this.pulseListener;
    }
    
    @Override
    public QueueProcessorMessageManager createQueueProcessorMessageManager(IPRThreadForModules prThread) {
        return factory.create(prThread, sessionProvider);    
    }
    
    @Override
    public QueueProcessorMessageManager createQueueProcessorMessageManager() {
        return factory.create((IPRThreadForModules)ThreadContainer.get(), sessionProvider);    
    }

    @Override
    public QueueProcessorManagementOperations getQueueProcessorManagementOperations(){
        return qpProvider;
    }
    
    @Override
    public IQueueProcessorTraceManager getQueueProcessorTraceManager() {
        return qpTrace;
    }
    
    @Override
    public QueueProcessorDelayedMessageService getDelayedQueueProcessorService() {
        return this.delayedQueueProcessor;
    }
    
    @Override
    public QueueProcessorThroughputUtils getQueueProcessorThroughputUtils() {
        return qpThroughputUtils;
    }

    @Override
    public QueueProcessorRestartFailedRunsUtils getQueueProcessorRestartFailedRunsUtils() {
        return this.qpRestartFailedUtils;
    }
    
    @Override
    public QueueProcessorMessageFactory getQueueProcessorMessageFactory() {
    	 return this.messageFactory;
    }

    @Override
    public QueueProcessorAlertService getQueueProcessorAlertService() {
        return qpAlertService;
    }
}
