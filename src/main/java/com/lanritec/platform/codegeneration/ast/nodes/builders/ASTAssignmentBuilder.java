/*
 * Static factory for assignment nodes. The short overload delegates to the full one with a null
 * value location, so both paths end in the same ASTAssignment constructor.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTAssignment;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;

public class ASTAssignmentBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTAssignmentBuilder() {
        // should never be instantiated
    }

    /**
     * Passes null as the value location, for callers with no source position to attach; the
     * checked flag is forwarded unchanged.
     */
    public static ASTAssignment assignment(ASTExpression target, ASTExpression source, boolean checked)
    {
        return assignment(null, target, source, checked);
    }
    
    public static ASTAssignment assignment(ValueLocation valueLocation, ASTExpression target, ASTExpression source, boolean checked)
    {
        return new ASTAssignment(valueLocation, target, source, checked);
    }
}
