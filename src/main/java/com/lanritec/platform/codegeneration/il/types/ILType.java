package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Any type within the processor extends this interface and is resolvable using
 * the {@link ILTypeVisitor} interface.
 */
public interface ILType {
	String VERSION = ModuleVersion.register("$Id:$");

	<T> ILConstantForm<T> getConstantForm();

	<V> V accept(ILTypeVisitor<V> visitor);
}
