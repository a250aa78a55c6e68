/*
 * Mutable description of one field referenced in a generated statement, as it can appear in a
 * filter, an order-by list or a group-by list. Only the rule name is given at construction. The
 * class, property and column names, the property, column and reference types, the column length,
 * an optional Function or AnalyticFunction, the flags and a Value are all filled in later through
 * setters, and each getter returns the stored reference unchanged. isRank, and isFunction when no
 * Function is set, read the name, so the name must be non-null by the time they are called.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;

/**
 * Information about a field used in a statement (can be on the left or right side of filter,
 * in orderBy list, in a group by list, etc.).
 */

public class Field
{
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: Field.java 0 2019-10-10 14:59:42Z - $");

  // the name as used in rules. This could contain characters such as ".", "(", "," etc , this also
  // includes NonResolvable property names " Select PxObjClass from xxx
  protected String name;

  protected String prefix;

  protected String className;

  // refers to a single property name
  protected String propertyName;

  protected String columnName;

  protected String reference;

  protected PropertyType propertyType;

  protected ColumnType columnType;

  protected ReferenceType referenceType;

  /**
   * Backs setColumnLength and getColumnLength rather than a getter named after the field; it stays
   * 0 until set.
   */
  protected int length;

  // Represents the function object.
  protected Function function;

  // Represents the analytic function object.
  protected AnalyticFunction analyticFunction;

  // did this field involve a subclass-level property
  protected boolean subQuery;

  // Whether to read this property from stream
  protected boolean readFromStream;

  protected boolean lateResolve;

  protected boolean encryptedField;

  /**
   * Exposed through getVal and setVal, and left null until setVal is called.
   */
  protected Value value;

  //constructor
  public Field(String name)
  {
    // Every other reference stays null, every flag false and the length 0 until the matching
    // setter runs.
    this.name = name;
  }

  public Value getVal()
  {
    return value;
  }

  public void setVal(Value value)
  {
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getPropertyName()
  {
    return this.propertyName;
  }

  public void setPropertyName(String propertyName)
  {
    this.propertyName = propertyName;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public void setColumnName(String columnName)
  {
    this.columnName = columnName;
  }

  public String getReference()
  {
    return reference;
  }

  public void setReference(String reference)
  {
    this.reference = reference;
  }

  public PropertyType getPropertyType()
  {
    return propertyType;
  }

  public void setPropertyType(PropertyType propertyType)
  {
    this.propertyType = propertyType;
  }

  public ColumnType getColumnType()
  {
    return columnType;
  }

  public void setColumnType(ColumnType columnType)
  {
    this.columnType = columnType;
  }

  /**
   * The fully qualified return type is the same ReferenceType that is imported above.
   */
  public com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType getReferenceType()
  {
    return referenceType;
  }

  public void setReferenceType(ReferenceType referenceType)
  {
    this.referenceType = referenceType;
  }

  public Function getFunction()
  {
    return function;
  }

  public boolean isFunction()
  {
    // The check short-circuits, so the name is only read when no Function object is attached. For
    // example, a field named "@@String.length" with a null function still counts as a function.
    return (function != null || name.startsWith("@@"));
  }

  public void setFunction(Function function)
  {
    this.function = function;
  }

  public boolean isReadFromStream()
  {
    return readFromStream;
  }

  public void setReadFromStream(boolean readFromStream)
  {
    this.readFromStream = readFromStream;
  }

  public boolean isLateResolve()
  {
    return lateResolve;
  }

  public void setLateResolve(boolean lateResolve)
  {
    this.lateResolve = lateResolve;
  }

  public boolean isRank()
  {
    // This is an exact, case-sensitive match, so "pzRank" without the leading dot, or ".PZRANK",
    // returns false.
    return (this.name.equals(".pzRank"));
  }

  public boolean isSubQuery()
  {
    return subQuery;
  }

  public void setSubQuery(boolean subQuery)
  {
    this.subQuery = subQuery;
  }

  public boolean isAnalyticFunction()
  {
    // Unlike isFunction, this looks only at the attached object and never at the name.
    return (analyticFunction != null);
  }

  public AnalyticFunction getAnalyticFunction()
  {
    return analyticFunction;
  }

  public void setAnalyticFunction(AnalyticFunction analyticFunction)
  {
    this.analyticFunction = analyticFunction;
  }

  public void setColumnLength(int length)
  {
    // Stores into the field named length, which getColumnLength returns.
    this.length = length;
  }

  public int getColumnLength()
  {
    return this.length;
  }

  public boolean isEncryptedField()
  {
    return encryptedField;
  }

  public void setEncryptedField(boolean encryptedField) { 
    this.encryptedField = encryptedField; 
  }
}
