package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This is the implementation for FUA activity step methods. 
 */
class FUAActivityStepHelper
{
  private static final String VERSION                 =
    ModuleVersion.register
    ("$Id: FUAActivityStepHelper.java 90851 2014-05-26 19:15:43Z PatLee $");
  private static final LogHelper  oLog                = new LogHelper(FUAActivityStepHelper.class);                   //!< Our logger

  /**
   * Assembles an activity step that invokes another rule.<br>
   * A leading "Branch", "Call", "Queue" or "Rule" keyword is stripped from the step method name
   * and selects how the invocation is generated; the remaining text is the rule name.
   * @param aContext the assembler context
   */
  public static void appendActivityStep (ActivityAssemblerContext aContext)
  {
    Assembler                theFUA        = aContext.mFUA;
    ClipboardPage              mStepDef       = aContext.mCurrentStepContext.mStepDefinition;
    String                     mStepPPageClass = aContext.mCurrentStepContext.mStepPageClass;
    String                     mPPageClass   = aContext.mPrimaryPageClass;
    String                     stepName        = aContext.mCurrentStepContext.mStepMethodName;
    String                     stepNameLC      = aContext.mCurrentStepContext.mStepMethodNameLC;

    // - Default is a plain call; tell the code generator if a step is a branch, a queue or a rule invocation
    boolean               branching        = false;
    boolean               invokingRule     = false;
    boolean               queuing         = false;

    // The keyword is matched on the lower-cased name, while the substring lengths (6, 4, 5, 4) cut
    // the original name, so both names must stay the same length. "Call Foo" becomes "Foo".
    if (stepNameLC.startsWith("branch"))
      {
        branching       = true;
        stepName        = stepName.substring(6).trim();
      }
    else if (stepNameLC.startsWith("call"))
      {
        // Call sets no flag because a plain call is the default.
        stepName        = stepName.substring(4).trim();
      }
    else if (stepNameLC.startsWith("queue"))
      {
        queuing          = true;
        stepName         = stepName.substring(5).trim();
      }
    else if (stepNameLC.startsWith("rule"))
      {
        invokingRule     = true;
        stepName        = stepName.substring(4).trim();
      }
    // Without a matching keyword the full step name is passed through unchanged as the rule name,
    // with all flags false.
    ActivityUtilityMethods.appendActivityStepBody(aContext, theFUA, mStepDef, mStepPPageClass, mPPageClass, stepName, branching, invokingRule, queuing, ActivityUtilityMethods.ParameterPageMode.DEFER_TO_STEP_DEF);
  } // end appendActivityStep


}
