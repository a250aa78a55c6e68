/*
 * Converter for a time-of-day target, which is a decimal fraction of a day. Text is parsed, and
 * time-of-day and decimal values pass through. A date-time or a date record keeps only the part
 * after its whole days, and integers and doubles become BigDecimal. The whole-day part comes from
 * ToDateConverter.floorToDays.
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
 * Class which holds the conversion rules for each type to go to TimeOfDay. A time of day is the
 * fraction of a day, so a date-time keeps only the part after its whole days.
 */
public class ToTimeOfDayConverter extends AbstractToDecimalConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToTimeOfDayConverter(Expression source) {
		super(source);
	}

	@Override
	protected Expression handleNonConstantInteger(ILScalar scalar) {
		switch (scalar) {
		case TEXT:
			return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"parseStringAsTime", new NameExpr("pega"), source);
		case TIMEOFDAY:
		case DECIMAL:
			return source;
		case DATETIME:
			// For a date-time of 19000.75, this gives 19000.75 minus 19000, which is 0.75.
			return fractionOfDay(source);
		case INTEGER:
		case DOUBLE:
			// Integers and doubles are only widened to BigDecimal; they are not reduced to a
			// fraction.
			return JavaParserHelper.createMethodCallExpr(new NameExpr("BigDecimal"), "valueOf", source);
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			// The date record is first turned into a date-time decimal, and that expression then
			// appears twice in the generated subtraction.
			return fractionOfDay(JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"convertDateAsBDDateTime", new NameExpr("pega"), source));
		}
		throw new IllegalStateException("Cannot convert time of day to type: " + platformRecordType);
	}

	/**
	 * value.subtract(value.setScale(0, BigDecimal.ROUND_FLOOR)); the value is evaluated twice, so
	 * it is only used on expressions without side effects of their own.
	 */
	private static Expression fractionOfDay(Expression value) {
		// The first use is a clone because a JavaParser node belongs to only one parent; putting
		// the same node in both places would move it out of one of them.
		return JavaParserHelper.createMethodCallExpr(value.clone(), "subtract", ToDateConverter.floorToDays(value));
	}
}
