/*
 * Static factories for rule-reference nodes. A rule is named by its keys in a StringMap together
 * with an aspect, and a value location may also be given.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleReference;
import com.lanritec.platform.executionengine.runtime.Aspect;

public final class ASTRuleReferenceBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTRuleReferenceBuilder() {
    }

    /**
     * The value location is left to the node's two-argument constructor; use the overload below to
     * set one.
     */
    public static ASTRuleReference ruleReference(final StringMap ruleKeys, final Aspect aspect) {
        return new ASTRuleReference(ruleKeys, aspect);
    }

    public static ASTRuleReference ruleReference(final StringMap ruleKeys, final Aspect aspect, final ValueLocation valueLoc) {
        return new ASTRuleReference(ruleKeys, aspect, valueLoc);
    }
}
