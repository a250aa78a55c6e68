/*
 * Declares decimal operations carried out on java.math.BigDecimal values: arithmetic, conversion
 * from characters, and the string form. It also declares a get and set pair for the shared
 * context, held by name.
 */
package com.lanritec.ibm.icu.math;

import java.math.BigDecimal;

/**
 * Arithmetic on java.math.BigDecimal under a shared, named math context; divide uses the context
 * only when asked to.
 */
public interface IBigDecimal2JDK {

	String getMathContext(boolean aWithDescription);

	void setMathContext(String aMathContext);

	boolean getUseContextForDivide();

	/**
	 * Controls whether the two-argument divide applies the shared context; the other divide
	 * overloads take rounding, and scale, as int arguments.
	 */
	void setUseContextForDivide(boolean aValue);

	BigDecimal getBigDecimal(char[] inchars);

	BigDecimal getBigDecimal(char[] inchars, int offset, int length);

	BigDecimal abs(BigDecimal lhs);

	BigDecimal add(BigDecimal lhs, BigDecimal rhs);

	BigDecimal divide(BigDecimal lhs, BigDecimal rhs);

	BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int round);

	BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int scale, int round);

	BigDecimal multiply(BigDecimal lhs, BigDecimal rhs);

	BigDecimal negate(BigDecimal lhs);

	BigDecimal plus(BigDecimal lhs);

	BigDecimal remainder(BigDecimal lhs, BigDecimal rhs);

	BigDecimal subtract(BigDecimal lhs, BigDecimal rhs);

	String toString(BigDecimal lhs);
}
