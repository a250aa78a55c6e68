/*
 * Builds expressions that convert the visited source type to a date-time value, built as
 * BigDecimal expressions. Integer literals 0, 1 and 10 become BigDecimal constants through the
 * parent, and all other scalar sources reach handleNonConstantInteger. Date, time and decimal
 * sources pass through unchanged, while text, StringBuffer and date records each get their own
 * call.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaParserHelper;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Class which holds the conversion rules for each type to go to DateTime.
 */
public class ToDateTimeConverter extends AbstractToDecimalConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToDateTimeConverter(Expression source) {
		super(source);
	}

	@Override
	protected Expression handleNonConstantInteger(ILScalar scalar) {
		switch (scalar) {
		case TEXT:
			// Text is parsed by a static helper that takes a fixed name expression before the
			// source.
			return JavaParserHelper.createMethodCallExpr(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"),
					"parseStringAsDateTime", new NameExpr("pega"), source);
		case DATE:
		case DATETIME:
		case TIMEOFDAY:
			return source;
		case DECIMAL:
			return source;
		case INTEGER:
		case DOUBLE:
			return JavaParserHelper.createMethodCallExpr(new NameExpr("BigDecimal"), "valueOf", source);

		default:
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {

		// A StringBuffer becomes its toString() text, and a date record goes through a helper that
		// also takes the fixed name expression. Other records throw IllegalStateException.
		if (PlatformRecords.STRING_BUFFER.equals(platformRecordType)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(source);
			call.setName("toString");
			return call;
		} else if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			MethodCallExpr call = new MethodCallExpr();
			call.setScope(new NameExpr("com.lanritec.belvarex.priv.FUAUtil"));
			call.setName("convertDateAsBDDateTime");
			call.addArgument(new NameExpr("pega"));
			call.addArgument(source);
			return call;
		} else {
			throw new IllegalStateException();
		}
	}

}
