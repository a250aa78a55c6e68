/*
 * Minimal contract for rule assemblers: FirstUseAssembler.getBuilder returns one, and
 * GenericAssemblerValidator extends it with name accessors.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Generic interface to rule assemblers.
 *
 */
public interface GenericAssembler
{
	public static final String VERSION = ModuleVersion.register ("$Id: GenericAssembler.java 69724 2013-09-24 19:19:02Z AlexTaylor $");
	
	String getDefinedPrimaryPageClass();
    
}
