/*
 * Sink node for a field of a record: the record expression, the field name given as an expression,
 * and a checked flag, plus the type and hints passed to the base. As a Sink it can be an
 * ILAssignment target, and ILFieldAddress and ILFieldRemove both accept it.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILFieldAccess extends Sink {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression record;
	/**
	 * The name is an expression rather than a String, so it need not be a constant.
	 */
	private final ILExpression name;
	private final boolean checked;

	public ILFieldAccess(ILType type, ILExpression record, ILExpression name, boolean checked, CompilerHints... hints) {
		super(type, hints);
		this.record = record;
		this.name = name;
		this.checked = checked;
	}

	public ILExpression getRecord() {
		return record;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	public ILExpression getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public String toString() {
		return String.format("ILFieldAccess[record=%s, name=%s, checked=%b, type=%s]", record, name, checked, getType());
	}
}
