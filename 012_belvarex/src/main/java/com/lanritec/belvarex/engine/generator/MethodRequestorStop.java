/*
 * Emits one line of generated code that sets pxStopPending to "true" on the current requestor's
 * page. The step reads no parameters and stops nothing itself.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodRequestorStop implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodRequestorStop.java,v 1.8 2006/04/26 21:10:20 devuser Exp $");

	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

		// Mark the requestor as pending stop
		aFUA.addCode("tools.getRequestor().getRequestorPage().putString(\".pxStopPending\", \"true\");\n");
  }
}
