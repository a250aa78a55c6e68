/*
 * Emits code for a rollback step that calls rollback on the database and logs any PRException
 * instead of rethrowing, so a failed rollback does not end the activity. It reads no step
 * parameters and does no editing-time validation.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodRollback implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodRollback.java 596 2009-10-05 15:57:42Z asmith $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    Assembler aFUA;
    aFUA = aContext.mFUA;

    aFUA.addCode("try {\n");
    aFUA.addCode("\ttools.getDatabase().rollback();\n");
    aFUA.addCode("} catch (PRException pre) { oLog.error(pre); }\n");

  }
}
