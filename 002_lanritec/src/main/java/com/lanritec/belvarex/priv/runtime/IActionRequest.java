/*
 * Declares a serializable request for a server action. The request carries an ID and named
 * parameters registered as fixed, enumerated or client-supplied values, and it can hold child
 * requests dispatched from it.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * The interface which is necessary to perform an action on the server 
 * 
 */
public interface IActionRequest extends Serializable {
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IActionRequest.java 0 2019-10-10 14:59:48Z - $");

	public String getID();

	public void registerFixedParameter(String aName, String aValue);

	/**
	 * Returns a String, unlike the fixed-value registration, which returns nothing.
	 */
	public String registerEnumeratedParameter(String aName, Object aClientLookupObject);

	public String registerClientParameter(String aName);

	public void setDispatchedActionID(String aDispatchActionID);

	public String getDispatchedActionID();

	public IActionRequest createDispatchedActionRequest();

	/**
	 * Two checks are declared: validate takes a URL access context, and prevalidate takes page,
	 * skip-section and stream rule names plus a shared-harness flag.
	 */
	public boolean validate(IURLAccessContext aURLAccessContext);

	public boolean prevalidate(String aPage, String aSkipSectionRule,
			String aStreamRule, boolean aSharedHarness);

	public List<IActionRequest> removeDispatchedActionRequests();
}
