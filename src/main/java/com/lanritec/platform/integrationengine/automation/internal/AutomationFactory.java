package com.lanritec.platform.integrationengine.automation.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.IAutomation;

import java.util.Map;

import javax.inject.Named;

/**
 * This class is used as a factory for getting instances of the automations
 * bound to each automation key
 * 
 *
 */
public class AutomationFactory {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Automations keyed by IAutomation, supplied by the injector under the name
	 * "automationBinder".
	 */
	private Map<IAutomation, Automation> automationMap;

	@Inject
	public AutomationFactory(@Named("automationBinder") Map<IAutomation, Automation> automationMap) {
		this.automationMap = automationMap;
	}

	/**
	 * This method gets the instance of the automation bound to the given key
	 * 
	 * @param automation
	 * @return Automation
	 */
	public Automation getAutomation(IAutomation automation) {
		// Returns null when no automation is bound to the key.
		return automationMap.get(automation);
	}

}
