/*
 * Declares a rule that exposes the references it watches, typed as ITrackableReference, and its
 * target references as a raw List.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface DeclarativeRule {
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
	
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRule.java 0 2019-10-10 14:59:43Z - $");

	public List<ITrackableReference> getWatchReferences();

	public List getTargetReferences();
}
