/*
 * Chain of ILIf branches followed by an else block. The constructor requires at least one branch
 * and replaces a null else block with an empty one, so getElseBlock never returns null.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

import java.util.Collections;
import java.util.List;

public class ILIfElse implements ILStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ILIf> ifs;
	private final ILBlock elseBlock;

	public ILIfElse(List<ILIf> ifs, ILBlock elseBlock) {
		// Both null and empty lists are rejected. Any non-empty list is stored as given, and
		// branches keep their list order.
		if (null == ifs || ifs.isEmpty()) {
			throw new IllegalArgumentException("Expect at least one ILIf in the list.");
		}
		this.ifs = ifs;
		this.elseBlock = (null == elseBlock) ? new ILBlock(Collections.emptyList()) : elseBlock;  // Use a singleton instead
	}

	public List<ILIf> getIfs() {
		return ifs;
	}

	public ILBlock getElseBlock() {
		return elseBlock;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILIfElse[ifs=%s, elseBlock=%s]", ifs, elseBlock);
	}
}
