/*
 * Static factory for rule call nodes that pair rule keys with an Aspect and two page expressions,
 * the self page and the parameter page. The overloads add a value location and then a
 * circumstancing flag, in that order. The last overload takes keys mapped to expressions instead
 * of a StringMap.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTRuleCall;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.HashMap;

public final class ASTRuleCallBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ASTRuleCallBuilder() {
    }

    /**
     * Sets neither a value location nor the circumstancing flag.
     */
    public static ASTRuleCall ruleCall(final StringMap ruleKeys, final Aspect aspect, final ASTExpression selfPage, final ASTExpression parameterPage) {
        return new ASTRuleCall(ruleKeys, aspect, selfPage, parameterPage);
    }

    public static ASTRuleCall ruleCall(final StringMap ruleKeys, final Aspect aspect, final ASTExpression selfPage, final ASTExpression parameterPage, final ValueLocation valueLoc) {
        return new ASTRuleCall(ruleKeys, aspect, selfPage, parameterPage, valueLoc);
    }

    /**
     * The ignoreCircumstancing value is forwarded to the node exactly as given.
     */
    public static ASTRuleCall ruleCall(final StringMap ruleKeys, final Aspect aspect, final ASTExpression selfPage, final ASTExpression parameterPage, final ValueLocation valueLoc, final boolean ignoreCircumstancing) {
        return new ASTRuleCall(ruleKeys, aspect, selfPage, parameterPage, valueLoc, ignoreCircumstancing);
    }

    /**
     * Each rule key here maps to an ASTExpression rather than coming from a StringMap, and both
     * the location and the flag are required.
     */
    public static ASTRuleCall ruleCall(final HashMap<String, ASTExpression> ruleKeysWithExpressions, final Aspect aspect, final ASTExpression selfPage, final ASTExpression parameterPage, final ValueLocation valueLoc, final boolean ignoreCircusmtancing) {
        return new ASTRuleCall(ruleKeysWithExpressions, aspect, selfPage, parameterPage, valueLoc, ignoreCircusmtancing);
    }
}
