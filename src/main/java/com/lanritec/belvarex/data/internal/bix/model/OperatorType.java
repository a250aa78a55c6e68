/*
 * Lists comparison and text-match operators, each paired with the string it is written as.
 * asString gives that string, and enumOf maps a string back to its constant.
 */
package com.lanritec.belvarex.data.internal.bix.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum OperatorType {
    EQ("="), NEQ("<>"), GT(">"), GTE(">="), LT("<"), LTE("<="), STARTS("STARTSWITH"), NOTSTARTS("NOTSTARTSWITH"), ENDS(
            "ENDSWITH"), NOTENDS("NOTENDSWITH"), CONTAINS("CONTAINS"), NOTCONTAIN("NOTCONTAIN"), ISNOTNULL(
        "ISNOTNULL"), ISNULL("ISNULL"), ISTRUE("ISTRUE"), ISFALSE("ISFALSE");


    private static final String VERSION = ModuleVersion.register("$Id: OperatorType.java 201960 2016-07-05 09:27:05Z KimHollis $");

    private final String type;

    private OperatorType(String type) {
        this.type = type;
    }

    public String asString() {
        return type;
    }

    /**
     * Checks every constant in declaration order using an exact, case-sensitive match. For
     * example, "=" gives EQ, while "eq" or null matches nothing and throws
     * IllegalArgumentException.
     */
    public static OperatorType enumOf(String operatorType){
        for(OperatorType o : OperatorType.values()){
            if(o.type.equals(operatorType)){
                return o;
            }
        }
        throw new IllegalArgumentException("Invalid operator type: " + operatorType);
    }
}
