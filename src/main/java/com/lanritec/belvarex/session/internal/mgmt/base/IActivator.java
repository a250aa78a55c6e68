package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;

import java.util.Map;

/** Activates previously added state.
 */
public interface IActivator
{
	/**
	 * Registers this interface's version string with ModuleVersion when the interface is loaded.
	 */
	static final String VERSION = ModuleVersion.register("$Id: IActivator.java 96379 2014-07-03 10:51:56Z AuthorThree $");
	
	/** Add state to be activated
	 * @param className the class name of the object to add
	 * @param stateObject the state
	 */
	void addState(String className, Object stateObject);

	/** Activate the added state
	 * @param handler the handler to activate with
	 * @param providedData the data to activate from
	 */
	void activate(AbstractPageHandler handler, Map providedData);

}
