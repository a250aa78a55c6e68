/*
 * Orders the constants of one scalar kind and hands each constant to the matching visitor
 * overload.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;

public interface ILConstantForm<T> extends Comparator<T> {
	String VERSION = ModuleVersion.register("$Id:$");

	<V> V accept(ILConstantFormVisitor<V> visitor, T constant);
}
