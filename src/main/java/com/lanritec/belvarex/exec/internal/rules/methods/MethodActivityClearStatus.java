/*
 * Emits the generated Java for one activity step that resets the activity status. It reads the
 * step's BackoutWorstOnly parameter, interprets it as a boolean, and chooses which of two status
 * calls to emit.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodActivityClearStatus implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodActivityClearStatus.java 596 2009-10-05 15:57:42Z devuser $");

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    /*
        <BackoutWorstOnly>
            <pyValue>FALSE</pyValue>
        </BackoutWorstOnly>
    */
    FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty cBackoutWorstOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("BackoutWorstOnly");

    String sBackoutWorstOnly = cBackoutWorstOnly.getStringValue();

    boolean isBackoutWorstOnly = StringUtils.interpretBoolean(sBackoutWorstOnly);

    // A true value emits a call that backs out only the worst status. Any other value emits a call
    // that clears the whole status.
    if ( isBackoutWorstOnly )
    {
      aFUA.addCode("tools.getActivityStatus().backoutWorst();\n");
    }
    else
    {
      aFUA.addCode("tools.getActivityStatus().clear();\n");
    }
  }

}
