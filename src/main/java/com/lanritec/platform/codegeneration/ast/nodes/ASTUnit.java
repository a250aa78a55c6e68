/*
 * Root node of one rule. It bundles the rule's identity (aspect, name, self and rule page types),
 * its body block, declared parameters, thread page types, metadata, exception names and
 * circumstance expressions. The JSON creator and the ten-argument constructor both delegate to the
 * full constructor, which only stores its arguments. Nothing is copied or checked, so every getter
 * returns exactly what was passed in.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ASTUnit extends AbstractASTNode
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );	
	
	private final Aspect aspect;

    private final String ruleName;
    private final ASTPageType selfType;
    private final ASTPageType ruleType;
    private final ASTBlock logic;
    private final List<ASTVariableDeclaration> parameters;
    /**
     * Thread page types keyed by name. Like the lists, this map is stored and returned as given,
     * so callers share it with this node.
     */
    private final Map<String, ASTPageType> threadPageTypes;
    private final RuleMetadata ruleMetadata;
    private final List<String> exceptions;
    /**
     * Every constructor still fills this field. The JSON path and the ten-argument constructor
     * both store an empty list, so only the full constructor can set real expressions.
     */
    @Deprecated
    private final List<ASTTranslatableExpression> circumstanceExpressions;

    @JsonCreator
    public ASTUnit(@JsonProperty(value = "ruleName") String ruleName,
                   @JsonProperty(value = "selfType") ASTPageType selfType,
                   @JsonProperty(value = "logic") ASTBlock logic,
                   @JsonProperty(value = "parameters") List<ASTVariableDeclaration> parameters,
                   @JsonProperty(value = "threadPageTypes") Map<String, ASTPageType> threadPageTypes,
                   @JsonProperty(value = "ruleMetadata") RuleMetadata ruleMetadata)
    {
        // JSON input supplies no aspect, rule type, location, exceptions or circumstance
        // expressions, so this fills in the When aspect, a "Rule-Obj-When" rule page type, a null
        // location and empty lists. A missing ruleMetadata becomes a new RuleMetadata, so
        // getRuleMetadata is never null on this path. The empty lists come from
        // Collections.emptyList and throw if anyone tries to modify them.
        this(Aspect.When, ruleName, selfType, new ASTPageType("Rule-Obj-When"), logic, parameters, threadPageTypes, ruleMetadata != null ? ruleMetadata : new RuleMetadata(), null,
                        Collections.<String> emptyList(), Collections.<ASTTranslatableExpression> emptyList());
    }

    public ASTUnit(Aspect aspect, String ruleName, ASTPageType selfType, ASTPageType ruleType, ASTBlock logic, List<ASTVariableDeclaration> parameters, Map<String, ASTPageType> threadPageTypes,
                   RuleMetadata ruleMetadata, ValueLocation valueLocation, List<String> exceptions)
    {
        // Unlike the JSON creator, this path keeps a null ruleMetadata as null.
        this(aspect, ruleName, selfType, ruleType, logic, parameters, threadPageTypes, ruleMetadata, valueLocation, exceptions,
             Collections.<ASTTranslatableExpression> emptyList());
    }

    public ASTUnit(Aspect aspect, String ruleName, ASTPageType selfType, ASTPageType ruleType, ASTBlock logic, List<ASTVariableDeclaration> parameters, Map<String, ASTPageType> threadPageTypes,
                   RuleMetadata ruleMetadata, ValueLocation valueLocation, List<String> exceptions, List<ASTTranslatableExpression> circumstanceExpressions)
    {
        super(valueLocation);
        this.aspect = aspect;
        this.ruleName = ruleName;
        this.selfType = selfType;
        this.ruleType = ruleType;
        this.logic = logic;
        this.parameters = parameters;
        this.threadPageTypes = threadPageTypes;
        this.ruleMetadata = ruleMetadata;
        this.exceptions = exceptions;
        this.circumstanceExpressions = circumstanceExpressions;
    }

    public Aspect getAspect()
    {
        return this.aspect;
    }
    
    public String getRuleName() {
        return this.ruleName;
    }

    public ASTPageType getSelfType() {
        return this.selfType;
    }

    public ASTPageType getRuleType() {
        return this.ruleType;
    }
    
    public ASTBlock getLogic() {
        return this.logic;
    }
    
    public List<ASTVariableDeclaration> getParameters() {
        return this.parameters;
    }

    public Map<String, ASTPageType> getThreadPageTypes()
    {
        return threadPageTypes;
    }
    public RuleMetadata getRuleMetadata()
    {
        return this.ruleMetadata;
    }

    public List<String> getExceptions()
    {
        return this.exceptions;
    }

    /**
     * List of circumstance expressions (if any) for this rule.
     * 
     * @return List of circumstance expressions, may be empty
     */
    public List<ASTTranslatableExpression> getCircumstanceExpressions()
    {
        // Never null on the JSON and ten-argument paths. The full constructor stores whatever it
        // is given, including null.
        return this.circumstanceExpressions;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.codegeneration.ast.nodes.ASTNode#accept(com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor)
     */
    @Override
    public <V> V accept(DefaultActionASTNodeVisitor<V> visitor)
    {
        return visitor.visit(this);
    }
    
    @Override
    public String toString() {
        // Leaves out parameters, thread page types, circumstance expressions and the location.
        return String.format("ASTUnit[aspect=%s, ruleName=%s, selfType=%s, ruleType=%s, logic=%s, ruleMetadata=%s, exceptions=%s]", this.aspect, this.ruleName, this.selfType, this.ruleType, this.logic, this.ruleMetadata, this.exceptions);
    }
    
}
