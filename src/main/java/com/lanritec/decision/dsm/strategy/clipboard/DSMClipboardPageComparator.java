/*
 * Orders clipboard pages by a list of properties, taking one key after another until two pages
 * differ. For each key, the type code of the first page's property selects a date, double,
 * integer, BigDecimal, boolean or string comparison. The matching direction flag can then flip the
 * sign of the result. The two arrays line up by index, and orders must have at least as many
 * entries as propertyNames or compare throws ArrayIndexOutOfBoundsException.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Comparator;

class DSMClipboardPageComparator implements Comparator<ClipboardPage> {
	public static final String COPYRIGHT =

			"Copyright (c) 2016  Example Vendor Ltd.";

	public static final String VERSION = ModuleVersion
			.register("$Id: DSMClipboardPageComparator.java 0 2019-10-10 14:59:39Z - $");

	private String[] propertyNames;
	/**
	 * Holds 1 or -1 per key, built from the boolean flags, while the propertyNames array is kept
	 * as passed rather than copied.
	 */
	private int[] orders;

	DSMClipboardPageComparator(String[] propertyNames, boolean[] orders) {
		this.propertyNames = propertyNames;
		this.orders = new int[orders.length];

		// 1 keeps the natural order, -1 reverses it
		for (int i = 0; i < orders.length; i++)
			this.orders[i] = orders[i] ? 1 : -1;

	}

	@Override
	public int compare(ClipboardPage c1, ClipboardPage c2) {
		// With no property names the loop never runs and every pair of pages compares as equal.
		int retval = 0;

		// A later key is consulted only while all earlier keys tie: with keys {A, B} and orders
		// {true, false}, A ties at 0, B gives -1 for integers 3 versus 5, and the sign flip turns
		// that into 1.
		for (int i = 0; retval == 0 && i < propertyNames.length; i++) {
			String propertyName = propertyNames[i];
			char propertyType = c1.getProperty(propertyName).getType();

			// the type of the left page's property decides how both values are compared
			switch (propertyType) {
			case 'C':
				retval = c1.getProperty(propertyName).toDate().compareTo(c2.getProperty(propertyName).toDate());
				break;
			case 'D':
				retval = c1.getProperty(propertyName).toDate().compareTo(c2.getProperty(propertyName).toDate());
				break;
			case 'E':
				retval = Double.compare(c1.getProperty(propertyName).toDouble(), c2.getProperty(propertyName).toDouble());
				break;
			case 'H':
				retval = c1.getProperty(propertyName).toString().compareTo(c2.getProperty(propertyName).toString());
				break;
			case 'I':
				retval = c1.getProperty(propertyName).toString().compareTo(c2.getProperty(propertyName).toString());
				break;
			case 'M':
				retval = c1.getProperty(propertyName).toDate().compareTo(c2.getProperty(propertyName).toDate());
				break;
			case 'N':
				retval = Integer.compare(c1.getProperty(propertyName).toInteger(),
						c2.getProperty(propertyName).toInteger());
				break;
			case 'P':
				retval = c1.getProperty(propertyName).toString().compareTo(c2.getProperty(propertyName).toString());
				break;
			case 'R':
				retval = c1.getProperty(propertyName).toBigDecimal()
						.compareTo(c2.getProperty(propertyName).toBigDecimal());
				break;
			case 'S':
				retval = Boolean.compare(c1.getProperty(propertyName).toBoolean(),
						c2.getProperty(propertyName).toBoolean());
				break;
			case 'T':
				retval = c1.getProperty(propertyName).toString().compareTo(c2.getProperty(propertyName).toString());
				break;
			// Any type code not listed above falls back to comparing the string forms.
			default:
				retval = c1.getProperty(propertyName).toString().compareTo(c2.getProperty(propertyName).toString());
			}

			retval *= orders[i];

		}
		return retval;
	}
}
