/*
 * Read-only view of a declarative variable: its property path and name, a parsed path reference,
 * and an ITrackableReferenceAPI handle for that variable.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IVariableReference {

	public static final String VERSION = ModuleVersion.register("$Id: IVariableReference.java 0 2019-10-10 14:59:00Z - $");

	String getPropertyPath();

	String getPropertyName();

	PropertyReference.I getPropertyPathReference();

	ITrackableReferenceAPI getTrackableReference();
}
