/*
 * Static factory for return statements.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReturn;

public final class ASTReturnBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Wraps the expression to return; the private constructor keeps the class from being
     * instantiated.
     */
    public static ASTReturn ret(final ASTExpression value) {
        return new ASTReturn(value);
    }

    private ASTReturnBuilder() {
        // should never be instantiated
    }
}
