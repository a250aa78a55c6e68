package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesConstantForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;

import org.junit.Test;

/**
 * The expression code generator's rendering of operators over the promoted operand types: Java
 * operators for numbers, BigDecimal methods (and the division helper) for decimals, compareTo
 * for text.
 */
public class CodeGenStrategy6xTest {

    private static PRConstantNodeInfo constant(TypeCodesConstantForm aForm, String aText, TypeCodesJavaImpl aPromoted) {
        PRConstantNodeInfo node = PRConstantNodeInfo.getInstance(aForm, aText);
        node.setPromotedJavaType(aPromoted);
        return node;
    }

    private static String render(PRNodeInfo aNode) {
        CodeBufferManager code = new CodeBufferManager(TypeCodesJavaImpl.STRING);
        new CodeGenStrategy6x(mock(AssemblyContext.class)).renderExpression(code, aNode, 0);
        return code.getRHSExpression();
    }

    @Test
    public void decimalArithmeticUsesBigDecimalMethods() {
        PROperatorNodeInfo add = PROperatorNodeInfo.getInstance(
            constant(TypeCodesConstantForm.INTEGER, "1", TypeCodesJavaImpl.BIG_DECIMAL),
            constant(TypeCodesConstantForm.DOUBLE, "2.5", TypeCodesJavaImpl.BIG_DECIMAL), "1 + 2.5", "+", null);
        assertEquals("(BigDecimal.ONE.add(BigDecimal.valueOf(2.5)))", render(add));

        PROperatorNodeInfo divide = PROperatorNodeInfo.getInstance(
            constant(TypeCodesConstantForm.INTEGER, "7", TypeCodesJavaImpl.BIG_DECIMAL),
            constant(TypeCodesConstantForm.INTEGER, "10", TypeCodesJavaImpl.BIG_DECIMAL), "7 / 10", "/", null);
        assertEquals("(com.lanritec.belvarex.priv.FUAUtil.divide(new BigDecimal(7), BigDecimal.TEN))", render(divide));
    }

    @Test
    public void integerComparisonUsesJavaOperator() {
        PROperatorNodeInfo less = PROperatorNodeInfo.getInstance(
            constant(TypeCodesConstantForm.INTEGER, "3", TypeCodesJavaImpl.INT),
            constant(TypeCodesConstantForm.INTEGER, "4", TypeCodesJavaImpl.INT), "3 < 4", "<", null);
        assertEquals("(3 < 4)", render(less));
    }

    @Test
    public void textEqualityUsesCompareTo() {
        PROperatorNodeInfo notEqual = PROperatorNodeInfo.getInstance(
            constant(TypeCodesConstantForm.QUOTED_STRING, "\"a\"", TypeCodesJavaImpl.STRING),
            constant(TypeCodesConstantForm.QUOTED_STRING, "\"b\"", TypeCodesJavaImpl.STRING), "\"a\" != \"b\"", "!=", null);
        assertEquals("(\"a\".compareTo(\"b\") != 0)", render(notEqual));
    }
}
