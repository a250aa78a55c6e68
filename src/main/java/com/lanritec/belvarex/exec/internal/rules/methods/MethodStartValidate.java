/*
 * Emits a fixed Java block for a Start-Validate step. The generated code takes the primary page,
 * throws PRRuntimeException when there is none, and starts reference tracking on that page's
 * ruleset context. A DatabaseException from getting that context is logged through oLog and not
 * rethrown, so the activity continues. No step parameters are read.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodStartValidate implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodStartValidate.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;        // Ease of use...
		aFUA.addCode("try {\n");
		aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
		aFUA.addCode("\tif (primaryPage == null) {\n");
		aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call Start-Validate when there is no primary page\");\n");
		aFUA.addCode("\t}\n");
		aFUA.addCode("\ttools.getDatabase().getRulesetContext(primaryPage).startTrackingReferences();\n");
		aFUA.addCode("} catch (DatabaseException ex) {\n");
		aFUA.addCode("\toLog.error(\"Error setting up RuleSet context in Start-Validate\", ex);\n");
		aFUA.addCode("}\n");
	}
}
