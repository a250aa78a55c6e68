/*
 * Lists the primitive types plus void, each with its Java keyword and a one-letter code.
 */
package com.lanritec.jtr.types;

import com.lanritec.jtr.Type;

public enum Primitive implements Type {
	BYTE("byte",'B'),
	CHAR("char",'C'),
	DOUBLE("double",'D'),
	FLOAT("float",'F'),
	INT("int",'I'),
	LONG("long",'J'),
	SHORT("short",'S'),
	BOOLEAN("boolean",'Z'),
	VOID("void",'V');

	private final String javaName;
	private final char binName;

	Primitive(String javaName, char binName) {
		this.javaName = javaName;
		this.binName = binName;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	/**
	 * Signature and descriptor both write the same single letter, so INT gives "I" in both, while
	 * buildQualified gives "int".
	 */
	@Override
	public void buildSignature(StringBuilder b) {
		b.append(binName);
	}

	@Override
	public void buildDescriptor(StringBuilder b) {
		b.append(binName);
	}

	@Override
	public void buildQualified(StringBuilder b) {
		b.append(javaName);
	}
}
