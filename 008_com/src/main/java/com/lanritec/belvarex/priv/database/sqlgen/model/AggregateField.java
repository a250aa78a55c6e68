/*
 * Models a projected column wrapped in an aggregate. The three constructors mirror those of
 * ProjectionField and then record the AggregateType in the inherited aggregateType field. Two
 * extra slots, fieldPropertyType and fieldColumnType, are kept apart from the propertyType and
 * columnType inherited from Field, so the two pairs can hold different values.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

public class AggregateField extends ProjectionField
{

    private static final String  VERSION          = ModuleVersion.register("$Id: AggregateField.java 180149 2016-03-07 05:31:55Z DevUserOne $");
    /**
     * Stays null until setFieldPropertyType is called, because no constructor fills it or
     * fieldColumnType.
     */
    private PropertyType         fieldPropertyType;
    private ColumnType           fieldColumnType;
    
    public AggregateField(String procName, String label, AggregateType type) {
        super(procName,label);
        this.aggregateType = type;
    }
    
    /**
     * Works like the two-argument form, but first passes sort and the SortType to ProjectionField.
     */
    public AggregateField(String procName, String label, int sort, SortType descending,
            AggregateType type) {
        super(procName, label, sort, descending);
        this.aggregateType = type;
    }
    
    public AggregateField(String procName, String label, int index, SortType descending,
            boolean isOrderByFiled, AggregateType type) {
        super(procName, label, index, descending, isOrderByFiled);
        this.aggregateType = type;
    }
    
    @Override
    public AggregateType getAggregateType()
    {
        return aggregateType;
    }

    @Override
    public void setAggregateType(AggregateType aggregateType) 
    {
        this.aggregateType = aggregateType;
    }

    public PropertyType getFieldPropertyType()
    {
        return fieldPropertyType;
    }

    public void setFieldPropertyType(PropertyType fieldPropertyType)
    {
        this.fieldPropertyType = fieldPropertyType;
    }

    public ColumnType getFieldColumnType()
    {
        return fieldColumnType;
    }

    public void setFieldColumnType(ColumnType fieldColumnType)
    {
        this.fieldColumnType = fieldColumnType;
    }
    
    /**
     * Compares the inherited columnName with "*". columnName must be set first, since a null
     * column name throws NullPointerException here.
     */
    public boolean isWildcard()
    {
        return this.columnName.equals("*") ? true : false; 
    }

}
