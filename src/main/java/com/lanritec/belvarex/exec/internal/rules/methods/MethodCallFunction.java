/*
 * Adds no behaviour of its own, so steps using it get the parent's row handling. That includes the
 * enabled CopyTo support, since isCopySupported is inherited as true.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
Activity method assembler that delegates to MethodCollectionCallFunction.
*/

public class MethodCallFunction extends MethodCollectionCallFunction
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodCallFunction.java 207693 2016-08-11 23:17:59Z NoraQuill $");

  private static final LogHelper oLog = new LogHelper(MethodCallFunction.class);

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    super.executeActivityMethod(aContext);
  }
}
