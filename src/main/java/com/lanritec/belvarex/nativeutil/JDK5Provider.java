/*
 * Supplies NanoTimer readings from System.nanoTime, at 1,000,000,000 ticks per second. The
 * constructor first looks up the nanoTime method on System by reflection, and turns any failure
 * into a RuntimeException.
 */
package com.lanritec.belvarex.nativeutil;

class JDK5Provider implements NanoTimer {
	public final static String COPYRIGHT = "Copyright (c) 2006  Sample Vendor";
	public final static String VERSION = "$Id: JDK5Provider.java,v 1.1 2006/05/29 15:48:22 devuser Exp $";

	// Fails if System.nanoTime is not available on this JVM
	JDK5Provider() {
		try {
			Class c = systemClass;
			if (c == null) {
				try {
					c = Class.forName("java.lang.System");
				}
				catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				systemClass = c;
			}
			// Only the lookup matters: if the method is absent, the NoSuchMethodException it
			// throws is wrapped by the catch below.
			c.getMethod("nanoTime");
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public long nanoTime() {
		return System.nanoTime();
	}
	
	public long getFrequency() {
		return 1000000000L;
	}
	
	public int getPrecision() {
		return 9;
	}
	
	/**
	 * Shared by all instances once set, so later constructors skip Class.forName.
	 */
	static Class systemClass;
}
