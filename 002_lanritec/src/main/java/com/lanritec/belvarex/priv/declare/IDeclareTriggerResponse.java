package com.lanritec.belvarex.priv.declare;

import java.util.Iterator;

/**
 * This is a placeholder interface for the result of a declarative trigger request
 */
public interface IDeclareTriggerResponse
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Ltd.";
	public static final String VERSION = "$Id: IDeclareTriggerResponse.java 0 2019-10-10 14:59:43Z - $";
	
	/**
	 * The Iterator is raw, so callers must cast each element they read.
	 */
	public Iterator iterator();
}
