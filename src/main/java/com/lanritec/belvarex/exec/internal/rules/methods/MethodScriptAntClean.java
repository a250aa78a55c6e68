package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * <p>ScriptAntClean cleans up the local session directory.</p>
 */
public
class MethodScriptAntClean implements ExecuteStepMethod {
   public static final String VERSION = ModuleVersion.register("$Id: MethodScriptAntClean.java 0 2019-10-10 14:59:03Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

   /**
    * Generates the code for this step
    * @param aContext ActivityAssemblerContext with objects required for build
    */
   public
   void executeActivityMethod(ActivityAssemblerContext aContext) {
      // Unconditionally cleans the local session path, the same call MethodScriptAnt makes when
      // CleanSession is set.
      FirstUseAssembler aFUA = aContext.mFUA;

      aFUA.addImport("com.lanritec.pegarpx.controller.LocalRPXUtils");
      aFUA.addCode("LocalRPXUtils.cleanLocalSessionPath(tools);\n");
   }
}
