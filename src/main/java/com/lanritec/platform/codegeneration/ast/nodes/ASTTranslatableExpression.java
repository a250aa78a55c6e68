/*
 * Carries a piece of expression source text that is still to be translated, along with the type it
 * is expected to produce and whether it is used as an assignment target. Jackson builds it through
 * the three-argument creator. Code that needs the target flag calls the four-argument constructor
 * directly.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

public class ASTTranslatableExpression extends AbstractASTNode implements ASTExpression
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	
	/**
	 * Kept as raw text; nothing in this class parses or validates it.
	 */
	private final String expression;
    private final ASTTypeName expectedType;
    private final boolean assignmentTarget;

	@JsonCreator
	public ASTTranslatableExpression(@JsonProperty("valueLocation") ValueLocation valueLocation,
	                                @JsonProperty("expression") String expression,
	                                @JsonProperty("expectedType") ASTTypeName expectedType)
    {
        // The JSON form has no field for the flag, so nodes read from JSON are never assignment
        // targets.
        this(valueLocation, expression, expectedType, false);
    }

    public ASTTranslatableExpression(ValueLocation valueLocation, String expression, ASTTypeName expectedType, boolean assignmentTarget)
    {
        super(valueLocation);
        this.expression = expression;
        this.expectedType = expectedType;
        this.assignmentTarget = assignmentTarget;
    }

    public String getExpression()
    {
        return expression;
    }

    public ASTTypeName getExpectedType()
    {
        return expectedType;
    }

    public boolean isAssignmentTarget()
    {
        return assignmentTarget;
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
      // Leaves out the assignment-target flag and the location, so two nodes that differ only in
      // the flag print the same.
      return String.format("ASTTranslatableExpression[expression=%s,expectedType=%s]", expression, expectedType);
    }
}
