/*
 * Generates a step method that emits only a comment, so the step has no run-time effect.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodEmpty implements ExecuteStepMethod{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodEmpty.java,v 1.1 2006/06/01 16:34:42 builder Exp $");
	
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
	  FirstUseAssembler aFUA = aContext.mFUA;
	  // Only comment text is added, so no statements reach the generated method.
	  aFUA.addCode("//this is an empty method and it's used mostly with placeholder activities\n");
	}//executeActivityMethod
}// MethodEmpty
