/*
 * Mutable value holder implementing FieldInfo. Every public constructor chains to the
 * three-argument one and then to the private no-argument one, so each instance starts with sort
 * order 99999 and ascending sort. The overloads then set the literal, database-function, CLOB or
 * escape flags. Literal constructors store the literal text in fieldName and leave the class alias
 * null.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * BLOB, CLOB support if it is DB function dont bother
 */


public class FieldInfoImpl implements FieldInfo
{

  
	private static final String VERSION = ModuleVersion.register ("$Id: FieldInfoImpl.java 69660 2013-09-24 11:47:34Z JaneDoe $");
    String fieldName;
    String fieldAlias;
    String classAlias;
    SQLConstants.SORT_TYPE sortType;
    int sortOrder ;
    SQLConstants.SUMMARY_FUNCTION sumFunc;
    boolean bIsLiteral = false;
    SQLConstants.COLUMN_TYPE colType;
    boolean bIsDbFunction = false;
    String actualPropName = null;
    String  fieldHashedValue = null;
    private int fieldOrder =0;
    private boolean bHasFuntion = false;
    private boolean isClob = false;
    private char escapeChar;

    private FieldInfoImpl () {
        sortOrder = 99999;  // we are keeping some high number for init
        sortType =SQLConstants.SORT_TYPE.ASC;
    }

    //default case
    public FieldInfoImpl(String aFieldName, String aFieldAlias, String classAlias) {
      // Runs the private constructor first so the sort defaults are set before the names are
      // assigned.
      this();
      fieldName = aFieldName;
      fieldAlias = aFieldAlias;
      this.classAlias = classAlias;
    }
    public FieldInfoImpl(String aFieldName, String aFieldAlias, String classAlias, boolean isDbFunction) {
        this(aFieldName, aFieldAlias, classAlias);
        bIsDbFunction = isDbFunction;
    }

    /**
     * FilterImpl can wrap a CLOB field in CAST (... AS VARCHAR(4000)) when it renders it as a
     * column reference.
     */
    public FieldInfoImpl(String aFieldName, String aFieldAlias, String classAlias, boolean isDbFunction, boolean isClob) {
        this(aFieldName, aFieldAlias, classAlias);
        bIsDbFunction = isDbFunction;
        this.isClob = isClob;
    }
    
    /**
     * The literal text goes into fieldName and FilterImpl writes it into SQL verbatim, so any
     * quoting must already be in the value, e.g. 'abc' with its quotes.
     */
    public FieldInfoImpl(String aLiteralValue, String aLiteralAlias, boolean isLiteral) {
      this(aLiteralValue, aLiteralAlias, null);
      bIsLiteral = isLiteral;

    }
    public FieldInfoImpl(String aLiteralValue, String aLiteralAlias, boolean isLiteral, char escapeChar) {
        this(aLiteralValue, aLiteralAlias, null);
        bIsLiteral = isLiteral;
        this.escapeChar = escapeChar;
      }


    /**
     * Literal with no alias; with isLiteral false it becomes a plain unaliased field name.
     */
    public FieldInfoImpl(String aLiteralValue, boolean isLiteral) {
        this(aLiteralValue, null, null);
      bIsLiteral = isLiteral;
    }
    public FieldInfoImpl(String aFieldName, String aFieldAlias)
    {
        this(aFieldName, aFieldAlias, null);
    }
    /**
     * With the class alias null, FilterImpl does not prefix the name with a quoted alias.
     */
    public FieldInfoImpl(String aFieldName)
    {
        this(aFieldName, null,null);
    }

    public String getFieldName()
    {
        return fieldName ;
    }
    public String getFieldAlias()
    {
        return fieldAlias;
    }
    public String getClassAlias()
    {
      return classAlias;
    }
    public SQLConstants.SORT_TYPE getSortType ()
    {
        return sortType ;
    }
    public int getSortOrder ()
    {
        return sortOrder;
    }

    public void setSortType(SQLConstants.SORT_TYPE aSortType) {
        sortType = aSortType;
    }
    /**
     * No bounds check: any int is stored, including values above the 99999 default.
     */
    public void setSortOrder(int aSortOrder) {
        sortOrder = aSortOrder;
    }

    public boolean hasFunction ()
     {
       return bHasFuntion;
     }

    public boolean isLiteral()
    {
      return bIsLiteral;
    }

    public SQLConstants.SUMMARY_FUNCTION getSumFunc()
     {
        return sumFunc;
     }

    public void setSummaryFunction(SQLConstants.SUMMARY_FUNCTION  aFunc)
     {
       sumFunc = aFunc ;
     }
    public boolean isDbFunction() {
        return bIsDbFunction;
    }

    public SQLConstants.COLUMN_TYPE getColType (){
        return colType;
    }
    public String getActualPropName(){
        return actualPropName;
    }

    @Override
    public String getFieldHashedValue() {
        return fieldHashedValue;    }

    @Override
    public void setFieldHashedValue(String aFieldHashedValue) {
        this.fieldHashedValue = aFieldHashedValue;
    }

    public void setActualPropertyName(String aActualPropName)
      {
        this.actualPropName = aActualPropName;
      }

    public int getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(int fieldOrder) {
        this.fieldOrder = fieldOrder;
    }

    /**
     * Overwrites the name or literal text given at construction; the literal and function flags
     * keep their values.
     */
    public void setFieldName(String fieldName) {
    	this.fieldName = fieldName; 
    }
	
    public void setFieldAlias(String fieldAlias) {
    	this.fieldAlias = fieldAlias; 
    }
    public boolean isClob(){
    	return isClob;
    }

  @Override
  public char getEscapeChar() {
    return escapeChar;
  }
}
