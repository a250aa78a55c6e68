package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.internal.importable.ImportOutput;
import com.lanritec.belvarex.deploy.internal.loaders.CustomArchiveLoader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportRuleOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportUpdateDependentApplicationsFlag;

import java.util.Optional;

/**
 * IImportRuleOptions is a subset of {@link ImportRuleOptions}. The additional methods included in this
 * interface either 1) have an EngineImportOptions specific input parameter or return type or 2) are
 * not used by Import Operations in engine-prpcdb.
 *
 */

public interface IImportRuleOptions extends ImportRuleOptions, IBaseRuleOptions  {
	static final String VERSION = ModuleVersion.register("$Id:$");
	final static String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	/**
	 * Sets the table remapping used during rule import.
	 */
	public void setRemapUtil(TableRemapUtil remapUtil);
	public TableRemapUtil getRemapUtil();
	public void setCustomLoader(CustomArchiveLoader customLoader);
	/**
	 * Empty when no custom archive loader has been set.
	 */
	public Optional<CustomArchiveLoader> getCustomLoader();

	/**
	 * Narrows the return type so a copy keeps the engine-specific accessors.
	 */
	public IImportRuleOptions copy();

	/**
	 * Whether application hotfixes are installed as part of this import.
	 */
	public boolean isInstallApplicationHotfixes();
	public void setInstallApplicationHotfixes(boolean installApplicationHotfixes);

	public ImportOutput getImportOutput();

	public void setCustomSynchronizer(CustomSynchronizer customSynchronizer);
	public CustomSynchronizer getCustomSynchronizer();

	/**
	 * Controls whether applications that depend on the imported ones are updated.
	 */
	public void setImportUpdateDependentApplicationsFlag(ImportUpdateDependentApplicationsFlag importUpdateDependentApplicationsFlag);
	public ImportUpdateDependentApplicationsFlag getImportUpdateDependentApplicationsFlag();

}
