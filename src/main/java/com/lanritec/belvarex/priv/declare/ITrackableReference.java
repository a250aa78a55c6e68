/*
 * Exposes a watched reference as strings: the class and property of the changing leaf, and its
 * original and unmodified forms.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ITrackableReference
{
	public static final String VERSION = ModuleVersion.register("$Id: ITrackableReference.java 0 2019-10-10 14:59:43Z - $");

	String getLeafChangeClass();

	String getLeafChangeProperty();

	String getOriginalReference();

	String getUnmodifiedReference();
}
