/*
 * Static factory for conditional expressions that pick one of two branch expressions according to
 * a condition.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTernaryOperation;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 * Builder for ternary operation.
 */
public class ASTTernaryOperationBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Unlike the binary and unary builders, the caller supplies the result type explicitly; all
     * five arguments go to the constructor in the same order.
     */
    public static ASTTernaryOperation ternaryOp(final ValueLocation valueLocation, final ASTExpression condition, final ASTExpression trueBranch, final ASTExpression falseBranch, final ASTTypeName type) {
        return new ASTTernaryOperation(valueLocation, condition, trueBranch, falseBranch, type);
    }

    private ASTTernaryOperationBuilder() { }
}
