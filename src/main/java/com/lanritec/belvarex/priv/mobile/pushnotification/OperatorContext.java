package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Operator context interface. <br>
 */
public interface OperatorContext
{
	/**
	 * Identifies the current application and operator for push operations.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    String VERSION = ModuleVersion.register("$Id: OperatorContext.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Returns application identifier
	 * 
	 * @return application identifier
	 */
    @SuppressWarnings("unused")
    String getApplicationId();

	/**
	 * Returns operator identifier
	 * 
	 * @return operator identifier
	 */
    @SuppressWarnings("unused")
    String getOperatorId();
}
