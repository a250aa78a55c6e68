/*
 * Carries three string values that describe a service invocation as a usage event, on top of what
 * UsageEventProperties holds. The getters and setters store and return them unchanged with no
 * checks, so each value stays null until it is set.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.usagemetrics.UsageEventProperties;

public class ServiceUsageEventProperties extends UsageEventProperties {
	public static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Key strings kept alongside the three fields below; nothing in this class reads them.
	 */
	public static final String RESOURCECLASSNAME_STR = "pyPrimaryPageClass";
	public static final String EXECUTIONMODE_STR = "pyExecutionMode";
	public static final String METHOD_STR = "method";

	public static final String EVENT_TYPE = "USG-SERVICE-INVOCATION";

	private String resourceClass;
	private String executionMode;
	private String method;

	public String getResourceClass() {
		return resourceClass;
	}

	public String getExecutionMode() {
		return executionMode;
	}

	public String getMethod() {
		return method;
	}

	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}

	public void setResourceClass(String resourceClass) {
		this.resourceClass = resourceClass;
	}

	public void setMethod(String method) {
		this.method = method;
	}



}
