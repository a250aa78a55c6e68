/*
 * Emits Java that commits the current database work while auto-populate is switched off on the
 * thread. The previous auto-populate flag is saved before the try and restored in the finally. The
 * thread's setting is therefore unchanged after the commit, whether it succeeded or raised a
 * DatabaseException, which the generated code logs and does not rethrow.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodCommit implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCommit.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;

		aFUA.addCode("boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();\n");
		aFUA.addCode("try {\n");
		aFUA.addCode("tools.getThread().setDisableAutoPopulate(true);");
		
		aFUA.addCode("tools.getDatabase().commit();\n");
		
		aFUA.addCode("} catch (DatabaseException de) { \n");
		aFUA.addCode("oLog.error(\"Error in commit()\", de); \n");

		aFUA.addCode("} finally {\n");
		aFUA.addCode("tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);");
		
		// close the finally block
		aFUA.addCode("}");
	}
}
