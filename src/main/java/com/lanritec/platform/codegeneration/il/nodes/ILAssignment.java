/*
 * Statement node that assigns an expression to a Sink target, with dispatch through accept. The
 * checked flag is read only through isChecked and printed by toString.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

public class ILAssignment implements ILStatement {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final Sink target;
	private final ILExpression value;
	/**
	 * Deprecated flag that is stored and printed but takes no part in accept or in the target and
	 * value getters.
	 */
	@Deprecated
	private final boolean checked;

	public ILAssignment(Sink target, ILExpression value, boolean checked) {
		this.target = target;
		this.value = value;
		this.checked = checked;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	public Sink getTarget() {
		return target;
	}

	public ILExpression getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("ILAssignment[target=%s, value=%s, checked=%s]", target, value, checked);
	}

	@Deprecated
	public boolean isChecked() {
		return checked;
	}
}
