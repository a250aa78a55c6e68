/*
 * Declares an exception type that holds only a message string, handed unchanged to its
 * PRRuntimeException parent.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception thrown when we detect an infinite loop while processing 5.3 
 *  declarative rules.
 */
public class DeclarativeInfinineLoopException extends PRRuntimeException {
	
	/**
	 * A fixed serial version keeps serialized instances readable while this value stays the same.
	 */
	private static final long serialVersionUID = -1184171503615290802L;

	public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
	/**
	 * Registered with ModuleVersion when the class is first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeInfinineLoopException.java,v 1.1 2007/02/26 13:36:10 devuser Exp $");
	
	public DeclarativeInfinineLoopException(String aMessage) {
		super(aMessage);
	}
}
