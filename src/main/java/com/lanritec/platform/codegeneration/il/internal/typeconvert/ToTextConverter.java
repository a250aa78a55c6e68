/*
 * Builds expressions that convert the visited source type to a String. Booleans, chars, ints and
 * doubles go through the matching static valueOf or toString method, decimals call format on the
 * value, and date kinds go through a static formatter told which kind it receives. Platform
 * records and other value types are converted by toString-style calls, with a null literal passed
 * through untouched.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Class which holds the conversion rules for each type to go to Text.
 */
public class ToTextConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToTextConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(ILScalar scalar) {

		MethodCallExpr call = new MethodCallExpr();

		switch (scalar) {

		// String.valueOf(boolean) gives "true" or "false".
		case TRUEFALSE:

			call.setScope(new NameExpr("String"));
			call.setName("valueOf");
			call.addArgument(source);
			return call;

		// String.valueOf(char) gives a one-character string; for example, 'x' becomes "x".
		case CHARACTER:

			call.setScope(new NameExpr("String"));
			call.setName("valueOf");
			call.addArgument(source);
			return call;

		// Example: a source 42 becomes Integer.toString(42), which is "42".
		case INTEGER:

			call.setScope(new NameExpr("Integer"));
			call.setName("toString");
			call.addArgument(source);
			return call;

		// Double.toString keeps a decimal point, so 1.0 becomes "1.0" rather than "1".
		case DOUBLE:

			call.setScope(new NameExpr("Double"));
			call.setName("toString");
			call.addArgument(source);
			return call;

		case DECIMAL:

			call.setScope(source);
			call.setName("format");
			call.addArgument(new IntegerLiteralExpr("-1"));
			call.addArgument(new IntegerLiteralExpr("-1"));
			return call;

		case TEXT:
			return source;

		// The three date kinds share one formatter call and differ only in the PropertyInfo
		// constant that names the kind.
		case DATE:
			call.setScope(new NameExpr("PRStringFormat"));
			call.setName("bigDecimalToPega");
			call.addArgument(new NameExpr("PropertyInfo.TYPE_DATE"));
			call.addArgument(source);
			return call;

		case DATETIME:
			call.setScope(new NameExpr("PRStringFormat"));
			call.setName("bigDecimalToPega");
			call.addArgument(new NameExpr("PropertyInfo.TYPE_DATETIME"));
			call.addArgument(source);
			return call;

		case TIMEOFDAY:
			call.setScope(new NameExpr("PRStringFormat"));
			call.setName("bigDecimalToPega");
			call.addArgument(new NameExpr("PropertyInfo.TYPE_TIMEOFDAY"));
			call.addArgument(source);
			return call;

		default:
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType type) {
		// Records are matched by equality: a StringBuffer becomes toString(), a date record goes
		// through a date formatter, and a property collection goes through String.valueOf.
		// Anything else throws, with the type in the message.
		if (PlatformRecords.STRING_BUFFER.equals(type)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(source);
			call.setName("toString");
			return call;
		} else if (PlatformRecords.DATE_RECORD.equals(type)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(new NameExpr("PRDateFormat"));
			call.setName("formatInternalDateTime");
			call.addArgument(source);
			return call;
		} else if (PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(type)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(new NameExpr("String"));
			call.setName("valueOf");
			call.addArgument(source);
			return call;
		} else {
			throw new IllegalStateException("Cannot convert text to type: " + type);
		}
	}

	@Override
	public Expression visit(final ILValueType valueType) {
		// A null literal is returned as is, because null.toString() would not compile in the
		// generated code.
		if (source instanceof NullLiteralExpr) {
			return source;
		} else {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(source);
			call.setName("toString");
			return call;
		}
	}

}
