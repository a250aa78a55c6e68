package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationImportable;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.pub.PRException;

import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
* <p><code>IApplicationBundle</code> provides access to an application stored
* in the form of a PAR file which can be installed with the same semantics when
* presented to the <code>com.lanritec.belvarex.deploy.external.InstallApplication</code>
* command-line utility.</p>
*
* <p>Most clients will create an instance of <code>IApplicationBundle</code>
* from the <code>PRDeployProvider</code> by passing a <code>PRFile</code>
* and optional boolean flag that controls the behavior if the file is not
* a valid PAR. If the parameter is not set or is <code>false</code>, then an
* exception will be thrown. The exception is handled gracefully by the
* <code>InstallApplication</code> class, but the effect isn't desired for those
* who are using one of the methods in the <code>IPackager</code> interface.</p>
*/
public interface IApplicationBundle extends ApplicationImportable
{


    String VERSION = ModuleVersion.register("$Id: IApplicationBundle.java 157150 2015-10-06 14:58:43Z DeveloperFive $");

    /** Used to modify the synchronized rule instances retrieved from synchronizing */
    public static final int SYNC_APPS_RULE_SPEC_NAME = 0;
    /**
     * Index values for the parts of a synchronized rule spec: 0 is the name and 1 is the version.
     */
    public static final int SYNC_APPS_RULE_SPEC_VER = 1;
  
    /**
    * Return the name of the application represented in this PAR file.
    */   
    public String getName();
    
    /**
    * Return the description of the application represented in this PAR file 
    * from the "/meta/application/application.properties" file.
    */
    public String getDescription();

    /**
    * Obtain the setting of <code>generateReferences</code>.
    */
    public boolean getGenerateReferences();

    /**
    * Controls library compilation when this application is installed. By
    * default, this is set to <code>true</code>.
    */
    public void setCompileLibraries(boolean compileLibraries);
    
    /**
     * Controls whether the fastInstall option should be applied for data instances; the flag will have no effect for
     * rules that have <code>getFastInstall()</code> set to false in their schemaArchive.
     * 
     * @param fastInstall flag
     */
    public void setFastInstallForDataInstances(boolean fastInstall);

    /**
     * Describes what syncApplication would change, as text.
     */
    public String generateSyncReport() throws com.lanritec.belvarex.pub.PRException;

    /**
     * Returns the sync result as a TreeMap, so its entries come back in key order.
     */
    public TreeMap syncApplication() throws PRException;
  
    /**
    * The "ResourceFilter" is an internal interface used to implement selective
    * import based on the resource name or the rule pattern. This filter can 
    * be set at any time and will be used if filtered import of any type is 
    * requested.
    */
    public void setResourceFilter(ResourceFilter filter);
  
    /**
    * Use this to disable the import of rules from the sub-archive. By default
    * the import-rules flag is set to <code>true</code>.
    */
    public void setImportRules(boolean importRules); 
  
    /**
    * Use this to disable the import of schema from the sub-archive. By default
    * the import-schema flag is set to <code>false</code>.
    */
    public void setImportSchema(boolean importSchema);
  
    /**
    * Use this to disable the import of code from the sub-archive. By default
    * the import-code flag is set to <code>false</code>.
    */
    public void setImportCode(boolean importCode);
  
    /**
    * When this method is called, we'll override the default value of the 
    * <code>failOnError</code> instruction in the <code>IApplicationStep</code>
    * classes in the application bundle. If specified, this will turn off
    * all abort-on-error flags for every step and for every rule type.
    */  
    public void setNoFailOnError();

    /**
    * Set a patch date. The default is whatever's in the bundle-property file.
    */
    public void setPatchDate(String patchDate);

    /**
     * Set useParallelInstall to true if you want schema step records(Tables and Columns) installed in parallel.
     * The default is false
     */

    public void setUseParallelInstall();

    /**
    * When set to <code>true</code>, this causes the deployment of the PRRules 
    * app from the sub-archive to happens as a part of the first deployment step
    * before any other library is referenced. This is specifically to address honoring 
    * the compile-libraries flag while a DCM tool is in use.
    */ 
    public boolean isCompileLibrariesOnStep();

    /**
    * Create a fresh context. Can be used to import into DefaultContext.
    */
    public void setInitDefaultContext(boolean initDefaultContext);

    /**
    * Save rollback data. Can be used to prohibit rollback export.
    */
    public void setSaveRollbackData(boolean saveRollbackData);

    /**
     * Allow the import if dependencies are not satisfied.
     * When set to true, you can ignore any missing dependencies that are required by the par being imported.
     */
    public void setAllowImportWithMissingDependencies(boolean allowImportWithMissingDependencies);

    /**
     * Determines if an alert/warning should be given to a user if they attempt to import a par that has missing dependencies.
     */
    public void setShouldWarnUserOnMissingDependencies(boolean shouldWarnUserOnMissingDependencies);
    
    /**
     * Return the jar overrides which have been set for the application bundle.
     * @return
     */
    public List<String> getJarOverrides();
    
    /**
    * Get the schema archive. This is a convenience method which recurses
    * down into the resource list and returns the schema-archive instance.
    */
    @Override
    public SchemaArchive getSchemaArchive();
  
    /**
    * Pass the name of the previous version of the application to be used
    * for migrating ruleset settings. This value, if specified, will override
    * the default from the application properties defined in the application
    * metadata information.
    */
    public void setUpgradeFromVersion(String upgradeFromVersion);
  
    /**
    * Obtain the setting of <code>generateReferences</code> to override the
    * value in the application-properties file.
    */
    public void setGenerateReferences(boolean generateReferences);
    
    /**
    * Obtain the application properties suitable for discovering which properties
    * are present, overriding the properties and configuring the values. 
    */
    public Properties getApplicationProperties();
    
    /**
    * Obtain the application steps, used to control the order in which steps should be deployed.
    */
    public IApplicationStep[] getApplicationSteps();
    
    /**
    * Obtain the archive needed to import the specified application step
    */
    public IPegaArchive getArchive(IApplicationStep forStep) throws PRException;

    /**
     * By default we don't secure the OOTB System-Operator, User-Operator but it can be secured using this setting.This setting only
     * applies to OOTB Operators!
     */
    public void setSecureOOTBOperators(boolean doSecure);
    
    /**
     * Finds an inner file in the PRIVATE_DATA section of the bundle.
     */
    @Override
    IFileHolder getInnerFile(String key);
}
