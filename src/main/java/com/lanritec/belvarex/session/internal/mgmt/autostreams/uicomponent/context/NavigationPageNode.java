/*
 * Immutable record of one navigation rule the rendered UI shows: its name, entry handle, unique ID
 * and display options, each option name mapped to a boolean. The options map is kept by reference,
 * so its contents can still change after construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A navigation rule the rendered UI shows (a menu), by name and entry handle, with its display options.
 */
public class NavigationPageNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String navName;
	private final String navEntryHandle;
	private final String uniqueID;
	private final Map<String, Boolean> options;

	public NavigationPageNode(String navName, String navEntryHandle, String uniqueID, Map<String, Boolean> options) {
		this.navName = navName;
		this.navEntryHandle = navEntryHandle;
		this.uniqueID = uniqueID;
		this.options = options;
	}

	public String getNavName() {
		return navName;
	}

	public String getNavEntryHandle() {
		return navEntryHandle;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public Map<String, Boolean> getOptions() {
		return options;
	}
}
