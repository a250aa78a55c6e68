/*
 * Converter for a java.util.Date target. Text is parsed as a date-time; that result, and date,
 * date-time and time-of-day sources, go through one helper that takes the decimal day count. A
 * source that is already a date record passes through. Decimals, integers and other scalars throw
 * UnsupportedOperationException, and other records throw IllegalStateException.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaParserHelper;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Class which holds the conversion rules for each type to go to a platform date (java.util.Date):
 * the decimal day count of a date, date-time or time of day is turned into milliseconds.
 */
public class ToPlatformDateConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToPlatformDateConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(final ILScalar scalar) {
		switch (scalar) {
		case TEXT:
			// Text takes two steps, parse and then convert, so the generated code nests both
			// helper calls.
			return toDate(JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"parseStringAsDateTime", new NameExpr("pega"), source));
		case DATE:
		case DATETIME:
		case TIMEOFDAY:
			return toDate(source);
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			return source;
		}
		throw new IllegalStateException("Cannot convert platform date to type: " + platformRecordType);
	}

	/**
	 * Every scalar branch ends in this helper, which passes the generated code's pega variable as
	 * its first argument.
	 */
	private static Expression toDate(Expression dayCount) {
		return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
				"convertBDAsDate", new NameExpr("pega"), dayCount);
	}
}
