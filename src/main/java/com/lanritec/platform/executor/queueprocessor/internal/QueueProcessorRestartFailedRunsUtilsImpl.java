/*
 * Restarts the data flow runs of enabled queue processors whose status is FAILED, but only when
 * active brokers are available and the data flow service is initialized. The entry method first
 * resolves a PublicAPI from the thread, then checks those two conditions, then walks every config
 * held by the config manager. Each failed queue is restarted on its own: an error on one queue
 * raises an alert and logs an error, and the loop still goes on to the rest. Any other exception
 * in the entry method is caught and logged, so it never reaches the caller.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataflowManagement;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRestartFailedRunsUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorStatus;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigManager;

import java.util.Collection;
import java.util.Iterator;

public class QueueProcessorRestartFailedRunsUtilsImpl implements QueueProcessorRestartFailedRunsUtils {
 
	private static final LogHelper LOGGER = new LogHelper("QueueProcessorFailedRunsManager");
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final PRSessionProviderForModules sessionProvider;
	/**
	 * Supplies the queue processor configs that are walked on each restart pass.
	 */
	private QueueProcessorConfigManager qpConfigMgr;
	private final AsyncRequestorUtils asyncRequestorUtils;
	private final QueueProcessorDataFlowStarter dataFlowStarter;
	private QueueProcessorAlertLogger queueProcessorAlertLogger;
	@SuppressWarnings("unused")
	private final PRDataProviderForModules dataProvider;
	@SuppressWarnings("unused")
	private String ruleSetListHash;
	private QueueProcessorDataflowManagement queueProcessorDataflowManagement;

	@Inject
	public QueueProcessorRestartFailedRunsUtilsImpl(PRSessionProviderForModules sessionProvider,
			PRDataProviderForModules dataProvider, QueueProcessorDataFlowStarter dataFlowStarter, QueueProcessorConfigManager qpConfigMgr,
			AsyncRequestorUtils asyncRequestorUtils, QueueProcessorDataflowManagement queueProcessorDataflowManagement) {
		this.sessionProvider = sessionProvider;
		this.dataFlowStarter = dataFlowStarter;
		this.asyncRequestorUtils = asyncRequestorUtils;
		this.qpConfigMgr = qpConfigMgr;
		// The alert logger is built here rather than injected, so tests replace it through the
		// setter below.
		this.queueProcessorAlertLogger = new QueueProcessorAlertLogger();
		this.dataProvider = dataProvider;
		this.queueProcessorDataflowManagement = queueProcessorDataflowManagement;
	}

	@VisibleForTesting
	public void setQueueProcessorAlertLogger(QueueProcessorAlertLogger aQueueProcessorAlertLogger) {
		this.queueProcessorAlertLogger = aQueueProcessorAlertLogger;
	}
	 
	@Override
	public void restartFailedQPRunsifStreamNodeAvailable(PRThread prThread) {
		try {
			PublicAPI tools = getPublicAPI(prThread);
				if ((this.dataFlowStarter.activeBrokersAvailable(tools)))
				{
				if(dataFlowStarter.isDataFlowServiceInitialized())
					startFailedQueueProcessors(tools);
				}
			
		} catch (Exception ex) {
			LOGGER.error("Unable to re-start failed data flow runs", ex);
		} 
	}
  
	private void startFailedQueueProcessors(PublicAPI tools) {
		  
		logDebugMessage("Re-starting failed data flow run for all the resolved queue processors ", null);
		QueueProcessorConfig qpConfig;
		// Every config is visited on each call. Null entries and disabled processors are skipped
		// rather than treated as errors.
		Collection<QueueProcessorConfig> qpConfigs = this.qpConfigMgr.getConfigs();
		for (Iterator<QueueProcessorConfig> iterator = qpConfigs.iterator(); iterator.hasNext();) {
			qpConfig = iterator.next();
			if(qpConfig!= null && qpConfig.isEnabled())
			{
				String queueName = qpConfig.getQueueName();
				//Takes QP queue name as arg to fetch the QP status
				if (this.queueProcessorDataflowManagement.getQueueProcessorStatus(tools, queueName) == QueueProcessorStatus.FAILED) 
					{			
					restartDataFlowRun(tools, queueName);
				}
			}
		}
	}

	private void restartDataFlowRun(PublicAPI tools, String queueName) {
		// The catch sits per queue so that one failed restart cannot stop the loop in
		// startFailedQueueProcessors. The alert is logged before the error.
		try {
			this.dataFlowStarter.restartFailedDataFlowRun(tools, queueName);
			logDebugMessage("Failed data flow run for Queue Processor " + queueName + " has been restarted.");
		} catch (Exception ex) {
			queueProcessorAlertLogger.logDataFlowRunFailureAlert(queueName, ex);
			LOGGER.error("Unable to re-start failed queue processor " + queueName + ". Caught exception: " + ex.getMessage(), ex);
		}
	}

	 

	/**
	 * The thread's own PublicAPI is used when present. The cast to IPRThread is only evaluated
	 * when that value is null, and the session provider's initial executable is used instead.
	 */
	private PublicAPI getPublicAPI(PRThread thread) {
		PublicAPI tools = thread.getPublicAPI();
		tools = tools == null ? sessionProvider.getInitialExecutable((IPRThread) thread) : tools;
		return tools;
	}

	/**
	 * Both overloads check the debug level before building the log call, so string concatenation
	 * in callers is the only cost when debug is off.
	 */
	private void logDebugMessage(String message, Throwable ex) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(message, ex);
		}
	}

	private void logDebugMessage(String message) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(message);
		}
	}
}
