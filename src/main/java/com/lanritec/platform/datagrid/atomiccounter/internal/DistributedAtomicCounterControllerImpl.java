/*
 * Checks a counter request before passing it on. getOrCreateCounter runs validateInputs and asks
 * the injected provider for the counter by key and default value only if no exception was thrown.
 * The injected validator's fixed key set decides which keys are supported.
 */
package com.lanritec.platform.datagrid.atomiccounter.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class DistributedAtomicCounterControllerImpl implements DistributedAtomicCounterController {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private DistributedAtomicCounterProvider atomicCounterProvider;
	private DistributedAtomicCounterValidator validator;

	@Inject
	public DistributedAtomicCounterControllerImpl(DistributedAtomicCounterProvider atomicCounterProvider,
			DistributedAtomicCounterValidator validator) {
		this.atomicCounterProvider = atomicCounterProvider;
		this.validator = validator;
	}

	@Override
	public DistributedAtomicCounter getOrCreateCounter(String key, long defaultValue) {
		validateInputs(key, defaultValue);
		return atomicCounterProvider.getCounter(key, defaultValue);
	}

	/**
	 * The checks run in order: a null, empty or whitespace-only key fails first, then a key
	 * outside the validator's set, then a negative default, while zero is allowed. Example:
	 * ("testKey", -1) passes both key checks and fails on the value.
	 */
	public void validateInputs(String key, long defaultValue) {

		if (StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("Key for atomic counter cannot be empty");
		}

		if (!validator.isSupportedAtomicCounterKey(key)) {
			throw new IllegalArgumentException("Key " + key + " for atomic counter is not supported");
		}

		if (defaultValue < 0) {
			throw new IllegalArgumentException("start value of atomic counter can't be less than 0");
		}
	}
}
