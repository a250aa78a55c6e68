/*
 * Holds an immutable pair of precision and rounding mode, checked when built. The int rounding
 * mode is converted to java.math.RoundingMode on every call of getMathContext and toString.
 */
package com.lanritec.ibm.icu.math;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * Digits and rounding mode for BigDecimal arithmetic, expressed with the BigDecimal.ROUND_*
 * constants; getMathContext gives the java.math form the wrapped JDK values use.
 */
public final class MathContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int digits;

	private final int roundingMode;

	public MathContext(int setdigits) {
		// Defaults the rounding mode to ROUND_HALF_UP; e.g. new MathContext(5) prints digits=5
		// roundingMode=HALF_UP.
		this(setdigits, BigDecimal.ROUND_HALF_UP);
	}

	public MathContext(int setdigits, int setroundingmode) {
		// Zero passes this check; only negative digits throw.
		if (setdigits < 0) {
			throw new IllegalArgumentException("Digits too small: " + setdigits);
		}
		// valueOf rejects anything that is not one of the ROUND_* constants.
		RoundingMode.valueOf(setroundingmode);
		digits = setdigits;
		roundingMode = setroundingmode;
	}

	public int getDigits() {
		return digits;
	}

	public int getRoundingMode() {
		return roundingMode;
	}

	/**
	 * 0 digits means unlimited precision, as in java.math.MathContext.
	 */
	public java.math.MathContext getMathContext() {
		return new java.math.MathContext(digits, RoundingMode.valueOf(roundingMode));
	}

	public String toString() {
		return "digits=" + digits + " roundingMode=" + RoundingMode.valueOf(roundingMode);
	}
}
