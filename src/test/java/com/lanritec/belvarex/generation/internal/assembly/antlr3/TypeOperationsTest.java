package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Type checking of the operations in an expression.
 */
public class TypeOperationsTest {

    /** Decimal arithmetic on two double operands is done in BigDecimal, as the decimal table entry asks. */
    @Test
    public void decimalArithmeticOnTwoDoublesIsForcedToBigDecimal() {
        PRNodeInfo left = PRConstantNodeInfo.getInstance(TypeCodesConstantForm.DOUBLE, "1.1");
        PRNodeInfo right = PRConstantNodeInfo.getInstance(TypeCodesConstantForm.DOUBLE, "2.2");
        PRNodeInfo result = PRConstantNodeInfo.getInstance(TypeCodesConstantForm.DOUBLE, "");
        assertNull(TypeOperations.checkOperation(result, left, right, "*"));
        assertEquals(TypeCodesJavaImpl.BIG_DECIMAL, result.getJavaType());
        assertEquals(TypeCodesJavaImpl.BIG_DECIMAL, left.getPromotedJavaType());
        assertEquals(TypeCodesJavaImpl.BIG_DECIMAL, right.getPromotedJavaType());
    }
}
