/*
 * Holds one parameter of a prepared statement: its direction, the property it comes from, its
 * current value as a string and its Column. After construction only the value can change, through
 * setVal; direction, property and Column are fixed, and getColumn is open only within the package.
 * The text form shows the value, except for out parameters, which print a fixed marker.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;

/**
 * A parameter value bound into a PreparedStatement in the database engine, with its
 * direction, property and column.
 */
public final class PreparedStatementInsert
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PreparedStatementInsert.java,v 1.4 2006/04/26 21:10:32 user3 Exp $");

  private static final LogHelper oLog = new LogHelper(PreparedStatementInsert.preparedStatementInsertClass == null ? (PreparedStatementInsert.preparedStatementInsertClass = classForName("com.lanritec.belvarex.engine.database.PreparedStatementInsert")) : PreparedStatementInsert.preparedStatementInsertClass);

  private final static String sOutParam = "(OUTPUT PARAMETER)";
  
  /**
   * Direction values: the constructor is private, so oIn, oOut and oInOut are the only instances
   * and can be compared with ==, as toString below does.
   */
  public static final class Type
  {
    public static final Type oIn = new Type("in");
    public static final Type oOut = new Type("out");
    public static final Type oInOut = new Type("in/out");
    
    private final String mDescr;    
    private Type(String aDescr)
    {
      mDescr = aDescr;
    }
    public String toString()
    {
      return mDescr;
    }
  }
  private final Type mType;

  private final String mProperty;
  /**
   * Not final, unlike the other fields, so setVal can replace it after construction.
   */
  private String mVal;
  private final Column mColumn;
  
  public PreparedStatementInsert(Type aType, String aProperty, String aVal, Column aColumn)
  {
    mType = aType;
    mProperty = aProperty;
    mVal = aVal;
    mColumn = aColumn;
  }
  public Type getType()
  {
    return mType;
  }
  public String getProperty()
  {
    return mProperty;
  }
  public String getVal()
  {
    return mVal;
  }
  public void setVal(String aVal)
  {
    mVal = aVal;
  }
  public String toString()
  {
    // Only oOut prints the "(OUTPUT PARAMETER)" marker; oIn and oInOut return mVal as is, which
    // may be null.
    return mType == Type.oOut ? sOutParam : mVal;
  }
  Column getColumn()
  {
    return mColumn;
  }

  static Class preparedStatementInsertClass;

  /**
   * Turns a ClassNotFoundException into NoClassDefFoundError for the oLog initialiser.
   */
  static Class classForName(String aClassname)
  {
    try
    {
      return Class.forName(aClassname);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
