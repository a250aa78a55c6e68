/*
 * A named class or interface type with type arguments, written as a generic signature, an erased
 * descriptor or a Java-style name.
 */
package com.lanritec.jtr.types;

import com.lanritec.jtr.Type;

import java.util.List;

public class ReferenceType extends Name implements Type {
	private final List<TypeParameter> parameters;


	public ReferenceType(String[] name, List<TypeParameter> parameters) {
		super(name);
		this.parameters = parameters;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	/**
	 * Argument signatures are appended back to back with no separator, and the angle brackets
	 * appear only when there is at least one argument.
	 */
	@Override
	public void buildSignature(StringBuilder b) {
		b.append('L');
		buildBinName(b);
		if(!parameters.isEmpty()) {
			b.append('<');
			for(TypeParameter t : parameters)
				t.buildSignature(b);
			b.append('>');
		}
		b.append(';');
	}

	/**
	 * The descriptor leaves out type arguments, so java.util.List gives "Ljava/util/List;"
	 * whatever its arguments are.
	 */
	@Override
	public void buildDescriptor(StringBuilder b) {
		b.append('L');
		buildBinName(b);
		b.append(';');
	}

	@Override
	public void buildQualified(StringBuilder b) {
		buildJavaName(b);
		if(!parameters.isEmpty()) {
			b.append('<');
			parameters.get(0).buildQualified(b);
			for(int i = 1; i < parameters.size(); i++) {
				b.append(", ");
				parameters.get(i).buildQualified(b);
			}
			b.append('>');
		}
	}
}
