/*
 * Declares a callback pair that receives an IUIComponentMetadata when a component begins and when
 * it ends.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IUIBuilder {
	public static final String VERSION = ModuleVersion
			.register("$Id: IUIBuilder.java 206653 2016-08-03 13:03:17Z bjones $");

	public void end(IUIComponentMetadata metadata);

	public void begin(IUIComponentMetadata metadata);
}
