/*
 * Emits one generated statement that writes the string "true" into .pxStopPending on the running
 * requestor's requestor page. The step reads no parameters and performs no validation; it only
 * sets that property for code that checks it.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodRequestorStop implements ExecuteStepMethod
   {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
public static final String VERSION = ModuleVersion.register("$Id: MethodRequestorStop.java 0 2019-10-10 14:59:03Z - $");

      public void executeActivityMethod( ActivityAssemblerContext aContext )
         {
            FirstUseAssembler aFUA = aContext.mFUA;

            aFUA.addCode("tools.getRequestor().getRequestorPage().putString(\".pxStopPending\", \"true\");\n");
         }
   }
