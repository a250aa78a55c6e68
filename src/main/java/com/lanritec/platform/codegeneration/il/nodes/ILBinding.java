/*
 * Holds a name of any type T together with a declared type and a value expression, all fixed at
 * construction. It has no accept method, so ILVisitor does not dispatch on it directly.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * A named, typed value binding.
 */
public class ILBinding<T> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression value;
	private final ILType type;
	private final T name;



	public ILBinding(ILType type, T name, ILExpression value) {
		super();
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public ILExpression getValue() {
		return value;
	}

    public T getName() { return name; }

    public ILType getType() {
        return type;
    }

	@Override
	public String toString() {
		return String.format("ILBinding[value=%s, type=%s, name=%s]", value, type, name);
	}
}
