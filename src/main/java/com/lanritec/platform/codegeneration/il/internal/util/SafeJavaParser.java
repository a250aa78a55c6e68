package com.lanritec.platform.codegeneration.il.internal.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.TokenMgrException;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.UnsafeStringSecurityException;

/**
 * The idea of SafeJavaParser is
 *
 * - sanitize the input
 * - parse it to Java
 * - return the sanitized JavaParser object
 *
 */
public class SafeJavaParser {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Returns null for null input. Otherwise wraps the text in double quotes and parses it as a
	 * Java expression, accepting it only if the whole result is one string literal.
	 */
	public static StringLiteralExpr createStringLiteral(String aLiteral) {
		if (null == aLiteral)
			return null;

		try {
			// force the " at the beg and end
			Expression result = JavaParser.parseExpression("\""+aLiteral+"\"");

			// Ensure that the result is a "simple" string literal with no injected ending and code.
			if (result != null && result instanceof StringLiteralExpr) {
				// A quote inside aLiteral would end the literal early, so the parse yields some
				// other expression or fails; only a lone literal gets this far.
				return (StringLiteralExpr) result;
			}

		} catch (TokenMgrException e) {
			// just fall through

		} catch (Exception e) {
			// just fall through
		}

		// Every rejected or unparsable input ends here, so callers get either a literal or this
		// exception, never a partial result.
		throw new UnsafeStringSecurityException("Cannot create a StringLiteralExpr with " + aLiteral);
	}

	/**
	 * Rejects any name holding a control, quote or backslash character. The empty string passes
	 * the loop and is wrapped as is.
	 */
	public static NameExpr createNameExpr(String aName) {
		if (null == aName)
			return null;

		for (int iInput = 0; iInput < aName.length(); iInput++) {
			char cInput = aName.charAt(iInput);
			switch (cInput) {
				case '\r':   /* 00D -- carriage return */
				case '\n':   /* 00A -- line feed       */
				case '\f':   /* 00C -- form feed       */
				case '\t':   /* 009 -- tab             */
				case '\b':   /* 008 -- backspace       */
				case '"':    /* 022 -- double quote    */
				case '\'':   /* 027 -- single quote    */
				case '\\':     /* 134 -- backward slash  */
					// The message names only CR and LF, but any character in the case list above
					// reaches this throw.
					throw new UnsafeStringSecurityException("String with '\r' or '\n' is not allowed");
				default:
					break;
			}
		}

		NameExpr result = new NameExpr(aName);
		return result;
	}

}
