package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Emits only a warning comment into the generated source; the step's parameters are never read.
 */
public class MethodIndexFinish implements ExecuteStepMethod {

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register(
			"$Id: MethodIndexFinish.java,v 1.8 2006/04/26 21:10:23 builder Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		// Indexing is not supported; this method is stubbed out.
		FirstUseAssembler fua = aContext.mFUA;
		// Index-Finish terminates a group of indexing operations.
		// Parameters do not affect the generated code.
		fua.addCode("// Warning: Index-Finish not currently implemented in BelvaRex v3\n");
	
	}
}
