package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.PulseEvent;

/**
 * Processes the job scheduler pulse events by type
 *
 */
public interface PulseEventProcessor {

	/**
	 * Interface constant, so every implementation shares this version registration.
	 */
	String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Concrete implementation for create or update event processing
	 *
	 * @param event
	 */
	public void processCreateOrUpdateEvent(PulseEvent event);

	/**
	 * Concrete implementation for delete event processing
	 *
	 * @param event
	 */
	public void processDeleteEvent(PulseEvent event);

	/**
	 * Concrete implementation for ruleset context change event processing
	 *
	 * @param event
	 */
	void processRulesetContextChange(PulseEvent event);

}
