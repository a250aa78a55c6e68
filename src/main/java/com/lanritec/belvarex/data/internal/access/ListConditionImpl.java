/*
 * Holds one filter condition made of a property name, an operator and a value. All three are final
 * fields set in the constructor and only read back through getters, so an instance never changes
 * after it is built.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class represents a list condition: a property, an operator and a value used to filter instances.
 */
public final class ListConditionImpl implements ListCondition
{
    private static final String VERSION = ModuleVersion.register("$Id: ListConditionImpl.java 594 2009-10-05 15:50:04Z dev3 $");

    private final String mProperty;
    private final ListCondition.Operator mOperator;
    /**
     * The value is stored as given, with no type check against the property or the operator.
     */
    private final Object mVal;
    public ListConditionImpl(String aProperty, ListCondition.Operator aOperator, Object aVal)
    {
        mProperty = aProperty;
        mOperator = aOperator;
        mVal = aVal;
    }
    public String getProperty()
    {
        return mProperty;
    }
    public ListCondition.Operator getOperator()
    {
        return mOperator;
    }
    public Object getVal()
    {
        return mVal;
    }
}
