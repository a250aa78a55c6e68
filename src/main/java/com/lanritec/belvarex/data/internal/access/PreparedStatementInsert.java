/*
 * Describes one parameter of a prepared statement or call: its direction, property name, column,
 * string value and whether it is a tenant id hash. Only the value can change after construction.
 * toString returns a fixed label for the two output directions and the value otherwise.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;

public final class PreparedStatementInsert
{
  private static final String  VERSION              = ModuleVersion.register("$Id: PreparedStatementInsert.java 136484 2015-05-15 19:15:45Z DevD $");

  private static final LogHelper oLog               = new LogHelper(PreparedStatementInsert.class);

  private static final String  sOutParam            = "(OUTPUT PARAMETER)";

  private static final String  sOutResultSetParam   = "(OUTPUT RESULT SET)";

  private final Type mType;

  private final String mProperty;

  private String mVal;

  private final Column mColumn;

  private final boolean mIsTenantIdHash;
  
  public boolean isTenantIdHash()
  {
    return mIsTenantIdHash;
  }

  public PreparedStatementInsert(Type aType, String aProperty, String aVal, Column aColumn)
  {
    // The four-argument form marks the parameter as not being a tenant id hash.
    this(aType, aProperty, aVal, aColumn, false);
  }

  public PreparedStatementInsert(Type aType, String aProperty, String aVal, Column aColumn, boolean aIsTenantIdHash)
  {
    mType = aType;
    mProperty = aProperty;
    mVal = aVal;
    mColumn = aColumn;
    mIsTenantIdHash = aIsTenantIdHash;
  }

  public Type getType() {
    return mType;
  }

  public String getProperty() {
    return mProperty;
  }

  public String getVal() {
    return mVal;
  }

  public void setVal(final String aVal) {
    mVal = aVal;
  }

  public String toString()
  {
    // Identity comparison works because Type has exactly four instances. For oIn and oInOut the
    // raw value is returned, which may be null.
    if(mType == Type.oOut)
    {
      return sOutParam;
    }
    else if(mType == Type.oOutResultSet)
    {
      return sOutResultSetParam;
    }

    return mVal;
  }

  public Column getColumn() {
    return mColumn;
  }

  /**
   * Type-safe enumeration: the private constructor limits it to the four constants, and toString
   * gives descriptions such as "in/out".
   */
  public static final class Type
  {
    public static final Type oIn = new Type("in");
    public static final Type oOut = new Type("out");
    public static final Type oInOut = new Type("in/out");
    public static final Type oOutResultSet = new Type("out result set");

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
}
