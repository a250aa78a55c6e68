/*
 * Declares a deprecated serializable message type whose payload, itself of serializable type E, is
 * read through getMessageObject.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

@Deprecated
public interface PRMessage<E extends Serializable> extends Serializable {

	/**
	 * Version information for this interface.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PRMessage.java 187071 2016-04-12 14:16:01Z DevUserE $");
	
	/**
	 * PRPulse implements this by returning itself cast to E.
	 */
	public E getMessageObject();
}
