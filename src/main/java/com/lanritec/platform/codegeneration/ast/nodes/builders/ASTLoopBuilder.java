/*
 * Static factory for loop nodes and for the exit-loop node that leaves them. A loop is built from
 * a target expression, a condition, a single binding and a body block, with an optional source
 * context flag.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExitLoop;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTLoop;

public class ASTLoopBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Takes one ASTBinding despite the plural parameter name, and calls the constructor without
     * the source context flag.
     */
    public static ASTLoop loop(final ValueLocation valueLoc, final ASTExpression target, final ASTExpression condition, final ASTBinding bindings, final ASTBlock body) {
        return new ASTLoop(valueLoc, target, condition, bindings, body);
    }

    /**
     * The flag is a boxed Boolean, so a null value is passed through to the constructor unchanged.
     */
    public static ASTLoop loop(final ValueLocation valueLoc, final ASTExpression target, final ASTExpression condition, final ASTBinding bindings, final ASTBlock body, final Boolean srcCtxEnabled) {
        return new ASTLoop(valueLoc, target, condition, bindings, body, srcCtxEnabled);
    }

    /**
     * The exit node carries only a value location.
     */
    public static ASTExitLoop exitLoop(final ValueLocation valueLoc) { return new ASTExitLoop(valueLoc); }

    private ASTLoopBuilder() { }
}
