package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the health monitor settings once, at construction, and clamps them to floors; only the
 * list of disabled checks is re-read on every call.
 */
public class HealthMonitorConfigImpl implements HealthMonitorConfig {
    private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(HealthMonitorConfigImpl.class);
	private static final String MONITOR_INTERVAL = "monitor/health/monitorInterval";
	private static final String MONITOR_CHECK_TIMEOUT_INTERVAL = "monitor/health/checkTimeout";
	private static final String HEALTH_STATUS_TIMEOUT_INTERVAL = "monitor/health/statusTimeout"; 
	public static final String HEALTH_MONITOR_CHECKS_TO_DISABLE = "monitor/health/disableChecks";
	/**
	 * Interval between daemon runs, in seconds, default 15. Values below 5 are raised to 5.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_MONITOR_INTERVAL =
			EnvironmentSettings.env(
					MONITOR_INTERVAL, 15,
					EnvironmentSettings.describe("Health monitor daemon interval in seconds"));
	/**
	 * Per-check timeout, in milliseconds (not seconds like the other two), default 5000. Values
	 * below 100 are raised to 100.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_MONITOR_CHECK_TIMEOUT_INTERVAL =
			EnvironmentSettings.env(
					MONITOR_CHECK_TIMEOUT_INTERVAL, 5000,
					EnvironmentSettings.describe("Health monitor check execution timeout in milli seconds"));
	/**
	 * Status expiry, in seconds, default 120. It is raised to at least twice the monitor interval,
	 * so one late run does not expire a status.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_HEALTH_STATUS_TIMEOUT_INTERVAL =
			EnvironmentSettings.env(
					HEALTH_STATUS_TIMEOUT_INTERVAL, 120,
					EnvironmentSettings.describe("Health monitor status expiration in seconds"));
		
    private static int MIN_PARALLEL_THREADS=3;
	private static int MAX_PARALLEL_THREADS=10;
	
	private Configuration mConfig;
	private SystemSettings mSettings;
	private int mHealthMonitorInterval;
	private int mHealthDaemonSleepTime;
	private int mHealthCheckTimeoutInterval;
	private int mHealthStatusTimeoutInterval;
	private String  mHealthMonitorChecksToDisable;
	private String mNodeId;
	private List<String> mCurrentNodeTypes;
	
	/**
	 * Order matters: the status timeout depends on the monitor interval, and the sleep time
	 * depends on both the monitor interval and the check timeout, so those must be set first.
	 */
	@SuppressWarnings("deprecation")
	@Inject
	public HealthMonitorConfigImpl(Configuration aConfig, 
								   SystemSettings aSettings,
								   NodeClassification aNodeCLassification,
								   PRNode aNode){
		mConfig=aConfig;
		mSettings = aSettings;
		mNodeId = aNode.getNodeUniqueID();
		mCurrentNodeTypes =aNodeCLassification.getNodeTypesEnabledOnCurrentNode();
		initializeMonitorInterval(aConfig);
		initializeCheckTimeoutInterval(aConfig);
		initializeStatusTimeoutInterval(aConfig);
		initializeHealthDaemonSleepTime();
	}
	
	private void initializeMonitorInterval(Configuration aConfig) {
		mHealthMonitorInterval=mConfig.get(CONFIG_SETTING_MONITOR_INTERVAL);
		// Min value is 5 sec.
		if(mHealthMonitorInterval < 5){
			oLog.warn("Monitor interval can not be less than 5 sec. Hence resetting to 5 sec");
			mHealthMonitorInterval = 5;
		}
	}
	
	private void initializeCheckTimeoutInterval(Configuration aConfig) {
		mHealthCheckTimeoutInterval=mConfig.get(CONFIG_SETTING_MONITOR_CHECK_TIMEOUT_INTERVAL);
		// Min value is 100 milli seconds.
		if(mHealthCheckTimeoutInterval < 100){
			oLog.warn("Health check interval can not be less than 100 milli sec. Hence resetting to 100 milli sec");
			mHealthCheckTimeoutInterval = 100;
		}
	}
	
	private void initializeStatusTimeoutInterval(Configuration aConfig) {
		mHealthStatusTimeoutInterval=mConfig.get(CONFIG_SETTING_HEALTH_STATUS_TIMEOUT_INTERVAL);
		// Health Status expiry interval should be at least twice the Health Monitor interval.
		if(mHealthStatusTimeoutInterval < 2 * mHealthMonitorInterval){
			mHealthStatusTimeoutInterval = 2 * mHealthMonitorInterval;
			oLog.warn("Health monitor expiry timeout is less than Config setting monitor interval. Hence resetting to ", mHealthStatusTimeoutInterval);
		}
	}
	
	private void initializeHealthDaemonSleepTime(){
		// Health deamon sleep time is the monitor interval minus the health check timeout (in seconds),
		// so the health monitor daemon sleeps only for the remaining time of the monitor interval.
		mHealthDaemonSleepTime = mHealthMonitorInterval - (mHealthCheckTimeoutInterval/1000);
		// The floor of 5 also applies when the timeout exceeds the interval. For example, 5 -
		// 30000/1000 gives -25, which is reset to 5.
		if(mHealthDaemonSleepTime < 5){
			oLog.warn("Health deamon sleep time can not be less than 5 sec. Hence resetting to 5 sec");
			mHealthDaemonSleepTime = 5;
		}
	}
	
	@Override
	public int getHealthDaemonSleepTime() {
		return mHealthDaemonSleepTime;
	}

	@Override
	public int getHealthCheckTimeoutInterval() {
		return mHealthCheckTimeoutInterval;
	}
	
	@Override
	public int getHealthStatusExpiryInterval() {
		return mHealthStatusTimeoutInterval;
	}
	
	@Override
	public List<String> getHealthMonitorChecksToBeDisabled() {
		// Read on every call, so a changed dynamic setting applies on the next daemon run without
		// a restart.
		mHealthMonitorChecksToDisable = mSettings.getEngineDynamic("Pega-Engine", HEALTH_MONITOR_CHECKS_TO_DISABLE);
		mHealthMonitorChecksToDisable = convertConfigValueToLowerCase().apply(mHealthMonitorChecksToDisable);
		List<String> healthChecksToBeDisabled = new ArrayList<String>();
		// A null, empty or whitespace-only value yields an empty mutable list. Names are
		// lowercased and trimmed, so callers must compare against lowercase check names. Empty
		// entries such as "a,,b" are kept.
		if(!StringUtils.isBlank(mHealthMonitorChecksToDisable)){
			healthChecksToBeDisabled = Lists.newArrayList(Splitter.on(",").trimResults().split(mHealthMonitorChecksToDisable));
		}
		return healthChecksToBeDisabled;
	}

	protected static Function<String, String> convertConfigValueToLowerCase() {
		// Passes null through unchanged, so the blank test that follows handles a missing setting.
		return configValue -> null != configValue ? configValue.toLowerCase(): configValue;
	}
	
	/**
	 * Gets the node id of the current node.
	 *
	 * @return Current node id
	 */
	@Override
	public String getNodeId() {
		return mNodeId;
	}

	/**
	 * Returns list of node types any of which are enabled on
	 * current node.
	 * 
	 *	Returns non-null list of node types any one of which is enabled on current node.
	 */
	@Override
	public List<String> getNodeTypesEnabledOnCurrentNode() {
		return mCurrentNodeTypes;
	}
	
	/*
	Choose the degree of parallelism as follows
	- Pick the number of registered health checks in case if it lies in between 
	  MIN_PARALLEL_THREADS and MAX_PARALLEL_THREADS
	- Pick up MIN_PARALLEL_THREADS, in case if number of health checks are lower than MIN_PARALLEL_THREADS
	- Pick up MAX_PARALLEL_THREADS, in case if the number of health checks are greater than MAX_PARALLEL_THREADS.
	 */
	@Override
	public int getHealthCheckParallelThreads(int aNoOfChecks) {
		int paralleThreads;
		
		// Clamps to the range [3, 10]: 0 or 2 checks give 3, 7 checks give 7, and 25 checks give
		// 10.
		if((aNoOfChecks >= getMinParallelThreads())&&(aNoOfChecks <= getMaxParallelThreads())){
			paralleThreads=aNoOfChecks;
		}
		else if(aNoOfChecks < getMinParallelThreads()){
			paralleThreads=getMinParallelThreads();
		}
		else{
			paralleThreads=getMaxParallelThreads();
		}
		return paralleThreads;
	}

	@Override
	public int getMinParallelThreads() {
		return MIN_PARALLEL_THREADS;
	}

	@Override
	public int getMaxParallelThreads() {
		return MAX_PARALLEL_THREADS;
	}
}
