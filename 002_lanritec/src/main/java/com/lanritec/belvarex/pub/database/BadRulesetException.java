/*
 * Reports a bad ruleset by name. Each constructor sends the name as the only message insert and
 * keeps it in mBadRuleset, which the package-private getBadRuleset returns. The constructors
 * differ only in message ID, description, and whether a DatabaseException cause is attached.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when a bad ruleSet is encountered.
 *
 */
public class BadRulesetException extends DatabaseException
{
  private String mBadRuleset;

  public BadRulesetException(String aBadRuleset, String aDescr)
  {
    super("Database-BadRuleSet", new String[]{aBadRuleset}, aDescr);
    mBadRuleset = aBadRuleset;
  }

  public BadRulesetException(String aBadRuleset)
  {
    // The default description quotes the name; for "Base" it reads Encountered a bad ruleSet
    // "Base".
    super("Database-BadRuleSet", new String[]{aBadRuleset}, "Encountered a bad ruleSet \"" + aBadRuleset + "\"");
    mBadRuleset = aBadRuleset;
  }

  public BadRulesetException(String aMsgID, String aBadRuleset, String aDescr)
  {
    super(aMsgID, new String[]{aBadRuleset}, aDescr);
    mBadRuleset = aBadRuleset;
  }

  public BadRulesetException(String aBadRuleset, String aDescr, DatabaseException e)
  {
    // Keeps the underlying DatabaseException as the cause, with severity 30 and no SQL.
    super(e, "Database-BadRuleSet", new String[]{aBadRuleset}, 30, aDescr, (String)null, (String[])null);
    mBadRuleset = aBadRuleset;
  }

  String getBadRuleset()
  {
    return mBadRuleset;
  }
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadRulesetException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
}
