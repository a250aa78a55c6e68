/*
 * Splits oversized Decision units by running DecisionAspect64KOptimizer when their first if/else
 * exceeds the configured row limit, then passes every unit to the next optimizer.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DecisionTableOptimizer
    implements Optimizer {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private Configuration config;

	private static final int MAX_IF_ROWS = 50;

	/**
	 * Environment setting for the row limit per generated method, defaulting to MAX_IF_ROWS.
	 */
	private static final EnvironmentSetting<Integer> MAXROWS;

	static {
		MAXROWS = EnvironmentSettings.env("codegeneration/decisionTableMaxRowsPerMethod", MAX_IF_ROWS,
				EnvironmentSettings.describe("max number of rows in a single evaluateXXX method"));

	}

	@Inject
	public DecisionTableOptimizer(Configuration config) {
		this.config = config;
	}

	@Override
    public ILUnit optimize(ILUnit input, ILELBridge bridge) {
		// A setting of zero or below falls back to 50; for example, 0 yields 50 and 30 yields 30.
		int maxRow = config.get(MAXROWS) <= 0 ? MAX_IF_ROWS : config.get(MAXROWS); 
		switch (input.getAspect()) {
		case Decision:
			// The same limit drives both the check and the split, so a unit with 51 branches under
			// a limit of 50 becomes two slices.
			if (DecisionAspect64KOptimizer.is64KOptimizationNeeded(maxRow, input)) {
				input = (ILUnit) input.accept(new DecisionAspect64KOptimizer(maxRow));
			}
			break;
		default:
			break;
		}
		return nextOptimizer().optimize(input, bridge);
	}
}
