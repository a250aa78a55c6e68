/*
 * Immutable pair of a privilege name and the unique ID of the element that checks it, stored as
 * given. Nothing here evaluates the privilege; the class only records which element depends on
 * which privilege.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A privilege the rendered UI checks, by name and the element that checks it.
 */
public class PrivilegeNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String privilegeName;
	private final String uniqueId;

	public PrivilegeNode(String privilegeName, String uniqueId) {
		this.privilegeName = privilegeName;
		this.uniqueId = uniqueId;
	}

	public String getPrivilegeName() {
		return privilegeName;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
