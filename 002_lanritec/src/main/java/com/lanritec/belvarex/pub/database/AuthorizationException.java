/*
 * Builds authorization failures for rule and instance operations through static factory methods.
 * Each factory pairs one message ID constant with an insert array and a fixed description, then
 * hands them to the private constructor. The constructor passes these to BadInputException with no
 * cause, severity 30 and no SQL. It keeps the rule handle, ruleset name and ruleset version for
 * the getters. Any of these values a factory doesn't supply stays null, so callers of the getters
 * must expect null.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception that is thrown when a request is not authorized, such as saving a rule to
 * or deleting a rule from a locked ruleset, or opening, modifying, deleting, searching
 * or executing without the needed access.
 */
public final class AuthorizationException extends BadInputException
{   

  private static final LogHelper oLog = new LogHelper(AuthorizationException.class);
  
  /**
   * Message IDs passed as aMsgID; each of the eight factories below uses a different one of these
   * eight constants.
   */
  public static final String sCannotDeleteFromLockedRuleSet = "Database-Authorization-DeleteFromSecureRuleSetVersion";
  public static final String sCannotSaveToLockedRuleSet = "Database-Authorization-SaveToSecureRuleSetVersion";
  public static final String sCannotSaveToSharedRuleSet = "Database-Authorization-SaveToSharedRuleSet";
  public static final String sCannotOpen = "Database-Authorization-NoOpenAccess";
  public static final String sCannotModify = "Database-Authorization-NoModifyAccess";
  public static final String sCannotDelete = "Database-Authorization-NoDeleteAccess";
  public static final String sCannotSearch = "Database-Authorization-NoSearchAccess";
  public static final String sCannotExecute = "pxDatabaseAuthorizationNoExecutionAccess";
  
  /**
   * Set once in the constructor. createCannotOpenException, for example, stores the instance name
   * here but leaves both ruleset fields null.
   */
  private final String mRuleHandle;
  private final String mRuleSetName;
  private final String mRuleSetVersion;


  public static AuthorizationException createCannotDeleteFromLockedRuleSetException(String aRuleHandle, String aRuleSetName, String aRuleSetVersion)
  {
    // The inserts are ordered handle, ruleset name, version, and the same three values fill the
    // fields; the class argument is null.
    return new AuthorizationException(sCannotDeleteFromLockedRuleSet, new String[]{aRuleHandle, aRuleSetName, aRuleSetVersion}, aRuleHandle, null, aRuleSetName, aRuleSetVersion, "Trying to delete a Rule from a locked RuleSet");
  }
  
  public static AuthorizationException createCannotSaveToLockedRuleSetException(String aRuleHandle, String aRuleSetName, String aRuleSetVersion)
  {
    return new AuthorizationException(sCannotSaveToLockedRuleSet, new String[]{aRuleHandle, aRuleSetName, aRuleSetVersion}, aRuleHandle, null, aRuleSetName, aRuleSetVersion, "Trying to save a Rule to a locked RuleSet");
  }
  
  public static AuthorizationException createCannotSaveToSharedRuleSetException(String aRuleHandle, String aRuleSetName)
  {
    // No version is known for a shared ruleset, so getRuleSetVersion returns null for this case.
    return new AuthorizationException(sCannotSaveToSharedRuleSet, new String[]{aRuleHandle, aRuleSetName}, aRuleHandle, null, aRuleSetName, null , "Not authorized to save instance to this ruleset");
  }
  
  public static AuthorizationException createCannotOpenException(String aInstanceName)
  {
    // The instance name is kept as the rule handle, so getRuleHandle returns it.
    return new AuthorizationException(sCannotOpen, new String[]{aInstanceName}, aInstanceName, null, null, null, "Trying to open an instance without authorization");
  }
  
  public static AuthorizationException createCannotModifyException(String aInstanceName)
  {
    return new AuthorizationException(sCannotModify, new String[]{aInstanceName}, aInstanceName, null, null, null, "Trying to modify an instance without authorization");
  }
  
  public static AuthorizationException createCannotDeleteException(String aInstanceName)
  {
    return new AuthorizationException(sCannotDelete, new String[]{aInstanceName}, aInstanceName, null, null, null, "Trying to delete an instance without authorization");
  }

  public static AuthorizationException createCannotSearchException(String aClass)
  {
    // The class name goes only to the message inserts and the constructor's aClass parameter,
    // which no field keeps; all three getters return null.
    return new AuthorizationException(sCannotSearch, new String[]{aClass}, null, aClass, null, null, "Trying to search without authorization");
  }
  
  public static AuthorizationException createCannotExecuteException(String aExecutionMethod)
  {
    // All three fields stay null; only the message insert carries the execution method.
    return new AuthorizationException(sCannotExecute, new String[]{aExecutionMethod}, null, null, null, null, "Trying to execute without authorization");
  }
  /**
   * create instance of object.
   */
  private AuthorizationException(String aMsgID, String[] aMsgParams, String aRuleHandle, String aClass, String aRuleSetName, String aRuleSetVersion, String aDescr)
  {
    // The casts on the nulls select the seven-argument parent constructor that takes a
    // description.
    super(null, aMsgID, aMsgParams, 30 , aDescr, (String)null, (String[])null);
    mRuleHandle = aRuleHandle;
    mRuleSetName = aRuleSetName;
    mRuleSetVersion = aRuleSetVersion;
  }


  /**
   * Returns the RuleSetName for this AuthorizationException
   */    
  public String getRuleSetName()
  {
    return mRuleSetName;
  }
  
  /**
   * Returns the RuleSetVersion for this AuthorizationException
   */    
  public String getRuleSetVersion()
  {
    return mRuleSetVersion;
  }
  
  /**
   * Returns the RuleHandle for this AuthorizationException
   */    
  public String getRuleHandle()
  {
    return mRuleHandle;
  }
  
  /**
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Co.";
  /**
   * Runs when the class loads, registering this source revision with ModuleVersion.
   */
  public static final String VERSION = ModuleVersion.register("$Id: AuthorizationException.java 0 2019-10-10 14:59:54Z - $");
  /**
   * A fixed serial ID keeps serialized instances readable across builds that leave the class's
   * fields unchanged.
   */
  static final long serialVersionUID = 1605070119251920000L;

}
