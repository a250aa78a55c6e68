/*
 * Builds expressions that convert the visited source type to BigDecimal. The parent maps integer
 * literals 0, 1 and 10 to BigDecimal constants. Here every other scalar source is parsed, wrapped
 * with BigDecimal.valueOf or, for decimal and date kinds, returned unchanged.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

/**
 * Class which holds the conversion rules for each type to go to Decimal.
 */
public class ToDecimalConverter extends AbstractToDecimalConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToDecimalConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression handleNonConstantInteger(ILScalar scalar) {

		MethodCallExpr call = new MethodCallExpr();

		switch (scalar) {
		case TEXT:
			call.setScope(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"));
			call.setName("parseBigDecimal");
			call.addArgument(source);
			return call;

		case CHARACTER:
		// A char source widens to long, so valueOf yields its character code as a number.
		case INTEGER:
			call.setScope(new NameExpr("BigDecimal"));
			call.setName("valueOf");
			call.addArgument(source);
			return call;

		case DOUBLE:
			// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 rather
			// than its exact binary expansion.
			call.setScope(new NameExpr("BigDecimal"));
			call.setName("valueOf");
			call.addArgument(source);
			return call;

		case DATE:
		case DATETIME:
		case TIMEOFDAY:
		case DECIMAL:
			return source;

		default:
			throw new UnsupportedOperationException();

		}

	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		MethodCallExpr call = new MethodCallExpr();
		// Only a StringBuffer record is handled, by calling toString on it.
		switch (platformRecordType.getPlatformType().getName()) {
		case "StringBuffer":
			call.setScope(source);
			call.setName("toString");
			return call;
		default:
			throw new IllegalStateException();
		}
	}

}
