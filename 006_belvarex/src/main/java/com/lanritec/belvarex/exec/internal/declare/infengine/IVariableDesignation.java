/*
 * Extends the variable reference with a flavor, class name, property mode and key, and two rule
 * lists: the rules that compute the variable and the rules that use it.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IVariableDesignation extends IVariableReference {

	public static final String VERSION = ModuleVersion.register("$Id: IVariableDesignation.java 0 2019-10-10 14:59:00Z - $");

	int getFlavor();

	String getClassName();

	ListOfObjectImpl getRulesThatCompute();

	ListOfObjectImpl getRulesThatUse();

	char getPropertyMode();

	String getPropertyKey();
}
