/*
 * Defines a listener that pairs one requestor life-cycle event, returned by getEvent, with an
 * action to run against a requestor.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public interface RequestorLifeCycleEventListener {
	static final String VERSION = ModuleVersion
			.register("$Id: RequestorLifeCycleEventListener.java 199694 2016-06-22 10:57:10Z devuserC $");

	public enum Event {
											AFTER_PASSIVATE,
											AFTER_ACTIVATE,
											AFTER_TIMEOUT,
											EXPLICIT_DESTROY
										  }
	
	/**
	 * Takes the requestor that the action is performed on.
	 */
	public void performEventAction(IPRRequestor requestor);

	public Event getEvent();
}
