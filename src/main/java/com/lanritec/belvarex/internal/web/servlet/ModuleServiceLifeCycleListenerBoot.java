/*
 * Reuses the lifecycle listener boot, forwarding context events to the module service listener
 * class.
 */
package com.lanritec.belvarex.internal.web.servlet;

public class ModuleServiceLifeCycleListenerBoot extends WebAppLifeCycleListenerBoot {
	public ModuleServiceLifeCycleListenerBoot() {
		super("com.lanritec.belvarex.web.servlet.ModuleServiceLifeCycleListener");
	}
}
