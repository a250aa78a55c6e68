/*
 * Chains optimizers: the default optimize forwards the unit unchanged to nextOptimizer, which
 * defaults to a new GenericOptimizer, whose own optimize ends the chain.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;

/**
 * Optimizes ILUnit
 */
public interface Optimizer {

    default ILUnit optimize(ILUnit input, ILELBridge bridge) {
		return nextOptimizer().optimize(input, bridge);
	}

	default Optimizer nextOptimizer() {
		return new GenericOptimizer();
	}

}
