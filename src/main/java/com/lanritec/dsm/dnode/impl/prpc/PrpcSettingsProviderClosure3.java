/*
 * Supplies a string setting by asking the provider for the named setting, with its default, on
 * every get.
 */
package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.base.Supplier;

/**
 * Reads the string dynamic system setting afresh on each call, for the cached supplier.
 */
final class PrpcSettingsProviderClosure3 implements Supplier<String> {

	private final PrpcSettingsProvider provider;
	private final String name;
	private final String defaultValue;

	PrpcSettingsProviderClosure3(PrpcSettingsProvider provider, String name, String defaultValue) {
		this.provider = provider;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	@Override
	public String get() {
		// Nothing is kept here; each call goes back to the provider, so any caching belongs to
		// whatever wraps this supplier.
		return provider.getDynamicSystemSetting(name, defaultValue);
	}
}
