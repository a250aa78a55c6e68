/*
 * Pairs an element type with a dimension count; the signature and descriptor forms put one '[' per
 * dimension before the element, while the Java-style qualified form appends "[]" per dimension
 * after it.
 */
package com.lanritec.jtr.types;

import com.lanritec.jtr.Type;

public class ArrayType implements Type {
	private final Type type;
	private final int dim;

	public ArrayType(Type type, int dim) {
		this.type = type;
		this.dim = dim;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public void buildSignature(StringBuilder b) {
		buildBinDim(b);
		type.buildSignature(b);
	}

	@Override
	public void buildDescriptor(StringBuilder b) {
		buildBinDim(b);
		type.buildDescriptor(b);
	}

	@Override
	public void buildQualified(StringBuilder b) {
		type.buildQualified(b);
		buildJavaDim(b);
	}

	/**
	 * With dim 2 over INT, buildDescriptor writes "[[I"; a dim of 0 adds nothing.
	 */
	private void buildBinDim(StringBuilder b) {
		for(int i = 0; i < dim; i++)
			b.append('[');
	}

	private void buildJavaDim(StringBuilder b) {
		for(int i = 0; i < dim; i++)
			b.append("[]");
	}
}
