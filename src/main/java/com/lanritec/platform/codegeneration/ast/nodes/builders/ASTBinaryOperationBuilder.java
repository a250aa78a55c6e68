/*
 * Static factory that wraps the ASTBinaryOperation constructor, so callers build binary operation
 * nodes through one named method instead of calling new.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;

public final class ASTBinaryOperationBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTBinaryOperationBuilder() {}

    /**
     * The arguments go to the constructor in the same order without any validation, with the
     * operator last as in the constructor.
     */
    public static ASTBinaryOperation binaryOp(
    		final ValueLocation valuelocation, 
    		final ASTExpression leftExpression, 
    		final ASTExpression rightExpression,
            final ASTBinaryOperation.ASTBinaryOperator operator) {
        return new ASTBinaryOperation(valuelocation, leftExpression, rightExpression, operator);
    }
}
