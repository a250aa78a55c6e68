package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.FinalizablePreImportCommand;
import com.lanritec.belvarex.deploy.internal.archive.PreImportCommand;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;

import java.util.Properties;

/**
 * This interface is used to get various importers for the Data Upgrade.
 * 
 */
public interface DataUpgradeImporterFactory
{

    /** VERSION of this file */
    public final static String VERSION = ModuleVersion.register("$Id: DataUpgradeImporterFactory.java 164046 2015-11-18 11:49:19Z JordanReed $");
    

    /**
     * Get the archive importer for the Data Upgrade
     */
    public ArchiveImporter<PegaArchive> getUpgradeDataArchiveImporter(IApplicationStep appStep, 
                                                                      Properties      params, 
                                                                      PreImportCommand preImportCmd, 
                                                                      boolean         isRollbackEnabled, 
                                                                      String          upgradeFromVersion);


    /**
     * Get the PreImportCommand to save the rollback information for Data Upgrade.
     */
    public FinalizablePreImportCommand getRollbackStateSaverForDataUpgrade();

}
