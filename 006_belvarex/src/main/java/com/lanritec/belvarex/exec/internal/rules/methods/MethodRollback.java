/*
 * Emits generated code for a rollback step: a try block that calls rollback on the database
 * obtained from tools. Any PRException is caught and logged through oLog, so it is not thrown out
 * of the generated block.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * MethodRollback - Java API for database-rollback
 */

public class MethodRollback implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodRollback.java 0 2019-10-10 14:59:03Z - $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
      // Each of the three fragments is only part of one try/catch statement, so they must be
      // appended in this order for the braces to balance.
      aContext.mFUA.addCode("try {\n");
          aContext.mFUA.addCode("\ttools.getDatabase().rollback();\n");
          aContext.mFUA.addCode("} catch (PRException pre) { oLog.error(pre); }\n");
    }
}
