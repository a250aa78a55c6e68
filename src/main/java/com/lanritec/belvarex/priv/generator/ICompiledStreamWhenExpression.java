package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * The interface implemented by generated classes that wrap
 * WHEN rule expressions.
 * </p>
 */
public interface ICompiledStreamWhenExpression
{
	/**
	 * ModuleVersion.register runs when the interface is initialized and records this file's
	 * version identifier.
	 */
	String VERSION = ModuleVersion
		.register("$Id: ICompiledStreamWhenExpression.java 0 2019-10-10 14:59:45Z - $");

	String COPYRIGHT = "Copyright (c) 2013  Example Holdings";

   /**
    * Get the compiled expression code
    * @return the compiled expression
    */
	String getCompiledExpression();

}
