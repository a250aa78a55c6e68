/*
 * Builds Java expressions that turn a value of the visited source type into a boolean. Text is
 * interpreted through a helper on a tools object, and numbers become a test against zero. Boolean
 * and character values pass through unchanged. Among platform records, only a StringBuffer is
 * handled, by calling its toString method.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

/**
 * Class which holds the conversion rules for each type to go to Boolean.
 */
public class ToBooleanConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToBooleanConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(ILScalar scalar) {

		// Filled in only by the TEXT and DECIMAL branches; the other branches leave it unused.
		MethodCallExpr call = new MethodCallExpr();

		switch (scalar) {
		case TEXT:
			call.setScope(new NameExpr("tools"));
			call.setName("interpretBoolean");
			call.addArgument(source);
			return call;

		case INTEGER:
			// For a source a + b this builds ((a + b) != 0 ? true : false); enclosing the source
			// keeps the comparison from binding to only part of an operator expression.
			EnclosedExpr enclosedSource = new EnclosedExpr(source);
			BinaryExpr comparison = new BinaryExpr(enclosedSource, new IntegerLiteralExpr("0"),
					BinaryExpr.Operator.NOT_EQUALS);
			EnclosedExpr enclosedComparison = new EnclosedExpr(comparison);
			ConditionalExpr ternary = new ConditionalExpr(enclosedComparison, new BooleanLiteralExpr(true),
					new BooleanLiteralExpr(false));
			EnclosedExpr enclosedTernary = new EnclosedExpr(ternary);
			return enclosedTernary;
			
		case DECIMAL:
			// A DECIMAL source becomes (source.compareTo(BigDecimal.ZERO) != 0); compareTo ignores
			// scale, so 0.00 is equal to ZERO and yields false.
			call.setScope(source);
			call.setName("compareTo");
			call.addArgument(new FieldAccessExpr(new NameExpr("BigDecimal"), "ZERO"));
			BinaryExpr decimalComparison = new BinaryExpr(call, new IntegerLiteralExpr("0"),
					BinaryExpr.Operator.NOT_EQUALS);
			EnclosedExpr enclosedExpr = new EnclosedExpr(decimalComparison);
			return enclosedExpr;

		case DOUBLE:
			// Same shape as INTEGER but compared against 0.0; under Java's rules -0.0 yields
			// false, and NaN yields true because NaN != 0.0 holds.
			EnclosedExpr enclosedDoubleSource = new EnclosedExpr(source);
			BinaryExpr doubleComparison = new BinaryExpr(enclosedDoubleSource, new DoubleLiteralExpr("0.0"),
					BinaryExpr.Operator.NOT_EQUALS);
			EnclosedExpr enclosedDoubleComparison = new EnclosedExpr(doubleComparison);
			ConditionalExpr doubleTernary = new ConditionalExpr(enclosedDoubleComparison, new BooleanLiteralExpr(true),
					new BooleanLiteralExpr(false));
			EnclosedExpr enclosedDoubleTernary = new EnclosedExpr(doubleTernary);
			return enclosedDoubleTernary;
			
		case CHARACTER:
		case TRUEFALSE:
			// Boolean and character sources are returned as they stand, without any wrapping
			// expression.
			return source;
			
		default:
			// Any other source scalar, such as DATE, has no boolean conversion.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		MethodCallExpr call = new MethodCallExpr();
		// Platform records are matched by the name of their platform type; only "StringBuffer" is
		// handled, producing source.toString().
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
