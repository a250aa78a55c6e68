/*
 * Generates pseudo-random ints from one int state, which each next() call scrambles with three
 * xor-shift steps; next(toRoof) folds that result into a smaller range.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class XorShift {
	public static final String VERSION = ModuleVersion.register("$Id: XorShift.java 0 2019-10-10 14:59:57Z - $");
	private int x = -1831433054;

	public XorShift(int x) {
		this.x = x;
	}
	
	public XorShift() {
		this.x = (int)System.currentTimeMillis();
	}
	
	public int next() {
		x ^= (x << 6);
		x ^= (x >>> 21);
		x ^= (x << 7);
		
		return x;
	}
	
	public int next(int toRoof) {
		// toRoof must not be zero, since the remainder would then throw ArithmeticException.
		return java.lang.Math.abs(next()) % toRoof;
	}
}
