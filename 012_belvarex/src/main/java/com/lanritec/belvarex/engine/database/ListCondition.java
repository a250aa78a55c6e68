/*
 * Holds one list condition as a fixed triple of property name, operator and value. Each Operator
 * built registers itself in a static map under its text, so parse can turn operator text back into
 * the shared instance.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

public final class ListCondition
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ListCondition.java,v 1.4 2006/04/26 21:10:28 devuser2 Exp $");
    
    public static class Operator
    {
        /**
         * Must stay declared above the operator constants: static fields initialize in order, and
         * each constant's constructor puts itself here.
         */
        static final HashMap oOperatorMap = new HashMap();
        
        public static final Operator oEquals = new Operator("=");
        public static final Operator oLessThan = new Operator("<");
        public static final Operator oLessThanOrEqualTo = new Operator("<=");
        public static final Operator oLessThanOrEqualToOrNull = new Operator("<=?");
        public static final Operator oLessThanOrEqualToOrStartsWith = new Operator("<=+");
        public static final Operator oGreaterThan = new Operator(">");
        public static final Operator oGreaterThanOrEqualTo = new Operator(">=");
        public static final Operator oLike = new Operator("like");
        public static final Operator oNotLike = new Operator("notLike");
        public static final Operator oIn = new Operator("in");
        public static final Operator oEmpty = new Operator("empty");
        
        private String mTextRepresentation;        
        
        /**
         * Registering a second Operator with the same text replaces the earlier entry, so parse
         * then returns the newer instance.
         */
        public Operator(String aTextRepresentation)
        {
            mTextRepresentation = aTextRepresentation;  
            oOperatorMap.put(mTextRepresentation, this);
        }
        
        /**
         * Matching is exact and case-sensitive: "notLike" finds oNotLike, while "notlike" or any
         * unregistered text returns null.
         */
        public static Operator parse(String aTextRepresentation)
        {
            return (Operator) oOperatorMap.get(aTextRepresentation);  
        }
        
        public String toString()
        {
            return mTextRepresentation;
        }
    }
    
    private final String mProperty;
    private final Operator mOperator;
    private final Object mVal;
    
    /**
     * Values are stored as given, without checks; null is accepted for any argument.
     */
    public ListCondition(String aProperty, com.lanritec.belvarex.engine.database.ListCondition.Operator aOperator, Object aVal)
    {
        mProperty = aProperty;
        mOperator = aOperator;
        mVal = aVal;
    }

    public String getProperty()
    {
        return mProperty;
    }
    
    public Operator getOperator()
    {
        return mOperator;
    }
    
    public Object getVal()
    {
        return mVal;
    }
    
}
