/*
 * Static factory for nodes that hold expression text still to be translated, together with the
 * type expected of it.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 * Builder for translatable statements.
 */
public final class ASTTranslatableExpressionBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTTranslatableExpressionBuilder() {}

    /**
     * ASTTypeName.UNKNOWN can be passed when the type is not known in advance, as
     * ASTFieldRemoveBuilder does with the same constructor.
     */
    public static ASTTranslatableExpression translatableExpression(final ValueLocation valueLocation, final String expression, final ASTTypeName expectedType) {
        return new ASTTranslatableExpression(valueLocation, expression, expectedType);
    }

    /**
     * The assignmentTarget flag is forwarded unchanged; the three-argument overload uses the
     * constructor that lacks it.
     */
    public static ASTTranslatableExpression translatableExpression(final ValueLocation valueLocation, final String expression, final ASTTypeName expectedType, final boolean assignmentTarget) {
        return new ASTTranslatableExpression(valueLocation, expression, expectedType, assignmentTarget);
    }
}
