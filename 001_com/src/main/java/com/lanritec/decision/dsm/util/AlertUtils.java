/*
 * Raises performance alerts for a fixed set of key performance indicators, each with an alert code
 * and a threshold read from engine settings. Static entry points forward to one shared instance,
 * which setInstance can swap, and the instance methods check that alerting is enabled in the
 * logger before calling logAlert. The alert methods log whenever alerting is enabled, while
 * alertIfNecessary logs only when the observed value is strictly above the threshold. When a
 * throwable is given, the alert is built as an event carrying its stack trace and the current
 * requestor instead of going through a plain log call.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

public class AlertUtils {
	
	private static final String VERSION = ModuleVersion.register("$Id: AlertUtils.java 165091 2015-11-24 09:04:49Z jdoe $");
	private static final LogHelper log = new LogHelper("DSM Alerts");
	
	/**
	 * Shared target of every static entry point; it starts as a plain AlertUtils and changes only
	 * through setInstance.
	 */
	private static AlertUtils instance = new AlertUtils();

	/**
	 * Installs a replacement whose overridden internal methods then receive every static call; a
	 * null argument leaves the current instance in place, and the previous instance is returned
	 * either way so a caller can restore it.
	 */
	public static AlertUtils setInstance(AlertUtils inst) {
		AlertUtils prev = AlertUtils.instance;
		if (inst != null) {
			AlertUtils.instance = inst;
		}
		return prev;
	}
	
	// KeyPerformanceIndicator, message, observed value.	
	public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue) {
		alert(kpi, message, observedValue, null);
	}
	
	public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable t) {
		instance.alertInternal(kpi, message, observedValue, t);
	}	
	
	/**
	 * No comparison is made here, yet the indicator's own threshold is still logged; for example
	 * an IH_READ alert with observed value 200 is logged with threshold 1000 when the setting is
	 * at its default.
	 */
	public void alertInternal(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable t) {
		if (log.isAlertEnabled()) {
			logAlert(kpi.alertCode, message, observedValue, kpi.getThreshold(), t);
		}		
	}
	
	/**
	 * Without a throwable the alert goes straight to the logger; with one, an event is built that
	 * carries the throwable, is told to log its stack trace and is tagged with the current
	 * requestor before being logged.
	 */
	private void logAlert(String alertCode, String message, long observedValue, long threshold, Throwable t) {
		if (t == null) {
			log.alert(alertCode, message, observedValue, threshold, null);
		}
		else {
			AlertEvent.newPerformanceAlert(alertCode, message, observedValue, threshold)
				.withThrowable(t)
				.setShouldLogStackTraceFromThrowable(true)
				.withCurrentRequestor(true, true).log(log);
		}
	}
	
	// KeyPerformanceIndicator, message, observed value, explicit threshold.
	public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue, long threshold, Throwable t) {
		instance.alertInternal(kpi, message, observedValue, threshold, t);
	}
	
	/**
	 * Logs with the caller's threshold instead of the indicator's, and, like the other alert
	 * methods, does not compare it with the observed value.
	 */
	public void alertInternal(KeyPerformanceIndicator kpi, String message, long observedValue, long threshold, Throwable t) {
		if (log.isAlertEnabled()) {
			logAlert(kpi.alertCode, message, observedValue, threshold, t);
		}		
	}
	
	// Alerts only if the threshold is exceeded; otherwise, non-op.
	
	public static void alertIfNecessary(KeyPerformanceIndicator kpi, String message, long observedValue) {
		alertIfNecessary(kpi, message, observedValue, null);
	}
	
	public static void alertIfNecessary(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable t) {
		instance.alertIfNecessaryInternal(kpi, message, observedValue, t);		
	}
	
	public void alertIfNecessaryInternal(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable t) {		
		// The comparison is strict: with IH_READ at its default of 1000, an observed 1000 logs
		// nothing and 1001 logs an alert. An indicator whose default is -1 alerts on any observed
		// value of 0 or more unless the setting overrides it.
		if (log.isAlertEnabled() && kpi.getThreshold() < observedValue) {
			logAlert(kpi.alertCode, message, observedValue, kpi.getThreshold(), t);
		}
	}
	
	public static void alertIfNecessary(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue) {
		alertIfNecessary(kpi, messageSupplier, observedValue,  null);
	}
	
	public static void alertIfNecessary(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue, Throwable t) {
		instance.alertIfNecessaryInternal(kpi, messageSupplier, observedValue, t);
	}
	
	public void alertIfNecessaryInternal(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue, Throwable t) {
		// The supplier is called only after both checks pass, so the message text is never built
		// for values at or below the threshold.
		if (log.isAlertEnabled() && kpi.getThreshold() < observedValue) {
			logAlert(kpi.alertCode, messageSupplier.get(), observedValue, kpi.getThreshold(), t);
		}
	}	
	
	/**
	 * Each constant holds an alert code, a settings key and a default threshold that is passed as
	 * the fallback to the settings lookup.
	 */
	public static enum KeyPerformanceIndicator {
		IH_READ("PEGA0058","alerts/interactionHistoryReadTimeThreshold", 1000),
		IH_WRITE("PEGA0059","alerts/interactionHistoryWriteTimeThreshold", 1000),
		IH_ROWS_READ("PEGA0060","alerts/interactionHistoryReadRowsThreshold", 300),
		IH_ROWS_WRITTEN("PEGA0061","alerts/interactionHistoryWriteRowsThreshold", 5000),
		DATA_FLOW_EXECUTION("PEGA0062","alerts/dataFlowExecutionThreshold", 10000),
		STRATEGY_EXECUTION("PEGA0063","alerts/decisionStrategyTimeThreshold", 5000),
		STRATEGY_ROWS_PROCESSED("PEGA0064","alerts/decisionStrategyMaxRowsThreshold", 10000),
		ADAPTIVE_SET_RESPONSE("PEGA0065","alerts/admSendResponseTimeThreshold", 5000),
		ADAPTIVE_MEMORY_USAGE("PEGA0070","alerts/admMemoryUsageThresholdMB", 4096),
		VBD_ALLOCATED_MEMORY("PEGA0071","alerts/vbdAllocatedMemoryThreshold",90),
		DATA_FLOW_FAILED("PEGA0072","alerts/dataFlowFailed",-1),
		DATA_FLOW_ERROR("PEGA0073","alerts/dataFlowError",-1),
		DDS_INTERACTION_TIME("PEGA0075","alerts/ddsInteractionTimeThreshold",100),
		CDH_NODE_ABNORMAL("PEGA0076","alerts/cdhNodeAbnormal",-1),
		DATA_FLOW_ASSIGNMENT_TIME("PEGA0077","alerts/dataFlowAssignmentThreshold",-1),
		DATA_FLOW_COMPOSE("PEGA0078","alerts/dataFlowMaxRowsInComposeThreshold",250),
		DDS_WRITE_SIZE("PEGA0079","alerts/ddsWriteSizeThreshold",1024),
		DDS_READ_SIZE("PEGA0080","alerts/ddsReadSizeThreshold",1024),
		VBD_QUERY_TIME("PEGA0081","alerts/vbdQueryTimeThreshold",10),
		DATA_FLOW_START("PEGA0082","alerts/dataFlowStart",-1),
		DATA_FLOW_COMPLETE("PEGA0083","alerts/dataFlowComplete",-1),
		DDS_DISK_SPACE("PEGA0085", "alerts/ddsDiskSpacePercentage", 100),
		IH_AGG_ADDITIONAL_READ("PEGA0096", "alerts/ihAggregationReadIHPercentage", 20),
		IH_AGG_READ_LATENCY("PEGA0095", "alerts/ihAggregationReadTimeThreshold", 20),
		ADAPTIVE_IH_SUMMARY_PREDICTORS("PEGA0105", "alerts/IHPredictorsThreshold", 300),
		EXTERNAL_SERVICE_AUTHENTICATION_FAILED("PEGA0111","alerts/PredictiveModelAuthenticationFailed", 0),
		EXTERNAL_SERVICE_TIMEOUT("PEGA0112","alerts/PredictiveModelServiceTimedOut", 0),
		STREAM_UNDER_REPLICATED_PARTITIONS("PEGA0113", "alerts/streamUnderReplicatedPartitions", 0), 
		STREAM_OFFLINE_PARTITIONS("PEGA0114", "alerts/streamOfflinePartitions", 0), 
		ES_WINDOW_TOO_LARGE("PEGA0115", "alerts/esMaxPersistenceSize", 1000000),
		VBD_STREAM_SUBSCRIPTION_FAILURE("PEGA0116","alerts/vbdStreamSubscriptionFailure",-1);		
		
		private final String alertCode;
		/**
		 * Not final so that set can swap it; every getThreshold call goes through whichever
		 * supplier is current.
		 */
		private Supplier<Integer> thresholdSupplier;
		
		KeyPerformanceIndicator(String alertCode, final String prConfigKey, final int defaultValue) {
			this.alertCode = alertCode;			
			
			// Threshold is read from the settings and cached for 30 minutes.
			this.thresholdSupplier =  Suppliers.memoizeWithExpiration(new Supplier<Integer>() {
				@Override
				public Integer get() {
					// Runs at most once per expiry window, so a changed setting shows up only
					// after the cached value expires.
					return PREngineProvider.getExec().getSettings().getAsInt(prConfigKey, defaultValue);
				}
			}, 30L, TimeUnit.MINUTES);
		}
		
		public String getAlertCode() {
			return alertCode;
		}
		
		/**
		 * Widens the Integer from the supplier to long; a supplier that returns null makes this
		 * throw NullPointerException on unboxing.
		 */
		public long getThreshold() {
			return this.thresholdSupplier.get();
		}
		
		// Replaces the threshold supplier (if not null) and returns the previous one.
		public Supplier<Integer> set(Supplier<Integer> supplier) {
			Supplier<Integer> previousSupplier = this.thresholdSupplier;
			if (supplier != null) {
				this.thresholdSupplier = supplier;
			}
			return previousSupplier;
		}
		
	}
}
