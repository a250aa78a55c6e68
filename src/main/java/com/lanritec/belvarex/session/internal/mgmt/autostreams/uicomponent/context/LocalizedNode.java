/*
 * Read-only record of a property reference, its field value and a byte mode, all fixed at
 * construction since it has no setters.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LocalizedNode {
	
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String propertyRef;
	private String fieldValue;
	private byte mode;
	
	public LocalizedNode(String propertyRef, String fieldValue, byte mode) {
		this.propertyRef = propertyRef;
		this.fieldValue = fieldValue;
		this.mode = mode;
	}

	public String getPropertyRef() {
		return propertyRef;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public byte getMode() {
		return mode;
	}
}
