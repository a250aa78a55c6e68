/*
 * Immutable pair of a property reference and its default value held as a string. The value is
 * stored without parsing or a type check, so a reader must convert it as the property needs.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The default value of a property of the context tree.
 */
public class PropertyDefaultNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String propertyRef;
	private final String defaultValue;

	public PropertyDefaultNode(String propertyRef, String defaultValue) {
		this.propertyRef = propertyRef;
		this.defaultValue = defaultValue;
	}

	public String getPropertyRef() {
		return propertyRef;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
