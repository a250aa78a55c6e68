package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception messages from the runtime with a needed parameter depending upon the message.
 */
public interface IExceptionMessages
{
  /**
   * Runtime error messages, each built from rule name and class.
   */
  static final String VERSION = ModuleVersion.register("$Id: IExceptionMessages.java 69724 2013-09-24 19:19:02Z TerryNolan $");

  public String getSectionMsg();

  public String sectionIncludeExpMsg( String aRuleName, String aRuleClass );

  /**
   * Message that also quotes the failing when expression.
   */
  public String whenExpressionExpMsg( String aRuleName, String aRuleClass, String aExpression );

  public String runtimeHelperExpMsg( String aRuleName, String aRuleClass );
}
