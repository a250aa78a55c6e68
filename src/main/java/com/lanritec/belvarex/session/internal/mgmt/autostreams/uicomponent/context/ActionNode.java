/*
 * Pairs one action string with its unique id; instances come from the package-private constructor,
 * e.g. through AbstractContextNode.addActionString.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ActionNode {
	
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	private String uniqueId;
	private String actionString;
	
	/**
	 * Takes the action string first, then the id.
	 */
	ActionNode(String actionString, String uniqueId) {
		this.uniqueId = uniqueId;
		this.actionString = actionString;
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	public String getActionString() {
		return this.actionString;
	}

}
