/*
 * Static factory for single-branch conditional nodes built from a condition and a block.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTIf;

public final class ASTIfBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTIfBuilder() {}

	public static ASTIf astIf(final ValueLocation valueLoc, final ASTExpression condition, final ASTBlock logic) {
        return new ASTIf(valueLoc, condition, logic);
    }
    
	/**
	 * Delegates with a null value location, so nodes built this way carry no source position;
	 * ASTIfElseBuilder takes a list of these nodes as its branches.
	 */
	public static ASTIf astIf(final ASTExpression condition, final ASTBlock logic) {
        return astIf(null, condition, logic);
    }
}
