/*
 * Builds expressions that convert the visited source type to an int. Text is parsed, char and int
 * sources pass through, and decimal, date and double sources go through a static intValue helper.
 * A StringBuffer record becomes its toString() text, and other records throw.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Class which holds the conversion rules for each type to go to Integer.
 */
public class ToIntegerConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToIntegerConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(ILScalar scalar) {

		MethodCallExpr call = new MethodCallExpr();

		switch (scalar) {

		case TEXT:
			call.setScope(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"));
			call.setName("parseInt");
			call.addArgument(source);
			return call;

		case CHARACTER:
		// A char widens to int implicitly, so both pass through unchanged.
		case INTEGER:
			return source;

		case DATE:
		case DATETIME:
		case TIMEOFDAY:
		// Example: a DECIMAL source d becomes FUAUtil.intValue(d); date kinds take the same path
		// as decimals.
		case DECIMAL:
			call.setScope(new NameExpr("FUAUtil"));
			call.setName("intValue");
			call.addArgument(source);
			return call;
		case DOUBLE:
			call.setScope(new NameExpr("FUAUtil"));
			call.setName("intValue");
			call.addArgument(source);
			return call;

		default:
			// TRUEFALSE and any other scalar without a case have no int conversion.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.STRING_BUFFER.equals(platformRecordType)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(source);
			call.setName("toString");
			return call;
		} else {
			throw new IllegalStateException();
		}
	}

}
