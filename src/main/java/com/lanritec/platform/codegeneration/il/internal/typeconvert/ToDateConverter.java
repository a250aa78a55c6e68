/*
 * Converter used when a value must become a date, that is, an expression computing a decimal day
 * count. Text is parsed, decimals and date-times are floored, and integers and doubles are widened
 * to BigDecimal before flooring. Unsupported scalars throw UnsupportedOperationException and other
 * records throw IllegalStateException.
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
 * Class which holds the conversion rules for each type to go to Date. A date is a decimal of whole
 * days since the epoch, so date-times and decimals are floored to the day.
 */
public class ToDateConverter extends AbstractToDecimalConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToDateConverter(Expression source) {
		super(source);
	}

	@Override
	protected Expression handleNonConstantInteger(ILScalar scalar) {
		switch (scalar) {
		case TEXT:
			return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"parseStringAsDate", new NameExpr("pega"), source);
		case DATE:
			return source;
		case DATETIME:
		case DECIMAL:
			return floorToDays(source);
		case INTEGER:
		case DOUBLE:
			// BigDecimal.valueOf keeps the decimal form of a double, so 3.9 becomes 3.9 and floors
			// to 3, while an integer 5 stays 5.
			return floorToDays(JavaParserHelper.createMethodCallExpr(new NameExpr("BigDecimal"), "valueOf", source));
		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"convertDateAsBDDate", new NameExpr("pega"), source);
		}
		throw new IllegalStateException("Cannot convert date to type: " + platformRecordType);
	}

	/**
	 * The whole days of a decimal day count: value.setScale(0, BigDecimal.ROUND_FLOOR).
	 */
	static Expression floorToDays(Expression value) {
		// ROUND_FLOOR goes toward negative infinity, so a date-time of 19000.75 gives 19000, and
		// one of -0.25 gives -1, the day it falls in, rather than 0. The generated code names
		// BigDecimal by its simple name.
		return JavaParserHelper.createMethodCallExpr(value, "setScale", new IntegerLiteralExpr("0"),
				new FieldAccessExpr(new NameExpr("BigDecimal"), "ROUND_FLOOR"));
	}
}
