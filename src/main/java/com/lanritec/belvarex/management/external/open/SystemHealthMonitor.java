/*
 * Declares a health monitor that reports its status as a raw Map and sends a health notification
 * on demand.
 */
package com.lanritec.belvarex.management.external.open;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * The interface for the SystemHealthMonotior Provider 
 */
@SuppressWarnings("rawtypes")
public interface SystemHealthMonitor {

	public static final String VERSION = ModuleVersion.register("$Id: SystemHealthMonitor.java 28680 2012-06-04 11:39:03Z SamRivera $");
	
	public Map getStatusMap();
	
	public void sendHealthNotification();
	
	
	
	
}
