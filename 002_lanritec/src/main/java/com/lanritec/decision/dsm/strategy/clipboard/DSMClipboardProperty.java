/*
 * Declares an abstract clipboard property that, beyond the ClipboardProperty contract, must hand
 * out an iterator of Object values.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public abstract class DSMClipboardProperty implements ClipboardProperty {
	public static final String COPYRIGHT =

			"Copyright (c) 2013  Example Vendor Ltd.";

	public static final String VERSION = ModuleVersion
			.register("$Id: DSMClipboardProperty.java 0 2019-10-10 14:59:39Z - $");

	/**
	 * Subclasses decide what the iterator yields and in what order.
	 */
	public abstract Iterator<Object> valuesIterator();
}
