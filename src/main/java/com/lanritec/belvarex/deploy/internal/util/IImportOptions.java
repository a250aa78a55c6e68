package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.EngineImportOptions;
import com.lanritec.belvarex.deploy.internal.util.upgrade.BundleHotfixSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

/**
 * Import options that narrow the rule and code option types and add an optional move log and
 * hotfix settings.
 */
public interface IImportOptions extends EngineImportOptions {

	static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public IImportRuleOptions getRuleOptions();

	@Override
	public IImportCodeOptions getCodeOptions();

	/**
	 * Sets the {@link IImportRuleOptions}
	 *
	 * @param ruleOptions
	 *            - The {@link IImportRuleOptions}
	 */
	public void setRuleOptions(IImportRuleOptions ruleOptions);

	/**
	 * Sets the {@link MoveLog}
	 *
	 * @param moveLog
	 *            - the {@link MoveLog}
	 */
	public void setMoveLog(MoveLog moveLog);

	/**
	 * Gets the {@link MoveLog}
	 *
	 * @return the {@link MoveLog}
	 */
	public Optional<MoveLog> getMoveLog();

	/**
	 * Sets the {@link BundleHotfixSettings}
	 * @param bundleHotfixSettings - the {@link BundleHotfixSettings}
	 */
	public void setBundleHotfixSettings(BundleHotfixSettings bundleHotfixSettings);

	/**
	 * Returns the {@link BundleHotfixSettings}
	 * @return  the {@link BundleHotfixSettings}
	 */
	public Optional<BundleHotfixSettings> getBundleHotfixSettings();
}
