/*
 * Maps an IL type to the JavaParser class type used as a generic type argument, e.g. T in
 * resolveMethodCall, so every result is an object type. Scalars map to their wrapper classes, and
 * record kinds map to clipboard, parameter page or platform classes. Some targets are simple
 * names, which the generated source must resolve through imports; others are fully qualified.
 * Kinds with no mapping here throw UnsupportedOperationException. The owning expression is kept
 * only so that its compiler hints can be read when a value type is mapped.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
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
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

public class ILTypeToJavaType implements ILTypeVisitor<ClassOrInterfaceType>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Expression whose compiler hints decide how value types are mapped.
	 */
	private final ILExpression owner;

	public ILTypeToJavaType(ILExpression owner)
	{
		this.owner = owner;
	}

	@Override
	public ClassOrInterfaceType visit(final ILScalar scalar)
	{
		// Every result is a class type, so scalars map to wrappers, e.g. INTEGER to Integer and
		// never to int.
		switch(scalar)
		{
			case TEXT:
				return new ClassOrInterfaceType("String");

			case DOUBLE:
				return new ClassOrInterfaceType("Double");
			case INTEGER:
				return new ClassOrInterfaceType("Integer");
			case DATE:
			case DATETIME:
			case TIMEOFDAY:
			case DECIMAL:
				// Date, date-time, time-of-day and decimal scalars all share one fully qualified
				// BigDecimal type.
				return new ClassOrInterfaceType("com.lanritec.ibm.icu.math.BigDecimal");
			case TRUEFALSE:
				return new ClassOrInterfaceType("Boolean");

			case CHARACTER:
				return new ClassOrInterfaceType("Character");

			// Any scalar not listed above throws, with the scalar named in the message.
			default:
				throw new UnsupportedOperationException("unsupported ILScalar type: " + scalar);
		}
	}

	@Override
	public ClassOrInterfaceType visit(final ILPageRecordType pageRecordType)
	{
		return new ClassOrInterfaceType("ClipboardPage");
	}

	@Override
	public ClassOrInterfaceType visit(final ILPageDirectoryRecordType pageDirectoryType)
	{
		throw new UnsupportedOperationException("unsupported page directory record type: " + pageDirectoryType);
	}

	@Override
	public ClassOrInterfaceType visit(final ILTypeVariable typeVariable)
	{
		throw new UnsupportedOperationException("unsupported variable type: " + typeVariable);
	}

	@Override
	public ClassOrInterfaceType visit(final ILValueType valueType)
	{
		// The VALUE_AS_VOID hint on the owning expression makes the type argument Void; without
		// it, any value maps to Object.
		if( owner.hasHint(ILExpression.CompilerHints.VALUE_AS_VOID))
			return new ClassOrInterfaceType("Void");
		else
		return new ClassOrInterfaceType("Object");
	}

	@Override
	public ClassOrInterfaceType visit(final ILCellRecordType cellRecordType)
	{
		return new ClassOrInterfaceType("ClipboardProperty");
	}

	@Override
	public ClassOrInterfaceType visit(final ILPlatformRecordType platformRecordType)
	{
		// These are identity comparisons against three PlatformRecords constants; those three use
		// the simple class name, and every other platform record uses its fully qualified name
		// from getName.
		if((PlatformRecords.STRING_BUFFER  == platformRecordType) ||
		   (PlatformRecords.PUBLIC_API     == platformRecordType) ||
		   (PlatformRecords.PEGA_API       == platformRecordType))
			return new ClassOrInterfaceType(platformRecordType.getPlatformType().getSimpleName());
		else
			return new ClassOrInterfaceType(platformRecordType.getPlatformType().getName());
	}

	@Override
	public ClassOrInterfaceType visit(final ILParamRecordType paramRecordType)
	{
		return new ClassOrInterfaceType("com.lanritec.belvarex.pub.runtime.ParameterPage");
	}

	@Override
	public ClassOrInterfaceType visit(final ILLocalRecordType localRecordType)
	{
		throw new UnsupportedOperationException("ignore this for now - type: " + localRecordType);
	}

	@Override
	public ClassOrInterfaceType visit(final ILListType listRecordType)
	{
		// List and group types map to the fully qualified ClipboardProperty, while cell records
		// use the simple name.
		return new ClassOrInterfaceType("com.lanritec.belvarex.pub.clipboard.ClipboardProperty");
	}

	@Override
	public ClassOrInterfaceType visit(final ILGroupType groupRecordType)
	{
		return new ClassOrInterfaceType("com.lanritec.belvarex.pub.clipboard.ClipboardProperty");
	}

	@Override
	public ClassOrInterfaceType visit(final ILFunctionType functionType)
	{
		// Function-typed results map to MethodHandle.
		return new ClassOrInterfaceType("java.lang.invoke.MethodHandle");
	}

	@Override
	public ClassOrInterfaceType visit(final ILExceptionType exceptionType)
	{
		throw new UnsupportedOperationException("unsupported type: " + exceptionType);
	}

	@Override
	public ClassOrInterfaceType visit(final ILIteratorRecordType iteratorRecordType)
	{
		throw new UnsupportedOperationException();
	}
}
