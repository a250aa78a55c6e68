/*
 * Signals that rule resolution expected a rule version without a circumstance but found none, and
 * keeps the instance class and rule name for callers.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown to indicate that we failed to find a rule version without
 * circumstance, which was expected.
 */
public class NoRuleVersionWithoutCircumstanceException extends DatabaseException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: NoRuleVersionWithoutCircumstanceException.java 0 2019-10-10 14:59:54Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Package-private and final; set once in the constructor and read through the getters.
   */
  final String mInstanceClassName;
  final String mRuleName;

  public NoRuleVersionWithoutCircumstanceException( String aInstanceClassName,String aRuleName )
  {
    // No cause or SQL is attached, severity is fixed at 30, and the two names become the inserts
    // in class-then-rule order.
    super(null,
        "Database-NoRuleVersionWithoutCircumstance",
        new String[] {aInstanceClassName,aRuleName},
        30, "No rule version found without a circumstance when one was expected", null, null);
    mInstanceClassName = aInstanceClassName;
    mRuleName = aRuleName;
  }

  public String getInstanceClassName()
  {
    return mInstanceClassName;
  }

  public String getRuleName()
  {
    return mRuleName;
  }
}
