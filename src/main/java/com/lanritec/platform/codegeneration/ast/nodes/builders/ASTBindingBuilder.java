/*
 * Static factory for ASTBinding nodes that pair a name with a value expression, optionally with a
 * value location.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;

public final class ASTBindingBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTBindingBuilder() {}

    /**
     * Uses the two-argument constructor, so no value location is set; the other overload takes the
     * location as its last argument.
     */
    public static ASTBinding bind(final String name, final ASTExpression value) {
        return new ASTBinding(name, value);
    }
    
    public static ASTBinding bind(final String name, final ASTExpression value, final ValueLocation valueLoc) {
        return new ASTBinding(name, value, valueLoc);
    }
}
