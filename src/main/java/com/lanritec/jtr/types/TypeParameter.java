/*
 * Holds one type argument and writes it either in JVM signature form or in source form. Each
 * builder picks a prefix from the wildcard kind, then hands the bound to the Type.
 */
package com.lanritec.jtr.types;

import com.lanritec.jtr.Type;

/**
 * A type argument of a parameterized type: a plain type, the unbounded wildcard "?" (which has
 * no type), or a wildcard bounded above ("? extends T") or below ("? super T").
 */
public class TypeParameter {

	public enum Wildcard {
		NONE, ANY, UPPER, LOWER
	}

	private final Type type;
	private final Wildcard wildcard;

	public TypeParameter(Type type, Wildcard wildcard) {
		this.type = type;
		this.wildcard = wildcard;
	}

	public Type getType() {
		return type;
	}

	public Wildcard getWildcard() {
		return wildcard;
	}

	/**
	 * Signature form: "*" for "?", '+' before an upper bound and '-' before a lower bound, so
	 * "? extends Number" gives "+Ljava/lang/Number;".
	 */
	public void buildSignature(StringBuilder b) {
		// ANY returns before the type is used, because "?" carries no type. NONE adds no prefix,
		// so the type is written as it is.
		switch (wildcard) {
			case ANY:
				b.append('*');
				return;
			case UPPER:
				b.append('+');
				break;
			case LOWER:
				b.append('-');
				break;
			default:
				break;
		}
		type.buildSignature(b);
	}

	public void buildQualified(StringBuilder b) {
		switch (wildcard) {
			case ANY:
				b.append('?');
				return;
			case UPPER:
				b.append("? extends ");
				break;
			case LOWER:
				b.append("? super ");
				break;
			default:
				break;
		}
		// Example: LOWER with Integer writes "? super " followed by the type's qualified form.
		type.buildQualified(b);
	}
}
