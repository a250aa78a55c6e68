/*
 * Declares a reference that can be read in its original and unmodified forms, along with the class
 * and property named as its leaf change.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ITrackableReference {
	static final String VERSION = ModuleVersion.register(
	        "$Id: ITrackableReference.java 28680 2012-06-04 11:39:03Z SampleUser $");

	public String getOriginalReference();

	public String getLeafChangeClass();

	public String getLeafChangeProperty();

	public String getUnmodifiedReference();
}
