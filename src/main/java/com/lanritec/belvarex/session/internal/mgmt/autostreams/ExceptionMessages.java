package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IExceptionMessages;

/**
 * The messages of errors raised while an auto-generated section renders: each names the section
 * being rendered (the auto runtime's current rule and class) and what failed in it.
 */
public class ExceptionMessages implements IExceptionMessages
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Read at every message call, so each text names the section being rendered when the error
   * happens, not when the runtime was set.
   */
  private AutoStreamRuntimeImpl mAuto;

  public void setAutoRuntime(AutoStreamRuntimeImpl aAuto)
  {
    mAuto = aAuto;
  }

  private String currentSection()
  {
    return "section '" + mAuto.getRuleName() + "' of class '" + mAuto.getClassName() + "'";
  }

  @Override
  public String getSectionMsg()
  {
    return "Error rendering " + currentSection();
  }

  @Override
  public String sectionIncludeExpMsg(String aRuleName, String aRuleClass)
  {
    // Including "Header" (class Work-) while rendering "Main" of "Work-Case" gives "Error
    // including section 'Header' (Work-) in section 'Main' of class 'Work-Case'".
    return "Error including section '" + aRuleName + "' (" + aRuleClass + ") in " + currentSection();
  }

  @Override
  public String whenExpressionExpMsg(String aRuleName, String aRuleClass, String aExpression)
  {
    return "Error evaluating when '" + aRuleName + "' (" + aRuleClass + ", " + aExpression + ") in " + currentSection();
  }

  @Override
  public String runtimeHelperExpMsg(String aRuleName, String aRuleClass)
  {
    // The rule class comes first here, so the text names the kind of rule included, followed by
    // its name.
    return "Error including " + aRuleClass + " '" + aRuleName + "' in " + currentSection();
  }
}
