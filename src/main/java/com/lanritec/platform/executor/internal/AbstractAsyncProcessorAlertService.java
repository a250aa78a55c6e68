/*
 * Supplies alert settings for async processing: default configs come from the AlertConstants enum,
 * and the global on/off switch is read on every call from dynamic system settings under a fixed
 * owning ruleset.
 */
package com.lanritec.platform.executor.internal;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.executor.asyncprocessor.AsyncProcessorAlertService;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.internal.config.AlertDSSConsts;

import java.util.function.Supplier;

public abstract class AbstractAsyncProcessorAlertService implements AsyncProcessorAlertService {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String OWNING_RULESET = "Pega-Engine";
	private final Supplier<SystemSettings> settingsSupplier;

	public AbstractAsyncProcessorAlertService(final Supplier<SystemSettings> settingsSupplier) {
		this.settingsSupplier = settingsSupplier;
	}

	@Override
	public AlertConfig getAlertDefaultConfig(final String alertId) {
		// valueOf throws IllegalArgumentException when alertId matches no constant name, and
		// NullPointerException when it is null.
		final AlertConstants defaultConfig = AlertConstants.valueOf(alertId);
		return new AlertConfig(defaultConfig.name(), defaultConfig.isEnabled(), defaultConfig.getDefaultThreshold());
	}

	@Override
	public boolean isAlertGloballyEnabled(final String alertId) {
		// Only the text false, in any case, disables the alert; any other returned value counts as
		// enabled.
		return !"false".equalsIgnoreCase(settingsSupplier.get().getDynamic(OWNING_RULESET,
				AlertDSSConsts.getEnabledSettingName(alertId), true));
	}
}
