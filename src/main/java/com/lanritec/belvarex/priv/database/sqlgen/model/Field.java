package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;

/**
 * Base model for a column or expression in generated SQL; every field starts with only a name, and
 * all other members stay null, zero or false until set.
 */
public class Field
{

    private static final String    VERSION  = ModuleVersion.register("$Id: Field.java 180149 2016-03-07 05:31:55Z DevUserOne $");
    /**
     * This will have the fully qualified property name for normal property; a name starting
     * with "@@" denotes a function.
     */
    protected String               name;
    protected String               prefix;
    /**
     * This is to distinguish standard properties
     */
    protected String               className;
    /**
     * This is the alias for each columnName with which it appears in the query
     */
    protected String               propertyName;
    protected String               columnName;
    /**
     * Single and multiple references fields needs a mapping from either blob_ and blobx_
     */
    protected String               reference;
    protected PropertyType         propertyType;
    protected ColumnType           columnType;
    protected ReferenceType        referenceType;
    protected int                  length;
    protected Function             function;
    protected AnalyticFunction     analyticFunction;
    /**
     * Set this whenever it is a aggregate query
     */
    protected boolean              subQuery;
    /**
     * Set this whenever data( xcontent) is needed while creating a destination.
     */
    protected boolean              readFromStream;
    /**
     * This field might need late resolution.
     */
    protected boolean              lateResolve;
    /**
     * This is for the rowid or pzuniquekey field when passed in insertions (Used with Encryption).
     */
    protected boolean              encryptedField;
    /**
     * This will hold the value that needs to be inserted into local or group tables.
     */
    protected Value                value;

    /**
     * The name may be null, as Filter's default constructor passes; isFunction and isRank then
     * throw NullPointerException.
     */
    public Field(String f)
    {
        name = f;
    }

    public Value getVal()
    {
        return value;
    }

    public void setVal(Value value)
    {
        this.value = value;
    }

    /**
     * Gets the name of the field like ".pxID" or "a.getHostPageName()"
     */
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
        return propertyName;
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

    public ReferenceType getReferenceType()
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
        // Either an attached Function object or an "@@" name prefix marks a function, so a field
        // with a null function can still report true.
        return function != null || name.startsWith("@@");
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
        // Exact, case-sensitive match, so ".pzrank" is not treated as rank.
        return name.equals(".pzRank");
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
        return analyticFunction != null;
    }

    public AnalyticFunction getAnalyticFunction()
    {
        return analyticFunction;
    }

    public void setAnalyticFunction(AnalyticFunction analyticFunction)
    {
        this.analyticFunction = analyticFunction;
    }
    
    /**
     * Stored in length; zero means no length was set.
     */
    public void setColumnLength(int length)
    {
        this.length = length;
    }
    
    public int getColumnLength()
    {
        return length;
    }
    
    public boolean isEncryptedField()
    {
        return encryptedField;
    }

    public void setEncryptedField(boolean encryptedField)
    {
        this.encryptedField = encryptedField;
    }


}
