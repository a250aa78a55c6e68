/*
 * Funnels every visit overload of the type visitor into one abstract handle method, so a subclass
 * that treats most types alike overrides handle plus only the visit methods it must treat
 * differently. Each overload passes its argument on unchanged and returns whatever handle returns.
 * The ILPageCalculationType overload is not overridden here, so it keeps the interface default,
 * which casts to ILPageRecordType and so also ends up in handle.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILLocalRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

public abstract class DefaultActionTypeVisitor<V> implements ILTypeVisitor<V> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Receives the type from every overload below, and its return value becomes the visitor's
	 * result. A subclass may instead throw here to reject any type it does not override, as
	 * ExceptionThrowingTypeVisitor does.
	 */
	protected abstract V handle(ILType type);

	@Override
	public V visit(ILScalar scalar) {
		return handle(scalar);
	}

	@Override
	public V visit(ILPageRecordType pageRecordType) {
		return handle(pageRecordType);
	}
	
	@Override
	public V visit(ILPageDirectoryRecordType pageDirectoryType) {
		return handle(pageDirectoryType);
	}

	@Override
	public V visit(ILTypeVariable typeVariable) {
		return handle(typeVariable);
	}
	
	@Override
	public V visit(ILValueType valueType) {
		return handle(valueType);
	}

	@Override
	public V visit(ILCellRecordType cellRecordType) {
		return handle(cellRecordType);
	}

	@Override
	public V visit(ILPlatformRecordType platformRecordType) {
		return handle(platformRecordType);
	}

	@Override
	public V visit(ILParamRecordType paramRecordType) {
		return handle(paramRecordType);
	}

	@Override
	public V visit(ILLocalRecordType localRecordType) {
		return handle(localRecordType);
	}

	@Override
	public V visit(ILListType listRecordType) {
		return handle(listRecordType);
	}

	@Override
	public V visit(ILGroupType groupRecordType) {
		return handle(groupRecordType);
	}
	
	@Override
	public V visit(ILFunctionType functionType) {
		return handle(functionType);
	}

	@Override
	public V visit(ILExceptionType exceptionType) {
		return handle(exceptionType);
	}

	@Override
	public V visit(ILIteratorRecordType iteratorRecordType) {
		return handle(iteratorRecordType);
	}
}
