/*
 * Emits one line into the generated activity source, a call to pega.setNoInvocation(). It reads no
 * step parameters and does no validation while editing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodAssertNoInvocation implements ExecuteStepMethod {
    
    // CVS information
    public static final String COPYRIGHT =
      "Copyright (c) 2006  Example Corp.";
    public static final String VERSION =
      ModuleVersion.register("$Id: MethodAssertNoInvocation.java,v 1.3 2006/09/12 19:25:10 tlee Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

        FirstUseAssembler aFUA ;

        // Local variables
        // 
        aFUA          = aContext.mFUA ;


        // Added on every call, whether or not the assembler is editing.
        aFUA.addCode( "pega.setNoInvocation();\n" );
        

    } // executeActivityMethod

} // MethodAssertNoInvocation
