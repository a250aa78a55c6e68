/*
 * Constructs a list type over a type variable X bound to the group type and checks that the list's
 * value type resolves to the group type itself.
 */
package com.lanritec.platform.codegeneration.il.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Binding the type variables of a generic type.
 */
public class ILParameterizedTypeTest {

    @Test
    public void aListOfGroupsKeepsTheGroupsOwnVariable() {
        ILListType list = ILListType.LIST.construct(new ILTypeVariable(ILGroupType.GROUP, "X"));
        assertEquals(ILGroupType.GROUP, list.getValueType());
    }
}
