/*
 * Deprecated Sink that wraps an ILFieldAccess or ILIndexedAccess and types itself as a CELL record
 * over the wrapped expression's type. The two constructors differ only in parameter type, which
 * limits what can be wrapped. Visitors reach the inner access through getValue.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;

import java.util.Arrays;

/**
 * Wraps a field or indexed access as an addressable cell of the accessed type.
 */
@Deprecated
public class ILFieldAddress extends Sink {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression value;

	public ILFieldAddress(ILFieldAccess value) {
		// Passes the wrapped type to ILTypeVariable.typeVar under the name "X", and that single
		// variable parameterizes CELL. A null value throws NullPointerException here, before the
		// field is set.
		super(ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(value.getType(), "X"))));
		this.value = value;
	}

	public ILFieldAddress(ILIndexedAccess value) {
		super(ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(value.getType(), "X"))));
		this.value = value;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	public ILExpression getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("ILFieldAddress[value=%s]", value.toString());
	}

}
