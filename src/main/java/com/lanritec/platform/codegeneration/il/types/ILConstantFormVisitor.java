/*
 * Receives a constant from an ILConstantForm through the overload matching the constant's Java
 * class and returns the visitor's result.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface ILConstantFormVisitor<V> {
	String VERSION = ModuleVersion.register("$Id:$");

	V visit(String constant);

	V visit(Integer constant);

	V visit(BigDecimal constant);

	V visit(Double constant);

	V visit(Boolean constant);

	V visit(Object constant);
	
	V visit(Character constant);
}
