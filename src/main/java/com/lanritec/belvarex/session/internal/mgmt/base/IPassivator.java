package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/** Passivates the state of pages.
 */
public interface IPassivator
{
	/**
	 * Registers this interface's version string with ModuleVersion when the interface is loaded.
	 */
	static final String VERSION = ModuleVersion.register("$Id: IPassivator.java 96379 2014-07-03 10:51:56Z AuthorThree $");

	/** Remember this object so its state can be passivated
	 * @param className the class name of this object
	 * @param stateObject the state to passivate
	 */
	void addState(String className, Object stateObject);

	/** Return true if this instance should be passivated.
	 * @param stateObject the page to check
	 * @return true if passivating
	 */
	boolean shouldPassivate(ClipboardPage stateObject);

	/** Passivate the state of a page.
	 * @param stateObjectClass the page to passivate
	 * @param passivatedData to be filled in
	 */
	void passivate(ClipboardPage stateObjectClass, Map passivatedData);
}
