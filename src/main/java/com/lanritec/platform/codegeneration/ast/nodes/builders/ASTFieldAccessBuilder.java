/*
 * Static factory for field access nodes that read a named field from a reference expression.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTFieldAccess;

/**
 * Builders for field access.
 */
public class ASTFieldAccessBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The reference and the field name go straight to the constructor; this builder has no
     * overload that takes a value location.
     */
    public static ASTFieldAccess fieldAccess(final ASTExpression reference, final String fieldName) {
        return new ASTFieldAccess(reference, fieldName);
    }

    private ASTFieldAccessBuilder() { }
}
