/*
 * Gives out a ConnectorContext made by calling the ConnectorContextImpl builder with no properties
 * set.
 */
package com.lanritec.platform.search.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.ConnectorContext;

/**
 * This class provides default ConnectorContext.
 */
public class ConnectorDefaultContextProvider {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ConnectorContext getDefaultContext() {
		return ConnectorContextImpl
				.builder()
				.build();
	}
}
