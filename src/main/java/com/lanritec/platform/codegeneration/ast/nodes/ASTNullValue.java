package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Represents null {@link ASTExpression}
 *
 */
public class ASTNullValue extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * The private constructor makes this the only instance, so code can compare against it with
	 * ==.
	 */
	public static final ASTNullValue NULL = new ASTNullValue(null);

	private ASTNullValue(final ValueLocation valueLocation) {
		super(valueLocation);
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// Fixed text, since the node holds no fields to show.
		return "ASTNullValue[null]";
	}

}
