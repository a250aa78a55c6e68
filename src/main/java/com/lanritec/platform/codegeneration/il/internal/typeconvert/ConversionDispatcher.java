/*
 * Picks the converter for a conversion target: visiting the target type returns a converter that
 * holds the source expression, and that converter, visited with the source's type, yields the
 * converted expression. Scalar targets map one-to-one onto converter classes, and cell,
 * page-record and plain value types each get a single converter. Only two platform record kinds
 * are recognised. The dispatcher builds no expressions itself; it only hands its source to the
 * converter it creates.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Dispatches between the converters to use.
 */
public class ConversionDispatcher extends ExceptionThrowingTypeVisitor<ILTypeVisitor<Expression>> {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	/**
	 * Handed unchanged to whichever converter a visit creates; the dispatcher never reads it.
	 */
	private final Expression source;

	public ConversionDispatcher(final Expression source) {
		this.source = source;
	}

	@Override
	public ILTypeVisitor<Expression> visit(final ILScalar scalar) {
		switch (scalar) {
		case TEXT:
			return new ToTextConverter(source);
		case INTEGER:
			return new ToIntegerConverter(source);
		case DECIMAL:
			return new ToDecimalConverter(source);
		case DOUBLE:
			return new ToDoubleConverter(source);
		case TRUEFALSE:
			return new ToBooleanConverter(source);
		case DATE:
			return new ToDateConverter(source);
		case DATETIME:
			return new ToDateTimeConverter(source);
		case TIMEOFDAY:
			return new ToTimeOfDayConverter(source);
		// Any scalar without a case here, such as CHARACTER, cannot be a conversion target.
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public ILTypeVisitor<Expression> visit(final ILCellRecordType cellRecordType) {
		return new ToCellConverter(source);
	}

	@Override
	public ILTypeVisitor<Expression> visit(final ILValueType valueType) {
		return new ToObjectConverter(source);
	}

	@Override
	public ILTypeVisitor<Expression> visit(final ILPlatformRecordType platformRecordType) {
		// Record types are matched by equality against the two known platform records; any other
		// platform record goes to the inherited handling.
		if (platformRecordType.equals(PlatformRecords.STRING_BUFFER)) {
			return new ToStringBufferConverter(source);
		}
		if (platformRecordType.equals(PlatformRecords.DATE_RECORD)) {
			return new ToPlatformDateConverter(source);
		}
		return super.visit(platformRecordType);
	}

	@Override
	public ILTypeVisitor<Expression> visit(final ILPageRecordType pageRecordType) {
		return new ToPageRecordConverter(source);
	}

}
