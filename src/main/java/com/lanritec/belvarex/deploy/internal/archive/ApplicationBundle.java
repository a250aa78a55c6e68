/*
 * Wraps a bundle archive that has been unpacked into a staging directory and presents it as one
 * importable unit made of ordered application steps. Construction reads Application.xml for the
 * name, type, product data and sorted steps, then application.properties and the jar manifest.
 * When remapping is on, it also collects the table and index definitions from every PAR step, and
 * it then wires a schema importer to the first SAR step. Later calls open inner archives by step
 * name through path-checked file holders, to synchronize against the database, count instances,
 * synchronize DB names and download and install hotfixes. Schema and DB config archives are opened
 * lazily and cached, and close releases the schema archive and deletes the staging directory.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.archive.IApplicationBundle;
import com.lanritec.belvarex.deploy.external.archive.IApplicationStep;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.PRRuleMgmtUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.info.BundleInfo;
import com.lanritec.belvarex.deploy.internal.archive.info.ImportableInformationFactory;
import com.lanritec.belvarex.deploy.internal.inventory.ApplicationInventory;
import com.lanritec.belvarex.deploy.internal.inventory.DBNamesSynchronizerImpl;
import com.lanritec.belvarex.deploy.internal.inventory.InventoryInstanceAbstract;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoUtil;
import com.lanritec.belvarex.deploy.internal.util.InstanceMapParser;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.deploy.internal.util.SAXParserUtils;
import com.lanritec.belvarex.deploy.internal.util.SchemaImporterTool;
import com.lanritec.belvarex.deploy.internal.util.SyncRptGenerator;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.deploy.internal.util.TableRemapUtil;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.DBNamesSynchronizationResult;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The direct import methods throw UnsupportedOperationException and many of the toggles required
 * by the interface do nothing here, so real work goes through the step, archive and
 * synchronization methods.
 */
public class ApplicationBundle extends ImportableAbstract implements IApplicationBundle
{
    /**
     * Register this module version.
     */
     private static final String VERSION = ModuleVersion.register("$Id: ApplicationBundle.java 207461 2016-08-09 14:48:23Z jdoe $");

    /**
     * marker for serialization
     */
     private static final long serialVersionUID = 2558151155493558469L;

    protected static final LogHelper oLog = new LogHelper(ApplicationBundle.class);

     // private constant strings
    private static final String  FILE_APPL_PROPERTIES  = "application.properties";
    private static final String  FILE_APPL_XML         = "Application.xml";
    // action name for schema import
    public static final String IMPORT_SCHEMA_ACTION = "Import Schema";


    /**
     * Built from the jar manifest, or empty when the manifest cannot be read, so it is non-null
     * once initialize has finished; being transient, it is null again after deserialization until
     * initialize runs.
     */
    private transient BundleInfo mBundleInfo = null;
    private transient Properties mApplicationProperties;
    /**
     * Steps in the order returned by the SAX handler's sorted list; most methods iterate this
     * array without a null check, so they need initialize to have run.
     */
    private transient ApplicationStep[] mApplicationSteps = null;
    /**
     * Rulesets collected by syncApplication for the sync report; nothing here clears it, so
     * repeated syncs keep entries from earlier runs.
     */
    private transient TreeSet<String> mSyncApps      = new TreeSet<>();
    /**
     * Created on first call to getImportableInventory and reused after that.
     */
    private transient ImportableInventory mInventory = null;
    /**
     * Cache for getSchemaArchive; it stays null while the bundle has no SAR step, so each call
     * scans the steps again.
     */
    private transient ISchemaArchive mSchemaArchive = null;
    /**
     * Cache for getDBConfigArchive; a failed open leaves it null, so the next call tries again.
     */
    private transient IPegaArchive mDBConfigArchive = null;
    /**
     * Parameter key used by setAllowImportWithMissingDependencies, whose boolean is stored as the
     * string "true" or "false".
     */
    private String AllowImportWithMissingDependencies   = "AllowImportWithMissingDependencies";
    /**
     * Returned by getGenerateReferences; true unless setGenerateReferences turns it off.
     */
    private boolean mGenerateIndexReferences = true;
    private String mAppName = null;
    private String mAppDescription = null;
    private String mBundleType = null;
    /**
     * Created only when a schema archive exists, so callers of getSchemaImporterTool must handle
     * null.
     */
    private transient SchemaImporterTool mSit = null;
    /**
     * Stays null when the bundle was built with remapping off; otherwise holds the DB-table and
     * declare-index instances found in the PAR steps.
     */
    private TableRemapUtil remapUtil = null;
    private String mPatchDate = null;
    private String mProductName  = null;
    private String mProductVersion = null;
    private String mBuildName = null;
    /**
     * Taken from Application.xml by parseApplicationDoc.
     */
    private List<String> mJarOverrides = null;
    /**
     * Null until setUpgradeFromVersion is called; passed on as the previous version when product
     * info is generated.
     */
    private String mUpgradeFromVersion = null;
    private Map<String,String> mRenamedTables = new HashMap<>();

    /**
     * Wraps the file in a PRFileHolder and, through the holder constructor, turns table remapping
     * on.
     */
    public ApplicationBundle(final PRFile aBundle) throws PRException
    {
        this(new PRFileHolder(aBundle));
    }

    public ApplicationBundle(final PRFile aBundle, final boolean remapTables) throws PRException
    {
        this(new PRFileHolder(aBundle), remapTables);
    }
    
    public ApplicationBundle(final IFileHolder aBundle) throws PRException
    {
        this(aBundle, true);
    }
    /**
     * The base constructor must run first because initialize reads archiveFile and the staging
     * directory that it provides.
     */
    public ApplicationBundle(final IFileHolder aBundle, final boolean remapTables) throws PRException
    {
        super(aBundle);
        initialize(remapTables);
    }

    /**
     * Order matters: steps must exist before the remap scan and the schema lookup, and the remap
     * utility must exist before setSchemaImporterTool hands it to the schema archive. It runs
     * again from openResourcesAfterActivation.
     */
    private void initialize(final boolean remapToPegaData) throws PRException
    {
        try
        {
        	// Sets name, description, type, product fields and jar overrides as a side effect; a
        	// missing Application.xml raises IOException, which the catch below turns into
        	// PRException.
        	mApplicationSteps = parseApplicationDoc();
            final Path aPropsFile = getStagingDir().resolve(FILE_APPL_PROPERTIES);
            // Created even when no file exists, so archive readers always get a non-null, possibly
            // empty, Properties.
            mApplicationProperties = new Properties();
            if (Files.exists(aPropsFile))
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Application Properties: " + mApplicationProperties);
                }
                try (InputStream stream = Files.newInputStream(aPropsFile))
                {
                    mApplicationProperties.load(stream);
                }
            }
            else
            {
                oLog.warn("Application.properties file does not exist");
            }
        }
        catch (final IOException ioe)
        {
            throw new PRException("Unable to construct instance of ApplicationBundle.", ioe);
        }
        try
        {
            // The manifest is only read for bundle info, so a failure is logged and construction
            // goes on with a default BundleInfo.
            try (JarFile aJar = archiveFile.getJarFile())
            {
                mBundleInfo = new BundleInfo(aJar.getManifest());
            }
        }
        catch (final Exception e)
        {
            oLog.error("Unable to acquire manifest of Application Bundle: " + archiveFile.getAbsolutePath(), e);
        }
        if (mBundleInfo == null)
        {
            mBundleInfo = new BundleInfo();
        }
        try
        {
            // Uses the archive file's last-modified time; an IOException here aborts construction.
            mBundleInfo.setFileCreateTimeIfUnset(archiveFile.lastModified());
        }
        catch (final IOException e)
        {
            throw new PRException(e);
        }
        // Every PAR step is opened once to collect declare-index rules, tagged with this bundle's
        // file name, and DB table definitions.
        if(remapToPegaData) {
            final String archiveName = archiveFile.getName();
            remapUtil = new TableRemapUtil();
            for (ApplicationStep step : mApplicationSteps)
            {
                if (step.isParFile())
                {
                    try
                    {
                        // The archive is closed by try-with-resources once its inventory has been
                        // scanned.
                        try (PegaArchive archive = PRRuleMgmtUtilsImpl.getInstance().createArchiveForRead(getInnerFile(step.getName()), mApplicationProperties))
                        {
                            final ImportableInventory inv = archive.getImportableInventory();
                            final Iterator<InventoryInstanceAbstract> it = inv.iterator();
                            while (it.hasNext())
                            {
                                final InventoryInstanceAbstract info = it.next();
                                final String key = info.getKey();
                                // Matches keys such as "RULE-DECLARE-INDEX X"; the trailing space
                                // in the prefix keeps longer class names that share the same start
                                // from matching.
                                if (key != null && !"".equals(key) && key.startsWith("RULE-DECLARE-INDEX "))
                                    remapUtil.addRuleDelcareIndex(archive.getPage(key), archiveName);
                                // The prefix is the upper-cased class name plus a space, so
                                // "DATA-ADMIN-DB-TABLE X" matches but "DATA-ADMIN-DB-TABLE-X Y"
                                // does not.
                                if (key != null && !"".equals(key) && key.startsWith("Data-Admin-DB-Table".toUpperCase() + " "))
                                    remapUtil.addTable(archive.getPage(key));
                            }
                        }
                    }
                    catch (final IOException e)
                    {
                        // Open or close failures in any PAR step abort construction, and the
                        // original message is kept.
                        throw new PRException(e.getMessage(), e);
                    }
                }
            }
        }
        setSchemaImporterTool();
    }

    /**
     * Builds a new importer tool on each call. The cast relies on the schema archive being a
     * SchemaArchiveImpl, which holds for the one getSchemaArchive creates itself.
     */
    public void setSchemaImporterTool() {
        SchemaArchiveImpl schemaArchive = null;
        //instantiate sit and pass the schemaArchive containing the instances as well as logging
        //at this point the schemaArchive has been set and used for the mSchemaArchive variable
        if ((schemaArchive = (SchemaArchiveImpl)getSchemaArchive()) != null)
        {
            // Passes the remap utility only when remapping was on, so the schema import then sees
            // the collected table definitions.
            if(remapUtil != null)
                schemaArchive.setRemapUtil(remapUtil);
            mSit = new SchemaImporterTool(schemaArchive, getLog());
        }
    }

    /**
     * @return SchemaImporterTool which has schema archive and logging from app bundle
     */
    public SchemaImporterTool getSchemaImporterTool()
    {
        return mSit;
    }

    public TableRemapUtil getTableRemapUtil()
    {
       return remapUtil;
    }

    @Override
    public Map<String, String> getRenameTables()
    {
       return mRenamedTables;
    }

    @Override
    public ApplicationStep[] getApplicationSteps()
    {
        return mApplicationSteps;
    }

    @Override
    public void setOverride()
    {
        //no-op for bundles
    }

    @Override
    public void setSkip()
    {
    }

    /**
     * Returns true as soon as any step reports isStepCompile false; steps [true, false] give true,
     * while all-true steps or no steps give false.
     */
    @Override
    public boolean isCompileLibrariesOnStep()
    {
        for (final ApplicationStep aStep : mApplicationSteps)
        {
            if (!aStep.isStepCompile())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean getGenerateReferences()
    {
        return mGenerateIndexReferences;
    }

    /**
     * Set from Application.xml while the bundle is built, so the exception means the document had
     * no application name.
     */
    @Override
    public String getName()
    {
        if (mAppName != null)
        {
            return mAppName;
        }
        else
        {
            throw new IllegalStateException("The Application Name has not yet been set.");
        }
    }

    /**
     * Falls back to "Ruleset" when Application.xml gave no type, which in turn makes
     * isTableSegmented false.
     */
    public String getBundleType()
    {
        if (mBundleType != null)
        {
            return mBundleType;
        }
        else
        {
            return "Ruleset";
        }
    }

    /**
     * Empty string rather than null when there is no archive file.
     */
    @Override
    public String getFileName()
    {
        String sFileName = "";

        if (archiveFile != null)
        {
            sFileName = archiveFile.getName();
        }

        return sFileName;
    }

    /**
     * Zero when there is no archive file.
     */
    @Override
    public long getLength()
    {
        long length = 0;

        if (this.archiveFile != null)
        {
            length = this.archiveFile.length();
        }

        return length;
    }

    /**
     * Like getName, the exception means Application.xml had no description.
     */
    @Override
    public String getDescription()
    {
        if (mAppDescription != null)
        {
            return mAppDescription;
        }
        else
        {
            throw new IllegalStateException("The Application Description has not yet been set.");
        }
    }

    @Override
    public void setFastInstallForDataInstances(boolean bFast)
    {

    }

    /**
     * Only the first SAR step is used; any later SAR steps are ignored.
     */
    @Override
    public ISchemaArchive getSchemaArchive()
    {
        if (mSchemaArchive != null)
        {
            return mSchemaArchive;
        }
        for (ApplicationStep mApplicationStep : mApplicationSteps)
        {
            if (mApplicationStep.isSarFile())
            {
                // there should be only one schema archive
                mSchemaArchive = new SchemaArchiveImpl(getInnerFile(mApplicationStep.getName()));
                return mSchemaArchive;
            }
        }
        return null;
    }

    /**
     * An empty set stands in for a missing schema archive, so synchronizeDBNames always gets a
     * non-null collection.
     */
    private Set<String> getDBNamesFromSchemaArchive(){
        ISchemaArchive schema =getSchemaArchive();
        return schema == null ? new HashSet<>() : schema.getImportableInventory().getDBNames();
    }

    /**
     * The loop does not break, so the last DB config step wins: with steps 2 and 5 flagged, step 5
     * is opened.
     */
    @Override
    public Importable getDBConfigArchive()
    {
        if (mDBConfigArchive != null)
        {
            return mDBConfigArchive;
        }
        ApplicationStep step = null;
        for (final ApplicationStep s : mApplicationSteps)
        {
            if (s.isDBConfig())
                step = s;
        }
        if(step != null) {
            try
            {
                mDBConfigArchive = getArchive(step);
            }
            catch (final PRException e)
            {
                // Open failures are logged only at debug level and reported as null, which makes
                // hasDBConfigArchive false.
                oLog.debug("Application bundle does not contain database config archive",e);
                mDBConfigArchive = null;
            }
        }
        return mDBConfigArchive;
    }

    /**
     * Case-insensitive, so "ruleset" or a missing type gives false and any other type, such as
     * "Framework", gives true.
     */
    public boolean isTableSegmented()
    {
        return !"Ruleset".equalsIgnoreCase(getBundleType());
    }

    String _getSysProp_privact(final String aSysProp)
    {
        return System.getProperty(aSysProp);
    }

    private String getSysProp(final String aSysProp)
    {
        // local copy of param since its used in doPrivileged below
        final String sysProp = aSysProp;
        String result = null;
        try
        {
            if (System.getSecurityManager() == null)
            {
                result = _getSysProp_privact(sysProp);
            }
            else
            {
                result = AccessController.doPrivileged(new PrivilegedAction<String>()
                {

                    @Override
                    public String run()
                    {
                        return _getSysProp_privact(sysProp);
                    }
                });
            }
        }
        catch (final SecurityException se)
        {
        }
        return result;
    }

    /**
     * Reads the flag kept by the base class.
     */
    @Override
    public boolean isImportInProgress()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("ApplicationBundle.isImportInProgress(): " + mIsImportInProgress);
        }
        return mIsImportInProgress;
    }

    /**
     * Sums counts over the steps. For example, PAR counts 10 and 5, a SAR with 3 inventory entries
     * and one CAR give 19. Null means the total cannot be known.
     */
    public Integer getInstanceCountOrNull() throws PegaArchiveException
    {
        int instanceCount = 0;

        for (final ApplicationStep step : mApplicationSteps)
        {
            if (step.isParFile())
            {
                // Each PAR step's declared count comes from its info map rather than from opening
                // its inventory.
                final ImportableInformationFactory iifactory = ImportableInformationFactory.getInstance();
                final ImportableInfo info = iifactory.createImportableInfo(getInnerFile(step.getName()));
                if (info == null)
                    throw new IllegalStateException("Could not obtain ImportableInfo from archive " + step.getName() + " in " + getArchiveName());

                final Map<String,String> infoMap = info.getInfoMap();
                // A missing key gives null, and Integer.parseInt(null) throws
                // NumberFormatException, so the result is then null.
                final String sInstanceCount = infoMap.get("Instance Count");

                try
                {
                    final int numOfContainedInstances = Integer.parseInt(sInstanceCount);
                    instanceCount += numOfContainedInstances;
                    // Any negative count makes the whole result null, even though it has already
                    // been added to the total.
                    if(numOfContainedInstances < 0)
                        return null;
                }
                catch (final NumberFormatException nfe)
                {
                    oLog.warn("Unable to parse instance count from PAR file " + step.getName());
                    return null;
                }
            }
            else if(step.isSarFile())
            {
                // The SAR is opened fully so its inventory size can be counted, and it is finished
                // in the finally block even if counting fails.
                final SchemaArchive schemaArchive = (SchemaArchive)PRRuleMgmtUtilsImpl.getInstance().readArchive(getInnerFile(step.getName()));

                try
                {
                    instanceCount += schemaArchive.getImportableInventory().size();
                }
                finally
                {
                    PRIOUtils.finish(schemaArchive);
                }
            }
            else if(step.isCarFile() || step.isCarDir())
            {
                // Each CAR file or directory counts as one instance, whatever it contains.
                instanceCount++;
            }
        }

        return instanceCount;
    }

    /**
     * Opens only the first PAR step and returns it unclosed, so the caller must close it; null
     * when no PAR step exists.
     */
    public PegaArchive getPegaArchiveToReadArchiveMetadata() throws PRException
    {
        for (final ApplicationStep mApplicationStep : mApplicationSteps)
        {
            if (mApplicationStep.isParFile())
            {
                return PRRuleMgmtUtilsImpl.getInstance().createArchiveForRead(getInnerFile(mApplicationStep.getName()), mApplicationProperties);
            }
        }
        return null;
    }

    @Override
    public void setInitDefaultContext(boolean aInitDefaultContext)
    {
        //no-op
    }

    @Override
    public boolean importRules() throws PRException
    {
        throw new UnsupportedOperationException("importRules is no longer supported");
    }

    @Override
    public boolean importCode() throws PRException
    {
        throw new UnsupportedOperationException("importCode is no longer supported");
    }

    @Override
    public boolean importSchema() throws PRException
    {
        throw new UnsupportedOperationException("importSchema is no longer supported");
    }

    /**
     * Always reports success without doing anything.
     */
    @Override
    public boolean populateColumns() throws PRException
    {
        return true;
    }

    @Override
    public void setImportRules(final boolean aImportRules)
    {
        // set rules - DEFAULT

    }

    @Override
    public void setImportCode(final boolean aImportCode)
    {
        // Set code - DEFAULT

    }

    @Override
    public void setImportSchema(final boolean aImportSchema)
    {
        // Do schema - DEFAULT

    }

    public void setImportDBConfig(boolean aImportDBConfig)
    {
        // Do DBConfig - DEFAULT
    }

    @Override
    public void setNoFailOnError()
    {
    }

    @Override
    public void setAllowImportWithMissingDependencies(final boolean aAllowImportWithMissingDependencies)
    {
        // Stored as an import parameter string, such as "true", under the key held in the field
        // above.
        setImportParameter(AllowImportWithMissingDependencies, Boolean.toString(aAllowImportWithMissingDependencies));
    }

    @Override
    public void setSecureOOTBOperators(boolean aSetSecureOOTBOperators)
    {
    }

    @Override
    public void setShouldWarnUserOnMissingDependencies(final boolean aShouldWarnUserOnMissingDependencies)
    {
        //no-op
    }

    /**
     * Diffs each PAR step against the database in step order. It returns every instance from the
     * synchronized archives keyed by instance key and fills mSyncApps for the report.
     */
    @Override
    public TreeMap syncApplication() throws PRException
    {
        final TreeMap<String, Inventory.InventoryInstance> synchronizedAppInstances = new TreeMap<>(Collections.synchronizedMap(new TreeMap<String, Inventory.InventoryInstance>()));
        writeMessage("Synchronizing against database...");
        PegaArchive pegaArchive = null;
        // Used only for the "n of total" progress text, so skipped and non-PAR steps still count
        // toward the total.
        final int packageSize = mApplicationSteps.length;
        for (int indx = 0; indx < packageSize; indx++)
        {
            //pull a package from the list
            final ApplicationStep currStep = mApplicationSteps[indx];
            //par files that are install only or cached are not synchronized against
            if (currStep.isParFile())
            {
                // Install-only and cache PAR steps are not synchronized, and only a bypass message
                // is written for them.
                if (!currStep.isInstallOnly() && !currStep.isCache())
                {
                    writeMessage("Reading " + currStep.getStepNumber() + " of " + packageSize + " : " + currStep.getName());
                    //create an object representing the archive and open for read operations
                    try
                    {
                        pegaArchive = PRRuleMgmtUtilsImpl.getInstance().createArchiveForRead(getInnerFile(currStep.getName()), mApplicationProperties);
                        // The save mode is set on the inventory before synchronize runs so that
                        // the diff uses it.
                        pegaArchive.getInventory().setSaveMode(1);
                        //diff this par against the data in the database
                        synchronize(pegaArchive);
                        //save off the ruleset(+versions) contained within this archive
                        mSyncApps.addAll((pegaArchive.getInventory()).getRuleSetsContained());
                        //collect all instances contained in this archive
                        final Iterator<Inventory.InventoryInstance> invIter = pegaArchive.getInventory().iterator();
                        while (invIter.hasNext())
                        {
                            final Inventory.InventoryInstance info = invIter.next();
                            // A later step that holds the same key replaces the instance recorded
                            // for an earlier step.
                            synchronizedAppInstances.put(info.getKey(), info);
                        }
                    }
                    finally
                    {
                        if (pegaArchive != null)
                        {
                            // Close failures are only logged, so the remaining steps are still
                            // synchronized.
                            try
                            {
                                pegaArchive.close();
                            }
                            catch (final IOException ioe)
                            {
                                oLog.warnForced("Unexpected exception while closing archive, processing will continue.", ioe);
                            }
                        }
                    }
                }
                else
                {
                    writeMessage("Bypassing " + currStep.getStepNumber() + " of " + packageSize + " : " + currStep.getName() + " (Install Only)");
                }
            }
        }
        return synchronizedAppInstances;
    }

    /**
     * A new SyncRunner is made per archive with this bundle and its properties, so no sync state
     * carries over between steps.
     */
    private void synchronize(final PegaArchive aPegaArchive) throws PRException
    {
        final SyncRunner syncRunner = new SyncRunner(this, mApplicationProperties);
        syncRunner.doSync(aPegaArchive);
    }

    @Override
    public List<String> getJarOverrides() {
        return mJarOverrides;
    }

    protected void writeMessage(final String aMessage)
    {
        oLog.infoForced(aMessage);
    }

    /**
     * Parses Application.xml from the staging directory and, as a side effect, sets the bundle's
     * name, description, type, product fields and jar overrides.
     */
    private ApplicationStep[] parseApplicationDoc() throws IOException
    {
        if (oLog.isDebugEnabled())
            oLog.debug("Processing application.xml file from bundle: " + archiveFile.getName());

        final Path aAppFile = getStagingDir().resolve(FILE_APPL_XML);
        if (!Files.exists(aAppFile))
        {
            throw new IOException("No Application.xml for " + archiveFile.getName());
        }

        try (InputStream inputStream = Files.newInputStream(aAppFile))
        {
            final InputSource is = new InputSource(inputStream);
            final ApplicationSaxHandler handler = new ApplicationSaxHandler();
            SAXParserUtils.getParser().parse(is, handler);
            handler.dump();

            mAppName = handler.getApplicationName();
            mAppDescription = handler.getDescription();
            mBundleType = handler.getBundleType();
            mProductName = handler.getProductName();
            mProductVersion = handler.getProductVersion();
            mBuildName = handler.getBuildName();
            mJarOverrides =  handler.getJarOverrides();

            // The handler sorts the steps, so the array order is the processing order used across
            // this class.
            return handler.getSortedApplicationSteps();
        }
        catch (final SAXException saxe)
        {
            // Parse and parser setup errors become unchecked exceptions, which pass through
            // initialize's IOException handler unchanged.
            throw new PRRuntimeException(saxe);
        }
        catch (final ParserConfigurationException pce)
        {
            throw new PRRuntimeException(pce);
        }
    }

  /**
   * {@inheritDoc}
   */
    @Override
    public BundleInfo getImportableInfo()
    {
        return this.mBundleInfo;
    }

    /**
     * Lazily built inventory over the whole bundle, kept for later calls.
     */
    @Override
    public ImportableInventory getImportableInventory()
    {
        if (mInventory == null)
        {
            mInventory = new ApplicationInventory(this);
        }
        return mInventory;
    }

    /**
     * Runs a full synchronization first, then asks for one all-instance, all-action section per
     * ruleset collected in mSyncApps, in sorted order.
     */
    @Override
    public String generateSyncReport() throws PRException
    {
        final TreeMap<String, Inventory.InventoryInstance> aSyncData = this.syncApplication();
        String appInfo;
        final Iterator<String> iter = mSyncApps.iterator();
        String aRptRuleSet;
        final SyncRptGenerator syncRptGenerator = new SyncRptGenerator(aSyncData);
        while (iter.hasNext())
        {
            appInfo = iter.next();
            aRptRuleSet = appInfo;
            syncRptGenerator.addRptReq(aRptRuleSet, InstanceMapParser.FILTER_SHOW_ALL, InstanceMapParser.ACTION_SHOW_ALL);
        }
        return syncRptGenerator.genSyncReport();
    }

    public String getPatchDate()
    {
        return mPatchDate;
    }

    @Override
    public void setPatchDate(String aPatchDate)
    {
        mPatchDate = aPatchDate;
    }

    @Override
    public void setCompileLibraries(boolean bCompile)
    {

    }

    @Override
    public void setUseParallelInstall()
    {
        //no-op
    }

    @Override
    public void setResourceFilter(ResourceFilter aResourceFilter) {
        //no-op
    }

    /**
     * Rebuilds the transient state with remapping always on, whatever flag the bundle was first
     * built with; the PRException is logged with its cause but rethrown as IOException with the
     * message only.
     */
    @Override
    protected void openResourcesAfterActivation() throws IOException
    {
        try
        {
            this.initialize(true);
        }
        catch (final PRException e)
        {
            oLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Only the archive itself is written; transient fields such as the steps and properties are
     * rebuilt by initialize.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        writeArchive(out);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        readArchive(in);
    }

    @Override
    public void setUpgradeFromVersion(String aUpgradeFromVersion)
    {
        mUpgradeFromVersion = aUpgradeFromVersion;
    }

    /**
     * Rejects traversal paths before building a holder that resolves the inner path against this
     * bundle.
     */
    @Override
    public IFileHolder getInnerFile(String innerPath)
    {
        SystemManagementUtils.checkForPathTraversal(innerPath);
        return new AppBundleFileHolder(this, innerPath);
    }

    /**
     * Read from the manifest info map; null when the manifest has no such entry.
     */
    @Override
    public String getCodeSet()
    {
        return getImportableInfo().getInfoMap().get("Pega-Codeset-Name");
    }

    @Override
    public String getCodeSetVersion()
    {
        return getImportableInfo().getInfoMap().get("Pega-Codeset-Version");
    }

    /**
     * Splits a comma list without trimming, so "a.jar,b.jar," gives [a.jar, b.jar] because
     * String.split drops trailing empty strings; null or empty gives an empty list.
     */
    @Override
    public List<String> getJarsToRemove()
    {
        String jarsToRemoveCSV = getImportableInfo().getInfoMap().get("Pega-Jars-To-Remove");
        if (Strings.isNullOrEmpty(jarsToRemoveCSV))
        {
            return new ArrayList<>();
        }
        return Lists.newArrayList(jarsToRemoveCSV.split(","));
    }

    @Override
    public void setSaveRollbackData(boolean save)
    {
    }

    public String getProductName()
    {
        return mProductName;
    }

    public String getProductVersion()
    {
        return mProductVersion;
    }

    public String getBuildName()
    {
        return mBuildName;
    }

    @Override
    public void setGenerateReferences(boolean aGenerate) 
    {
        this.mGenerateIndexReferences = aGenerate;
    }

    /**
     * Product info is written only when Application.xml named a product; version, build and
     * previous version may still be null.
     */
    @Override
    public void importProductInfo() throws PRException
    {
        if(!Strings.isNullOrEmpty(mProductName))
        {
            generateProductInfo();
        }
    }

    /**
     * Generates the product info from this bundle's product name, version and build.
     */
    private void generateProductInfo() throws PRException
    {
        ProductInfoUtil infoUtil = new ProductInfoUtil();
        infoUtil.setBuildName(mBuildName);
        infoUtil.setProductName(mProductName);
        infoUtil.setProductVersion(mProductVersion);
        // Null unless setUpgradeFromVersion was called before this import.
        infoUtil.setPreviousVersion(mUpgradeFromVersion);
        try
        {
            infoUtil.generateProductInfo();
        }
        catch (IOException e)
        {
            throw new PRException(e);
        }
    }

    @Override
    public Properties getApplicationProperties()
    {
        return mApplicationProperties;
    }

    /**
     * Opens the step's inner file for reading with the bundle properties; the caller owns the
     * returned archive and must close it.
     */
    @Override
    public IPegaArchive getArchive(IApplicationStep step) throws PRException
    {
        try
        {
            final IPegaArchive archive = (IPegaArchive) PRRuleMgmtUtilsImpl.getInstance().createArchiveForRead(getInnerFile(step.getName()), mApplicationProperties);
            return archive;
        }
        catch (InvalidStreamError e)
        {
            throw new PRException(e);
        }
    }

    /**
     * May open and cache the DB config archive as a side effect.
     */
    @Override
    public boolean hasDBConfigArchive()
    {
        return getDBConfigArchive() != null ? true : false;       
    }

    /**
     * Compares DB names from the config archive, which may be null, and the schema archive against
     * the live database on the current thread; the flag makes the synchronizer override names that
     * are already valid.
     */
    @Override
    public DBNamesSynchronizationResult synchronizeDBNames(boolean shouldUpdateValidDBNames) throws PRException
    {
        final PegaArchive configArchive = (PegaArchive) getDBConfigArchive();
        final DBNamesSynchronizerImpl synchronizer = new DBNamesSynchronizerImpl(
                ThreadContainer.get(), 
                ThreadContainer.get().getDatabase(), 
                PREngineProvider.getData().getDatabaseImplConnectionManager(), 
                configArchive, 
                getDBNamesFromSchemaArchive());
        synchronizer.setForceOverride(shouldUpdateValidDBNames);
        synchronizer.synchronize();
        return synchronizer.getSynchronizationResult();
    }

    /**
     * Checks the step name for traversal before resolving it under the staging directory, where
     * code steps are unpacked.
     */
    public File getCodeDirectory(final IApplicationStep step)
    {
        SystemManagementUtils.checkForPathTraversal(step.getName());
        return getStagingDir().resolve(step.getName()).toFile();
    }

    public SortedSet<String> getClassesToSkipOnDelete()
    {
        return getClassListFromApplicationProperties("_upgrade_exclude_delete_classes");
    }

    public SortedSet<String> getClassesToSkipOnUpdate()
    {
        return getClassListFromApplicationProperties("_upgrade_exclude_update_classes");
    }

    /**
     * Tokenizes a comma list into a sorted set without trimming: "B,A,,A" gives {A, B}, because
     * StringTokenizer skips empty tokens and the set drops duplicates; a missing property gives an
     * empty set.
     */
    private SortedSet<String> getClassListFromApplicationProperties(String classListPropertyName)
    {
        SortedSet<String> classes = new TreeSet<>();
        if (mApplicationProperties != null)
        {
            String classList = (String)mApplicationProperties.get(classListPropertyName);
            if(Strings.isNullOrEmpty(classList))
            {
                return classes;
            }
            
            final StringTokenizer parser = new StringTokenizer(classList, ",", false);
            while (parser.hasMoreTokens())
            {
                final String cls = parser.nextToken();
                classes.add(cls);
            }
        }
        
        return classes;
    }

    /**
     * Downloads a file for each product tied to the bundle and installs its selected hotfixes in
     * standard mode, allowing earlier hotfixes to be committed. Each installer is closed even when
     * installing fails.
     */
    public void importApplicationHotfixes() throws PRException
    {
        UpdateManagerAPI api = PREngineProvider.getUpdateManager().getUpdateManagerAPI();
        try
        {
            PRThread thread = ThreadContainer.get();
            Collection<PRFile> applicationDLs = getApplicationDLs(api, thread);
            Iterator<PRFile> appIter = applicationDLs.iterator();
            while (appIter.hasNext())
            {
                PRFile appDL = appIter.next();
                InstallerAPI installer = null;
                try
                {
                    installer = api.getInstaller(appDL, thread);
                    installer.setCommitEarlierHotfixes(true);
                    installer.setInstallMode(InstallerAPI.InstallMode.STANDARD);
                    installer.installSelectedHotfixes(thread);
                }
                finally
                {
                    if (installer != null)
                    {
                        installer.close();
                    }
                }
            }
        }
        catch (InstallException e)
        {
            throw new PRException(e);
        }        
    }
    
    /**
     * Collects product name and version pairs, starting with the bundle's own product. The
     * tree-keyed multimap sorts names and lets one name hold several versions.
     */
    protected Collection<PRFile> getApplicationDLs(UpdateManagerAPI api, PRThread thread) throws PRException
    {
        Multimap<String, String> productMap = MultimapBuilder.treeKeys().arrayListValues().build();
        if (mProductName != null)
        {
            productMap.put(mProductName, mProductVersion);
        }
        // A null archive, meaning no PAR step, is allowed: try-with-resources skips closing a null
        // resource.
        try (PegaArchive pegaArchive = getPegaArchiveToReadArchiveMetadata())
        {
            if (pegaArchive != null)
            {
                TreeSet<Inventory.InventoryInstance> productList = pegaArchive.getInventory().getCollectionForClass("Data-Admin-Product-Framework");
                Iterator<Inventory.InventoryInstance> productIter = productList.iterator();
                while (productIter.hasNext())
                {
                    ClipboardPage instancePage = productIter.next().getAsPage();
                    String instanceKey = instancePage.getProperty("pxKey").toString();
                    // Name and version come from the stored database instance rather than from the
                    // archive, and instances not found in the database are skipped.
                    ClipboardPage dapf = thread.getDatabase().open(instanceKey, false);
                    if (dapf != null)
                    {
                        String productName = dapf.getProperty("pxProductName").toString();
                        String productVersion = dapf.getProperty("pxProductVersion").toString();
                        productMap.put(productName, productVersion);
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new PRException(e);
        }
        Collection<PRFile> dls = new ArrayList<>();
        // Nothing is downloaded when no product was found, and an empty list is returned.
        if (!productMap.isEmpty())
        {
            try
            {
                dls = api.downloadDLs(thread, productMap);
            }
            catch (InstallException e)
            {
                throw new PRException(e);
            }
        }
        return dls;
    }

    @Override
    public void importDBConfig(MgmtLog aLog) throws PRException
    {
        throw new UnsupportedOperationException("importDBConfig is no longer supported");
    }
    
    @Override
    public void close() throws IOException
    {
        // Closes only a schema archive that was actually opened, then deletes the staging
        // directory, after which inner files can no longer be read.
        if (mSchemaArchive != null)
        {
            mSchemaArchive.close();
        }
        cleanUpStagingDir();
    }
}
