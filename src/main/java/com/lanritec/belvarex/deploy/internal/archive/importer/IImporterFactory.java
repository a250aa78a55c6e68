package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.util.InstallOptions;
import com.lanritec.belvarex.deploy.internal.ApplicationIndicesGenerator;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;

import java.util.Properties;

/**
 * This interface is used to get various importers.
 * 
 */
public interface IImporterFactory
{

    /** VERSION of this file */
    public final static String VERSION = ModuleVersion.register("$Id: IImporterFactory.java 201079 2016-06-29 05:15:55Z SamCarter $");

    /**
     * Get an archive importer.
     * 
     * @param params propertyList
     * @param forceImport will be true is we are forcing an install
     * @param codeArchiveDir the directory where jar's will be unpacked. 
     */
    public ArchiveImporter<PegaArchive> getImporter(IApplicationStep appStep, 
                                                    Properties       params, 
                                                    boolean          forceImport,
                                                    String           codeArchiveDir);
    
    
    /**
     * Get a ProductInfoGenerator.
     * 
     * @return ProductInfoGenerator
     */
    public ProductInfoGenerator getProductInfoGenerator();

    /**
     * Returns the handler for resume properties; each factory implementation decides whether this
     * is shared or freshly built per call.
     */
    public ResumePropertyHandler getResumePropertyHandler();

    /**
     * If someone else needs to do a full install the must get an Importer here.
     */
    public ArchiveImporter<PegaArchive> getImporterForInstall(IApplicationStep appStep, 
                                                              InstallOptions inInstallOptions);
    /**
     * Create an Application Indices Generator
     * 
     * @return ApplicationIndicesGenerator
     */
    public ApplicationIndicesGenerator
    getApplicationIndicesGenerator(ProviderFactory providerFactory);
    
    /**
     * Create a System Generator
     * 
     * @return SystemGenerator
     */
    public SystemGenerator getSystemGenerator();
    
    /**
     * Create a UpgradeClassMapSeeder
     * 
     * @return UpgradeClassMapSeeder
     */
    public UpgradeClassMapSeeder getClassMapSeeder();
    
    
}
