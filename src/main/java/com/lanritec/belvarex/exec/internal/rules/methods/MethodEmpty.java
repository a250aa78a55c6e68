/*
 * Handles the Empty step method by adding only a comment line to the assembled activity code, so
 * the step does nothing at run time.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodEmpty implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodEmpty.java 596 2009-10-05 15:57:42Z builder $");

  /**
   * Of the context, only its assembler is used; no step parameters are read or validated.
   */
  public void executeActivityMethod (ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    aFUA.addCode("//this is an empty method and it's used mostly with placeholder activities\n");
  }

  } // eof class
