/*
 * Single guarded branch: a true/false condition and the block it guards. The constructor rejects
 * any condition whose type is not equal to ILScalar.TRUEFALSE and swaps a null block for an empty
 * one, so getLogic never returns null. ILIfElse chains these branches.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

import java.util.Collections;

public class ILIf implements ILStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression condition;
	private final ILBlock logic;

	public ILIf(ILExpression condition, ILBlock logic) {
		// A null condition, or a condition whose getType returns null, throws NullPointerException
		// here rather than IllegalArgumentException.
		if (!condition.getType().equals(ILScalar.TRUEFALSE)) {
			throw new IllegalArgumentException("Type of ILIf condition must be ILScalar.TRUEFALSE. Condition given: " + condition.toString() + " Supplied type: " + condition.getType().toString());
		}
		this.condition = condition;
		// Each null block gets its own new empty ILBlock backed by the immutable
		// Collections.emptyList().
		this.logic = (null == logic) ? new ILBlock(Collections.emptyList()) : logic;  // Use a singleton instead
	}

	public ILExpression getCondition() {
		return condition;
	}

	public ILBlock getLogic() {
		return logic;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILIf[condition=%s, logic=%s]", condition, logic);
	}

}
