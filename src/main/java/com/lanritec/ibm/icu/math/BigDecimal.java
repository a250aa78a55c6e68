/*
 * Wraps a java.math.BigDecimal, delegating arithmetic, comparison and conversion to it and
 * rewrapping each result. A class-wide MathContext, UNLIMITED unless a system property read at
 * class load or a setter changes it, is applied by abs, multiply, negate, plus, remainder and
 * subtract, while add, max, min, setScale and the point moves ignore it. Division uses that
 * context only when the divide flag is on and the context is not UNLIMITED; otherwise it rounds to
 * a fixed scale. The context and flag are static, so changing them affects every instance in the
 * JVM.
 */
package com.lanritec.ibm.icu.math;

import java.io.Serializable;
import java.math.BigInteger;

public class BigDecimal
extends Number
implements Serializable, Comparable {

	private static final String VERSION = "$Id: BigDecimal.java 51369 2013-04-09 13:52:10Z AlexSample $";

	private static final long serialVersionUID = 6108874887143696463L;

	private static java.math.MathContext mMathContext;

	private static boolean mUseContextForDivide;

	// defaults, optionally overridden by system properties
	static {

		mMathContext = java.math.MathContext.UNLIMITED;
		mUseContextForDivide = false;

		// An unrecognised property value leaves UNLIMITED in place, because setMathContext(String)
		// ignores unknown names.
		String strUseContext = System.getProperty("com.lanritec.ibm.icu.math.usemathcontext");

		if (strUseContext != null) {
			setMathContext(strUseContext);
			String actualMathContext = BigDecimal.getMathContext(true);
			System.out.println("BigDecimal using MathContext: " + actualMathContext);
		}

		strUseContext = System.getProperty("com.lanritec.ibm.icu.math.usemathcontextfordivide");
		// Only "true", in any case, turns the flag on; any other value that is present turns it
		// off, and an absent property leaves it false.
		boolean useContext = (strUseContext == null) ? false : "true".equalsIgnoreCase(strUseContext);

		if (strUseContext != null) {
			setUseContextForDivide(useContext);
			boolean actualUsing = BigDecimal.getUseContextForDivide();
			System.out.println("BigDecimal " + (actualUsing ? "" : "NOT ") + "using MathContext for divide operations");
		}

	}

	/**
	 * Names are found by identity against the four JDK constants, so a context built with the same
	 * settings as DECIMAL128 but not that instance reports "unknown".
	 */
	public static String getMathContext(boolean aWithDescription) {
		String name = "unknown";
		if (mMathContext == java.math.MathContext.UNLIMITED) {
			name = "unlimited";
		}
		else if (mMathContext == java.math.MathContext.DECIMAL128) {
			name = "decimal128";
		}
		else if (mMathContext == java.math.MathContext.DECIMAL64) {
			name = "decimal64";
		}
		else if (mMathContext == java.math.MathContext.DECIMAL32) {
			name = "decimal32";
		}
		if (aWithDescription && (mMathContext != null)) {
			name = name + " (" + mMathContext.toString() + ")";
		}
		return name;
	}

	/**
	 * Null and unrecognised names leave the current context unchanged.
	 */
	public static void setMathContext(String aMathContext) {
		if ("unlimited".equalsIgnoreCase(aMathContext)) {
			mMathContext = java.math.MathContext.UNLIMITED;
		}
		else if ("decimal128".equalsIgnoreCase(aMathContext)) {
			mMathContext = java.math.MathContext.DECIMAL128;
		}
		else if ("decimal64".equalsIgnoreCase(aMathContext)) {
			mMathContext = java.math.MathContext.DECIMAL64;
		}
		else if ("decimal32".equalsIgnoreCase(aMathContext)) {
			mMathContext = java.math.MathContext.DECIMAL32;
		}
	}

	public static void setMathContext(MathContext aMathContext) {
		mMathContext = aMathContext.getMathContext();
	}

	public static void setMathContext(java.math.MathContext aMathContext) {
		mMathContext = aMathContext;
	}

	public static java.math.MathContext getJavaMathContext() {
		return mMathContext;
	}

	public static boolean getUseContextForDivide() {
		// With UNLIMITED the flag has no effect, so division stays on the scale-based paths, where
		// 1 divided by 3 at scale 0 gives 0 instead of failing on a non-terminating quotient.
		return mUseContextForDivide && (mMathContext != java.math.MathContext.UNLIMITED);
	}

	public static void setUseContextForDivide(boolean aValue) {
		mUseContextForDivide = aValue;
	}

	private java.math.BigDecimal mJDKImpl;

	public java.math.BigDecimal getJDKImpl() {
		return mJDKImpl;
	}

	/**
	 * Keeps the given reference itself; a null passes here and surfaces later as a
	 * NullPointerException in the first delegated call.
	 */
	public BigDecimal(java.math.BigDecimal aDecimal) {
		mJDKImpl = aDecimal;
	}

	public BigDecimal(BigInteger bi) {
		mJDKImpl = new java.math.BigDecimal(bi);
	}

	public BigDecimal(BigInteger bi, int scale) {
		mJDKImpl = new java.math.BigDecimal(bi, scale);
	}

	public BigDecimal(char[] inchars) {
		mJDKImpl = new java.math.BigDecimal(inchars);
	}

	public BigDecimal(char[] inchars, int offset, int length) {
		mJDKImpl = new java.math.BigDecimal(inchars, offset, length);
	}

	/**
	 * Takes the exact binary value of the double, so 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625; valueOf(double) goes through
	 * Double.toString and gives 0.1.
	 */
	public BigDecimal(double num) {
		mJDKImpl = new java.math.BigDecimal(num);
	}

	public BigDecimal(int num) {
		mJDKImpl = java.math.BigDecimal.valueOf(num);
	}

	public BigDecimal(long num) {
		mJDKImpl = java.math.BigDecimal.valueOf(num);
	}

	public BigDecimal(String string) {
		mJDKImpl = new java.math.BigDecimal(string);
	}

	public BigDecimal abs() {
		return new BigDecimal(mJDKImpl.abs(mMathContext));
	}

	public BigDecimal add(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.add(rhs.mJDKImpl));
	}

	public int compareTo(BigDecimal rhs) {
		return mJDKImpl.compareTo(rhs.mJDKImpl);
	}

	/**
	 * Without the context, the quotient keeps this value's scale, rounded half up: 10 divided by 4
	 * at scale 0 gives 3.
	 */
	public BigDecimal divide(BigDecimal rhs) {
		if (getUseContextForDivide()) {
			return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, mMathContext));
		}
		return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, java.math.BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * Here round is a rounding mode and the scale is this value's scale; both are bypassed when
	 * the context is in use.
	 */
	public BigDecimal divide(BigDecimal rhs, int round) {
		if (getUseContextForDivide()) {
			return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, mMathContext));
		}
		return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, round));
	}

	/**
	 * When the shared context applies, the requested scale and rounding are ignored.
	 */
	public BigDecimal divide(BigDecimal rhs, int scale, int round) {
		if (getUseContextForDivide()) {
			return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, mMathContext));
		}
		return new BigDecimal(mJDKImpl.divide(rhs.mJDKImpl, scale, round));
	}

	/**
	 * The context's digits become the scale, the count of places after the point, so with 2 digits
	 * 1 divided by 3 yields 0.33.
	 */
	public BigDecimal divide(BigDecimal rhs, MathContext set) {
		return divide(rhs, set.getDigits(), set.getRoundingMode());
	}

	public BigDecimal max(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.max(rhs.mJDKImpl));
	}

	public BigDecimal min(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.min(rhs.mJDKImpl));
	}

	public BigDecimal multiply(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.multiply(rhs.mJDKImpl, mMathContext));
	}

	public BigDecimal negate() {
		return new BigDecimal(mJDKImpl.negate(mMathContext));
	}

	public BigDecimal plus() {
		return new BigDecimal(mJDKImpl.plus(mMathContext));
	}

	public BigDecimal remainder(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.remainder(rhs.mJDKImpl, mMathContext));
	}

	public BigDecimal subtract(BigDecimal rhs) {
		return new BigDecimal(mJDKImpl.subtract(rhs.mJDKImpl, mMathContext));
	}

	/**
	 * Any other type, null included, throws ClassCastException.
	 */
	public int compareTo(Object rhsobj) {
		if (rhsobj instanceof BigDecimal) {
			return mJDKImpl.compareTo(((BigDecimal)rhsobj).mJDKImpl);
		}
		else if (rhsobj instanceof java.math.BigDecimal) {
			return mJDKImpl.compareTo((java.math.BigDecimal)rhsobj);
		}
		throw new ClassCastException();
	}

	public double doubleValue() {
		return mJDKImpl.doubleValue();
	}

	/**
	 * Delegated equality also compares scale, so 2.0 and 2.00 are unequal even though compareTo
	 * returns 0.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		BigDecimal other = (BigDecimal)obj;
		return mJDKImpl.equals(other.mJDKImpl);
	}

	public float floatValue() {
		return mJDKImpl.floatValue();
	}

	/**
	 * With after of -1 the value is printed as is; otherwise it is rounded half up to after
	 * places, so 1.005 with after 2 prints 1.01.
	 */
	public String format(int before, int after) {
		if (after == -1) {
			return toString();
		}
		if (after >= 0) {
			BigDecimal val = setScale(after, ROUND_HALF_UP);
			return val.toString();
		}
		throw new IllegalArgumentException("Bad argument: \"after\" must be >= -1");
	}

	public int hashCode() {
		return mJDKImpl.hashCode();
	}

	public int intValue() {
		return mJDKImpl.intValue();
	}

	public long longValue() {
		return mJDKImpl.longValue();
	}

	public BigDecimal movePointLeft(int n) {
		return new BigDecimal(mJDKImpl.movePointLeft(n));
	}

	public BigDecimal movePointRight(int n) {
		return new BigDecimal(mJDKImpl.movePointRight(n));
	}

	public int scale() {
		return mJDKImpl.scale();
	}

	/**
	 * Throws ArithmeticException if lowering the scale would drop nonzero digits, for example 1.25
	 * to scale 1.
	 */
	public BigDecimal setScale(int scale) {
		return new BigDecimal(mJDKImpl.setScale(scale));
	}

	public BigDecimal setScale(int scale, int round) {
		return new BigDecimal(mJDKImpl.setScale(scale, round));
	}

	public int signum() {
		return mJDKImpl.signum();
	}

	public java.math.BigDecimal toBigDecimal() {
		return mJDKImpl;
	}

	public BigInteger toBigInteger() {
		return mJDKImpl.toBigInteger();
	}

	/**
	 * Plain notation never uses an exponent, so a value of 1E+3 prints as 1000.
	 */
	public String toString() {
		return mJDKImpl.toPlainString();
	}

	public BigInteger unscaledValue() {
		return mJDKImpl.unscaledValue();
	}

	/**
	 * These shared instances are what valueOf(long, int) hands out for 0, 1 and 10.
	 */
	public static final BigDecimal ZERO = new BigDecimal(0L);

	public static final BigDecimal ONE = new BigDecimal(1L);

	public static final BigDecimal TEN = new BigDecimal(10L);

	public static BigDecimal valueOf(double dub) {
		return new BigDecimal(Double.toString(dub));
	}

	public static BigDecimal valueOf(long lint) {
		return valueOf(lint, 0);
	}

	/**
	 * Scale pads the whole number with zeros rather than marking lint as unscaled, so valueOf(5,
	 * 2) gives 5.00, not 0.05; raising the scale never needs rounding, and a negative scale throws
	 * NumberFormatException.
	 */
	public static BigDecimal valueOf(long lint, int scale) {
		BigDecimal res = null;

		if (lint == 0)
			res = ZERO;
		else if (lint == 1)
			res = ONE;
		else if (lint == 10)
			res = TEN;
		else
			res = new BigDecimal(lint);

		if (scale == 0)
			return res;
		if (scale < 0) {
			throw new NumberFormatException("Negative scale: " + scale);
		}
		else {
			res = res.setScale(scale);
			return res;
		}
	}

	/**
	 * The same int codes as the JDK class, so they pass straight through to setScale and divide.
	 */
	public static final int ROUND_CEILING = java.math.BigDecimal.ROUND_CEILING;
	public static final int ROUND_DOWN = java.math.BigDecimal.ROUND_DOWN;
	public static final int ROUND_FLOOR = java.math.BigDecimal.ROUND_FLOOR;
	public static final int ROUND_HALF_DOWN = java.math.BigDecimal.ROUND_HALF_DOWN;
	public static final int ROUND_HALF_EVEN = java.math.BigDecimal.ROUND_HALF_EVEN;
	public static final int ROUND_HALF_UP = java.math.BigDecimal.ROUND_HALF_UP;
	public static final int ROUND_UNNECESSARY = java.math.BigDecimal.ROUND_UNNECESSARY;
	public static final int ROUND_UP = java.math.BigDecimal.ROUND_UP;

}
