/*
 * Holds a dotted name as a non-empty array of parts and writes it with '/' separators for the
 * binary form or '.' for the Java form.
 */
package com.lanritec.jtr.types;

import com.google.common.base.Preconditions;

public abstract class Name {
	protected final String[] parts;

	protected Name(String[] parts) {
		Preconditions.checkArgument(parts.length > 0, "Types must be non-zero in length");
		this.parts = parts;
	}

	public String getSimpleName() {
		return parts[parts.length - 1];
	}

	public String[] getParts() {
		return parts;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		buildJavaName(builder);
		return builder.toString();
	}

	public void buildBinName(StringBuilder b) {
		buildName(b, '/');
	}

	public void buildJavaName(StringBuilder b) {
		buildName(b, '.');
	}

	/**
	 * Parts {java, lang, String} give "java/lang/String" or "java.lang.String"; the first part is
	 * written without a separator.
	 */
	private void buildName(StringBuilder b, char separator) {
		b.append(parts[0]);
		for(int i = 1; i < parts.length; i++)
			b.append(separator).append(parts[i]);
	}
}
