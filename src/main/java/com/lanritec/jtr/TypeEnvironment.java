/*
 * Finds a name split into parts, trying it as given and then folding trailing parts into
 * nested-class names; subclasses decide which names exist.
 */
package com.lanritec.jtr;

public abstract class TypeEnvironment {

	private static final String VERSION = "$Id: TypeEnvironment.java 188767 2016-04-21 18:45:55Z TaylorQuinn $";

	protected abstract boolean exists(String[] parts, int length);

	public String[] find(String[] name) {
		int end = name.length;
		if (!exists(name, end)) {
			if (end > 1) {
				String[] search = new String[end];
				System.arraycopy(name, 0, search, 0, end);

				// fold trailing parts into nested class names (Outer$Inner)
				while (end > 1) {
					// For [a, B, C] it tries a.B.C, then [a, B$C], then [a$B$C], returning null if
					// none exists.
					search[end - 2] += "$" + search[end - 1];
					end--;
					if (exists(search, end)) {
						name = new String[end];
						System.arraycopy(search, 0, name, 0, end);

						return name;
					}
				}
			}
			return null;
		}
		return name;
	}
}
