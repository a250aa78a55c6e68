/*
 * Statement node that carries only a record expression and a location. No field name or other
 * operand is stored, so getRecord is the only operand that visitors can read from it.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTFieldRemove extends AbstractASTNode implements ASTStatement {

	public static final String COPYRIGHT = "Copyright (c) 2019 Example Vendor";

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private ASTExpression record;

	public ASTFieldRemove(ValueLocation location, ASTExpression record) {
		super(location);
		this.record = record;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		// Dispatches to the ASTFieldRemove overload of visit.
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTFieldRemove[record=%s]", this.record);
	}

	public ASTExpression getRecord() { return record;}

}
