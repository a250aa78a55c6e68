/*
 * The general value type, with no constant form. VALUE is the shared instance used as the bound of
 * X in the LIST and GROUP templates.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents any value-type within the processor.
 */
public class ILValueType implements ILType {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	public static final ILValueType VALUE = new ILValueType();

	@Override
	public <T> ILConstantForm<T> getConstantForm() {
		return null;
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public String toString() {
		return "ILValueType[]";
	}
}
