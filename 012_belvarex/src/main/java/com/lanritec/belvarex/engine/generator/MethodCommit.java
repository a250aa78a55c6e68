package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for a Commit method step.
 * The Commit method step commits
 * pending database changes.
 */

public class MethodCommit implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodCommit.java,v 1.8 2006/04/26 21:10:25 devuser Exp $");

  /**
   * Emits a commit of pending database changes. A DatabaseException is logged, not rethrown, so
   * the activity carries on after a failed commit.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // call tools.getDatabase().commit()
    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().commit();\n");
    aFUA.addCode("} catch (DatabaseException de) { oLog.error(\"Error in commit()\", de); } \n");

  }

}   // end MethodCommit
