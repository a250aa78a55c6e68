package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception thrown when the configuration data for a class is defective.
 */
public class BadClassDefinitionException extends DatabaseException
{
  
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * This stays null when the exception comes from one of the JDBC-style constructors, which never
   * set it.
   */
  private String mBadClassName;
  
  /**
   * Exception from JDBC, with a valid SQL string
   */
  private BadClassDefinitionException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aDescr, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aDescr, aSQL, aSQLInserts);
  }

  /**
   * Exception from JDBC, with a valid SQL string
   */
  public BadClassDefinitionException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public BadClassDefinitionException(String aBadClassName, String aDescr)
  {
    // The class name is both the only message insert and the value returned by getBadClassName.
    super("Database-BadClassDef", new String[]{aBadClassName}, aDescr);
    mBadClassName = aBadClassName;
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public BadClassDefinitionException(Throwable aCause, String aBadClassName, String aMsg)
  {
    super(aCause, aMsg);
    mBadClassName = aBadClassName;
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public BadClassDefinitionException(int aSeverity, String aBadClassName)
  {
    // The message is built as, for example, "Class Foo is not defined" when the class name is Foo.
    super(aSeverity, "Class " + aBadClassName + " is not defined");
    mBadClassName = aBadClassName;
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public static BadClassDefinitionException createBadObjectClassException(String aBadClassName, String aAction)
  {
    // aBadClassName must not be null because of the length() call. An empty name is shown as
    // "<blank>". The description leaves its opening quote unclosed.
    BadClassDefinitionException ex = new BadClassDefinitionException(null, "Database-BadClassDef-BadObjectClass", new String[]{aBadClassName, aAction}, 30, "Bad object class \"" + ((aBadClassName.length() == 0) ? "<blank>" : aBadClassName) + ": " + aAction, null, null);
    // The field is assigned after construction because the private constructor cannot set it.
    ex.mBadClassName = aBadClassName;
    return ex;
  }
  
  /**
   * Create a very simple exception, when there is not a better one available
   */
  public static BadClassDefinitionException createBadObjectClassException(String aBadClassName, String aAction, Throwable aThrowable)
  {
    // Same as the overload above, but with the given throwable kept as the cause.
    BadClassDefinitionException ex = new BadClassDefinitionException(aThrowable, "Database-BadClassDef-BadObjectClass", new String[]{aBadClassName, aAction}, 30, "Bad object class \"" + ((aBadClassName.length() == 0) ? "<blank>" : aBadClassName) + ": " + aAction, null, null);
    ex.mBadClassName = aBadClassName;
    return ex;
  }
  
  /**
   * Return the name of the bad class specified in the thrown exception.
   */
  public String getBadClassName()
  {
    return mBadClassName;
  }

  /*
   * Version comment, for traceability from hex/binary data to source code version
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadClassDefinitionException.java 0 2019-10-10 14:59:54Z - $");
  
}
