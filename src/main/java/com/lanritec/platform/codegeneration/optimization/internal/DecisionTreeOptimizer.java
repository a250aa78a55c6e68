/*
 * Declares an optimizer with no overrides, so its optimize passes the unit unchanged to
 * GenericOptimizer.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.inject.Singleton;

@Singleton
public class DecisionTreeOptimizer
    implements Optimizer {
	private static final String VERSION = ModuleVersion.register("$Id:$");

}
