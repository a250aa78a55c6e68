package com.lanritec.ibm.icu.math;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Implementation of the IBigDecimalJDK spi, using the MathContext class if available.
 * 
 */
public class BigDecimalJDK5Impl implements IBigDecimal2JDK {
	public final static String COPYRIGHT = "Copyright (c) 2007  Sample Vendor";
	public final static String VERSION = "$Id:$";

	private MathContext mMathContext = MathContext.UNLIMITED;
	private boolean mUseContextForDivide = false;

	/**
	 * getMathContext
	 * 
	 * @param aWithDescription
	 *            boolean
	 * @return String
	 */
	public String getMathContext(boolean aWithDescription) {
		String name = "unknown";
		// Matching is by identity against the four predefined contexts, so an equal but separately
		// built MathContext would still report "unknown".
		if (mMathContext == MathContext.UNLIMITED)
			name = "unlimited";
		else if (mMathContext == MathContext.DECIMAL128)
			name = "decimal128";
		else if (mMathContext == MathContext.DECIMAL64)
			name = "decimal64";
		else if (mMathContext == MathContext.DECIMAL32)
			name = "decimal32";
		if (aWithDescription && mMathContext != null) {
			name = new StringBuffer(name).append(" (").append(
					mMathContext.toString()).append(")").toString();
		}
		return name;
	}

	/**
	 * setMathContext
	 * 
	 * @param aMathContext
	 *            String
	 */
	public void setMathContext(String aMathContext) {
		// Unrecognised names, null included, leave the current context unchanged instead of
		// failing.
		if ("unlimited".equalsIgnoreCase(aMathContext)) {
			mMathContext = MathContext.UNLIMITED;
		} else if ("decimal128".equalsIgnoreCase(aMathContext)) {
			mMathContext = MathContext.DECIMAL128;
		} else if ("decimal64".equalsIgnoreCase(aMathContext)) {
			mMathContext = MathContext.DECIMAL64;
		} else if ("decimal32".equalsIgnoreCase(aMathContext)) {
			mMathContext = MathContext.DECIMAL32;
		}
	}

	/**
	 * getUseContextForDivide
	 * 
	 * @return boolean
	 */
	public boolean getUseContextForDivide() {
		// The flag alone is not enough: with UNLIMITED the divide methods take the plain JDK path,
		// so this reports what divide will actually do.
		if (mUseContextForDivide && mMathContext != MathContext.UNLIMITED) {
			return true;
		}
		return false;
	}

	/**
	 * setUseContextForDivide
	 * 
	 * @param aValue
	 *            boolean
	 */
	public void setUseContextForDivide(boolean aValue) {
		mUseContextForDivide = aValue;
	}

	/**
	 * getBigDecimal
	 * 
	 * @param inchars
	 *            char[]
	 * @return BigDecimal
	 */
	public BigDecimal getBigDecimal(char[] inchars) {
		return new BigDecimal(inchars);
	}

	/**
	 * getBigDecimal
	 * 
	 * @param inchars
	 *            char[]
	 * @param offset
	 *            int
	 * @param length
	 *            int
	 * @return BigDecimal
	 */
	public BigDecimal getBigDecimal(char[] inchars, int offset, int length) {
		return new BigDecimal(inchars, offset, length);
	}

	/**
	 * abs
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal abs(BigDecimal lhs) {
		return lhs.abs(mMathContext);
	}

	/**
	 * add
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal add(BigDecimal lhs, BigDecimal rhs) {
		return lhs.add(rhs, mMathContext);
	}

	/**
	 * divide
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal divide(BigDecimal lhs, BigDecimal rhs) {
		// With UNLIMITED, divide(rhs, mMathContext) and divide(rhs) both throw ArithmeticException
		// on a non-terminating quotient such as 1/3, so the context is only worth passing when it
		// limits precision.
		if (mUseContextForDivide && mMathContext != MathContext.UNLIMITED) {
			return lhs.divide(rhs, mMathContext);
		} else {
			return lhs.divide(rhs);
		}
	}

	/**
	 * divide
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @param round
	 *            int
	 * @return BigDecimal
	 */
	public BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int round) {
		// With the context in use, the caller's rounding mode is ignored and the context's own
		// precision and rounding apply instead.
		if (mUseContextForDivide && mMathContext != MathContext.UNLIMITED) {
			return lhs.divide(rhs, mMathContext);
		} else {
			// round is a legacy BigDecimal rounding constant and the result keeps lhs's scale,
			// e.g. 10/3 with ROUND_HALF_UP gives 3.
			return lhs.divide(rhs, round);
		}
	}

	/**
	 * divide
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @param scale
	 *            int
	 * @param round
	 *            int
	 * @return BigDecimal
	 */
	public BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int scale,
			int round) {
		// When the context applies, both scale and round are ignored, so the result's scale
		// follows the context's precision rather than the caller's request.
		if (mUseContextForDivide && mMathContext != MathContext.UNLIMITED) {
			return lhs.divide(rhs, mMathContext);
		} else {
			return lhs.divide(rhs, scale, round);
		}
	}

	/**
	 * multiply
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal multiply(BigDecimal lhs, BigDecimal rhs) {
		return lhs.multiply(rhs, mMathContext);
	}

	/**
	 * negate
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal negate(BigDecimal lhs) {
		return lhs.negate(mMathContext);
	}

	/**
	 * plus
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal plus(BigDecimal lhs) {
		return lhs.plus(mMathContext);
	}

	/**
	 * remainder
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal remainder(BigDecimal lhs, BigDecimal rhs) {
		return lhs.remainder(rhs, mMathContext);
	}

	/**
	 * subtract
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @param rhs
	 *            BigDecimal
	 * @return BigDecimal
	 */
	public BigDecimal subtract(BigDecimal lhs, BigDecimal rhs) {
		return lhs.subtract(rhs, mMathContext);
	}

	/**
	 * toString
	 * 
	 * @param lhs
	 *            BigDecimal
	 * @return String
	 */
	public String toString(BigDecimal lhs) {
		// toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000.
		return lhs.toPlainString();
	}

}
