/*
 * Renders one Type as signature, descriptor or qualified text, each call filling a fresh
 * StringBuilder through the Type's matching build method.
 */
package com.lanritec.jtr;

public class TypeNameExtractor {

	private final Type type;

	public TypeNameExtractor(Type type) {
		this.type = type;
	}

	public String getSignature() {
		StringBuilder b = new StringBuilder();
		type.buildSignature(b);
		return b.toString();
	}

	public String getDescriptor() {
		StringBuilder b = new StringBuilder();
		type.buildDescriptor(b);
		return b.toString();
	}

	public String getQualified() {
		StringBuilder b = new StringBuilder();
		type.buildQualified(b);
		return b.toString();
	}

}
