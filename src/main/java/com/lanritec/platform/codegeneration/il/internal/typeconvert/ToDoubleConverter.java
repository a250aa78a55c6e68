/*
 * Builds expressions that convert the visited source type to a primitive double. Text is parsed by
 * a static helper, char and double sources pass through, integers are cast, and decimal or date
 * kinds are read with doubleValue(). Among platform records, only a StringBuffer is handled.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.type.PrimitiveType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

/**
 * Class which holds the conversion rules for each type to go to Double.
 */
public class ToDoubleConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToDoubleConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(ILScalar scalar) {

		MethodCallExpr call = new MethodCallExpr();

		switch (scalar) {

		case TEXT:
			call.setScope(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"));
			call.setName("parseDouble");
			call.addArgument(source);
			return call;
			
		case CHARACTER:
		case DOUBLE:
			// Java widens char to double on assignment, so no call is needed here.
			return source;
			
		// Example: a source a / b becomes (double) (a / b), so integer division still happens
		// before the cast.
		case INTEGER:
			// The source is put in parentheses, so the cast applies to an operator expression as a
			// whole.
			return new CastExpr(new PrimitiveType(PrimitiveType.Primitive.DOUBLE), new EnclosedExpr(source));
			
		case DECIMAL:
			call.setScope(source);
			call.setName("doubleValue");
			return call;

		case DATE:
		// Date kinds share the decimal representation, so they are also read with doubleValue().
		case DATETIME:
		case TIMEOFDAY:
			call.setScope(source);
			call.setName("doubleValue");
			return call;
			
		default:
			// TRUEFALSE and any other scalar without a case have no double conversion.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		MethodCallExpr call = new MethodCallExpr();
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
