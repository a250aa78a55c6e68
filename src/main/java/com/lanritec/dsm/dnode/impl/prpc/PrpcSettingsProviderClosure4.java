/*
 * Supplies a date setting by asking the provider for the named setting, with its default, on every
 * get.
 */
package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.base.Supplier;

import java.util.Date;

/**
 * Reads the date dynamic system setting afresh on each call, for the cached supplier.
 */
final class PrpcSettingsProviderClosure4 implements Supplier<Date> {

	private final PrpcSettingsProvider provider;
	private final String name;
	private final Date defaultValue;

	PrpcSettingsProviderClosure4(PrpcSettingsProvider provider, String name, Date defaultValue) {
		this.provider = provider;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	@Override
	public Date get() {
		// Each call reads through the provider again; this class stores only the name and the
		// default.
		return provider.getDynamicSystemSetting(name, defaultValue);
	}
}
