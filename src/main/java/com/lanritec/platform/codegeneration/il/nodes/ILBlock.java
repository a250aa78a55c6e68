/*
 * Statement node that wraps an ordered list of statements. The list reference is stored as given
 * and returned by getStatements, so changes through either reference show in the block. ILIf and
 * ILIfElse create an empty block in place of a null one.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

import java.util.List;

public class ILBlock implements ILStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ILStatement> statements;

	public ILBlock(List<ILStatement> statements) {
		super();
		this.statements = statements;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	public List<ILStatement> getStatements() {
		return statements;
	}

	@Override
	public String toString() {
		return String.format("ILBlock[statements=%s]", statements);
	}

}
