/*
 * Reads the field named fieldName from the value of a reference expression. Accesses nest: c read
 * from a.b holds an ASTFieldAccess for b as its reference.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTFieldAccess extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ASTExpression reference;

	private final String fieldName;

	public ASTFieldAccess(final ASTExpression reference, final String fieldName) {
		// Field accesses record no location.
		super(null);
		this.reference = reference;
		this.fieldName = fieldName;
	}

	public ASTExpression getReference() {
		return reference;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTFieldAccess[reference=%s, fieldName=%s]", this.reference, this.fieldName);
	}

}
