/*
 * Immutable pair that links a property reference to the ID of its error message; both strings are
 * stored as given, with no check for null or empty values.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A property of the context tree that carries an error message, by the message's ID.
 */
public class ErrorNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String propertyRef;
	private final String errorId;

	public ErrorNode(String propertyRef, String errorId) {
		this.propertyRef = propertyRef;
		this.errorId = errorId;
	}

	public String getPropertyRef() {
		return propertyRef;
	}

	public String getErrorId() {
		return errorId;
	}
}
