/*
 * Declares a serializable registry of action requests that creates, registers, looks up and
 * removes requests, with lookup and removal done by an action ID string.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * An registry which can register and retrieve the action requests.
 * 
 */
public interface IActionRequestRegistrar extends Serializable {
	
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IActionRequestRegistrar.java 0 2019-10-10 14:59:48Z - $");

	public IActionRequest createActionRequest();

	/**
	 * A separate accessor for a property-level request.
	 */
	public IActionRequest getPropertyActionRequest();

	public void register(IActionRequest aActionRequest);

	public IActionRequest getActionRequest(String aActionID);
	
	public void removeActionRequest(String aActionID);
}
