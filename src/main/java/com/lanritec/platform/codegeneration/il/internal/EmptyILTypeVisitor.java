/*
 * Base ILTypeVisitor that returns null for every type kind: scalars, value types, type variables,
 * lists, groups, functions, and the exception, iterator, page, page directory, cell, platform,
 * param and local record types. Subclasses override only the kinds they handle and inherit null
 * for the rest, so callers have to read null as "not handled". The class has no abstract methods,
 * so it can also be used as is, as a visitor that yields null for any type.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILLocalRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

public class EmptyILTypeVisitor<T> implements ILTypeVisitor<T>
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	@Override
	public T visit( ILScalar ilScalar )
	{
		return null;
	}

	/**
	 * Page record types, such as those that ILELBridge.createRecordType and getPageRecordType
	 * return, also yield null unless a subclass overrides this method.
	 */
	@Override
	public T visit( ILPageRecordType ilPageRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILPageDirectoryRecordType ilPageDirectoryType )
	{
		return null;
	}

	@Override
	public T visit( ILTypeVariable ilTypeVariable )
	{
		return null;
	}

	@Override
	public T visit( ILValueType ilValueType )
	{
		return null;
	}

	@Override
	public T visit( ILCellRecordType ilCellRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILPlatformRecordType ilPlatformRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILParamRecordType ilParamRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILLocalRecordType ilLocalRecordType )
	{
		return null;
	}

	/**
	 * List and group types are separate from the record types above, so a subclass that handles
	 * records does not cover them by default.
	 */
	@Override
	public T visit( ILListType ilListRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILGroupType ilGroupRecordType )
	{
		return null;
	}

	@Override
	public T visit( ILFunctionType functionType )
	{
		return null;
	}

	@Override
	public T visit( ILExceptionType exceptionType )
	{
		return null;
	}

	@Override
	public T visit( ILIteratorRecordType iteratorRecordType )
	{
		return null;
	}
}
