/*
 * Immutable triple of key, value and constant flag. The flag tells a reader whether value is the
 * literal itself or a property reference; the class stores it as given without checking the value
 * against it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A value the client fills in: a constant or a property reference.
 */
public class DynamicValueNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String key;
	private final String value;
	private final boolean isConstant;

	public DynamicValueNode(String key, String value, boolean isConstant) {
		this.key = key;
		this.value = value;
		this.isConstant = isConstant;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isConstant() {
		return isConstant;
	}
}
