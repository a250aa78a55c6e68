/*
 * Double-dispatch interface for ILType: each type's accept calls the visit overload for its own
 * class, so an implementation gets one method per kind without instanceof chains. Every overload
 * is abstract except the calculation one.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILLocalRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageCalculationType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

public interface ILTypeVisitor<V> {
	String VERSION = ModuleVersion.register("$Id:$");

	V visit(ILScalar scalarType);

	V visit(ILPageRecordType pageRecordType);
	
	V visit(ILPageDirectoryRecordType pageDirectoryType);

	V visit(ILTypeVariable typeVariable);
	
	V visit(ILValueType valueType);

	V visit(ILCellRecordType cellRecordType);

	V visit(ILPlatformRecordType platformRecordType);

	V visit(ILParamRecordType paramRecordType);

	V visit(ILLocalRecordType localRecordType);

	V visit(ILListType listRecordType);

	V visit(ILGroupType groupRecordType);
	
	V visit(ILFunctionType functionType);

	V visit(ILExceptionType exceptionType);

	V visit(ILIteratorRecordType iteratorRecordType);

	/**
	 * Treats a calculation type as a page record by default, so visitors that do not tell them
	 * apart need no extra method. Overriding this separates the two.
	 */
	default V visit(ILPageCalculationType calculationType) {
		return visit((ILPageRecordType) calculationType);
	};
}
