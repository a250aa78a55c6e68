package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaParserHelper;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 * A converter builder that handles integer numbers so that
 * <ul>
 * <li>0 becomes BigDecimal.ZERO</li>
 * <li>1 becomes BigDecimal.ONE</li>
 * <li>10 becomes BigDecimal.TEN</li>
 * </ul>
 * and passes all other values to {@link #handleNonConstantInteger(ILScalar)}.
 */
public abstract class AbstractToDecimalConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public AbstractToDecimalConverter(final Expression source) {
		super(source);
	}

	@Override
	public final Expression visit(final ILScalar scalar) {

		// Only integer literals get the shortcut; any other expression, including a literal like
		// "2" or a non-integer literal, goes on to handleNonConstantInteger.
		if (source instanceof IntegerLiteralExpr) {
			IntegerLiteralExpr sourceExpr = (IntegerLiteralExpr) source;
			String value = sourceExpr.getValue();
			// The literal text is compared as written, so "0" maps to BigDecimal.ZERO but a
			// spelling such as "00" or "0x0" does not.
			if ("0".equals(value)) {
				return JavaParserHelper.createFieldAccessExpr(new NameExpr("BigDecimal"), "ZERO");
			}
			if ("1".equals(value)) {
				return JavaParserHelper.createFieldAccessExpr(new NameExpr("BigDecimal"), "ONE");
			}
			if ("10".equals(value)) {
				return JavaParserHelper.createFieldAccessExpr(new NameExpr("BigDecimal"), "TEN");
			}
		} 

		// This also runs for every scalar kind other than an integer literal source, not only for
		// integers.
		return handleNonConstantInteger(scalar);

	}

	/**
	 * Handles all values that are not one of the integer constants above.
	 * 
	 * @param scalar
	 */
	protected abstract Expression handleNonConstantInteger(ILScalar scalar);

}
