package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Generic assembler that also exposes the names of its parameters, local parameters
 * and pages and classes.
 *
 */
public interface GenericAssemblerValidator extends GenericAssembler
{
	/**
	 * Registers this file's revision string when the interface is initialised.
	 */
	public static final String VERSION = ModuleVersion.register ("$Id: GenericAssemblerValidator.java 69724 2013-09-24 19:19:02Z AlexTaylor $");
	
	/**
	 * Returns the name used for the parameters in generated code.
	 */
	String getParametersName();
	
	/**
	 * Returns the name used for the pages-and-classes set in generated code.
	 */
	String getPagesAndClassesName();
	
   	/**
   	 * Returns the name used for the local parameters in generated code.
   	 */
   	String getLocalParametersName();	
}
