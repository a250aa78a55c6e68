package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Generate code for Assert-NoInvocation
 *
 * No parameters are validated; the generated code only marks that no invocation is allowed.
 * 
 */
public class MethodAssertNoInvocation implements ExecuteStepMethod
{
	public static final String COPYRIGHT  = "Copyright (c) 2006  Example Corp.";
	public static final String  VERSION    = ModuleVersion.register("$Id: MethodAssertNoInvocation.java 0 2019-10-10 14:59:02Z - $");

	/**
	 * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for
	 * this step
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
        FirstUseAssembler aFUA = aContext.mFUA;

		// Emits a single runtime call and reads no step parameters, so the step's configured
		// parameters have no effect on the generated code.
		aFUA.addCode("pega.setNoInvocation();\n");
		
	}

}
