/*
 * Groups an ordered list of statements into one statement. This lets blocks nest and serve as the
 * bodies of ASTIf, ASTLet and ASTLoop. Jackson builds it from a "statements" JSON property.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.List;

public class ASTBlock extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ASTStatement> statements;

	@JsonCreator
	public ASTBlock(@JsonProperty("statements") List<ASTStatement> statements) {
		// Blocks record no location of their own.
		super(null);
		// The list is stored as passed, not copied, so later changes made by the caller show
		// through getStatements.
		this.statements = statements;
	}

	public List<ASTStatement> getStatements() {
		return statements;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTBlock[statements=%s]", this.statements);
	}

}
