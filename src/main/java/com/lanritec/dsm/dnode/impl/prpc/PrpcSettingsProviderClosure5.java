/*
 * Supplies an enum setting by asking the provider for the named setting on every get, passing the
 * enum class and a default of that class.
 */
package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.base.Supplier;

/**
 * Reads the enum dynamic system setting afresh on each call, for the cached supplier.
 */
final class PrpcSettingsProviderClosure5<T extends Enum<T>> implements Supplier<T> {

	private final PrpcSettingsProvider provider;
	private final String name;
	private final Class<T> enumClass;
	private final T defaultValue;

	PrpcSettingsProviderClosure5(PrpcSettingsProvider provider, String name, Class<T> enumClass, T defaultValue) {
		this.provider = provider;
		this.name = name;
		this.enumClass = enumClass;
		this.defaultValue = defaultValue;
	}

	@Override
	public T get() {
		// The enum class is passed along with the name so that the provider can resolve a constant
		// of type T; nothing is kept between calls.
		return provider.getDynamicSystemSetting(name, enumClass, defaultValue);
	}
}
