/*
 * Static factory for unary operation nodes made of one operand and an operator.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnaryOperation;

public final class ASTUnaryOperationBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Reorders the arguments: the location comes first here but last in the ASTUnaryOperation
     * constructor, so keep the order straight when changing either one.
     */
    public static ASTUnaryOperation unaryOp(final ValueLocation valuelocation, final ASTExpression expression, final ASTUnaryOperation.ASTUnaryOperator operator) {
        return new ASTUnaryOperation(expression, operator, valuelocation);
    }
    
    private ASTUnaryOperationBuilder() {
    }
}
