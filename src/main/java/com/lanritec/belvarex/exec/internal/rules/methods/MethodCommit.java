/*
 * Emits generated Java that commits the database while auto-populate is disabled. It first saves
 * the thread's previous flag value, then commits inside a try block. A finally block restores the
 * saved flag, so it is restored whether the commit succeeds or fails.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodCommit implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodCommit.java 51586 2013-04-10 19:40:55Z IvanPetrov $");

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Save the previous value of the autoPopulateDisabled flag so it can be restored after the commit.
    aFUA.addCode("boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();\n");

    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getThread().setDisableAutoPopulate(true);");
    aFUA.addCode("tools.getDatabase().commit();\n");
    // A DatabaseException from the commit is logged in the generated code and not rethrown, so the
    // activity continues after a failed commit.
    aFUA.addCode("} catch (DatabaseException de) { \n");
    aFUA.addCode("oLog.error(\"Error in commit()\", de); \n");
    aFUA.addCode("} finally {\n");
    aFUA.addCode("tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);");
    aFUA.addCode("}");
  }

}
