/*
 * Rewrites platform function calls in a unit through PlatformFunctionOptimizer and returns the
 * result directly, without calling nextOptimizer, so it ends the chain.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.RewritingVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;

import javax.inject.Singleton;

@Singleton
public class GenericOptimizer implements Optimizer {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
    public ILUnit optimize(ILUnit input, ILELBridge bridge) {
		// The registry is built on every call from the bridge's record type for "@baseclass", so
		// each unit gets its own registry.
		PlatformFunctionRegistry registry = new PlatformFunctionRegistry(bridge.createRecordType("@baseclass"));
		return (ILUnit) input.accept(new RewritingVisitor(new PlatformFunctionOptimizer(registry, bridge)));
	}
}
