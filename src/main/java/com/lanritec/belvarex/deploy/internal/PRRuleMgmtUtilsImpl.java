/*
 * Central factory and utility entry point for rule management work: creating exports and
 * inventories, opening archives, running imports, reindexing and exposing columns, rollbacks,
 * skimming, SQL formatting and settings lookup. Almost every method reads the current engine
 * thread from ThreadContainer, so callers must run on an engine thread that has a database. Most
 * methods build a helper object, pass it its arguments and return it or run it, and keep no state
 * between calls. The exceptions are the static explicit-DDL flag and the per-database terminator
 * cache, which live on the single shared instance.
 */
package com.lanritec.belvarex.deploy.internal;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils;
import com.lanritec.belvarex.deploy.external.importable.commands.ImportOptionCommand;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.external.util.AppRulesetQueryUtilImpl;
import com.lanritec.belvarex.deploy.external.util.EngineImportOptions;
import com.lanritec.belvarex.deploy.external.util.ICollector;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.appconfig.AppConfigManagerImpl;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.PageKeeperArchive;
import com.lanritec.belvarex.deploy.internal.archive.ParFile;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.RulesMoveArchive;
import com.lanritec.belvarex.deploy.internal.archive.SchemaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.UpdateDependentApplicationsQueueProcessor;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterDataModel;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.TableMigrator;
import com.lanritec.belvarex.deploy.internal.archive.importer.TableMigratorDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.TableMigratorImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.UpgradeRulesSynchronizer;
import com.lanritec.belvarex.deploy.internal.archive.info.ImportableInformationFactory;
import com.lanritec.belvarex.deploy.internal.archive.metainfo.ArchiveMetaInfoFactory;
import com.lanritec.belvarex.deploy.internal.archive.postimport.ImportResultBuilder;
import com.lanritec.belvarex.deploy.internal.archive.validation.DBNameValidator;
import com.lanritec.belvarex.deploy.internal.archive.validation.ExportSchemaInventoryValidator;
import com.lanritec.belvarex.deploy.internal.archive.validation.ImportValidatorImpl;
import com.lanritec.belvarex.deploy.internal.codebase.CodebaseImpl;
import com.lanritec.belvarex.deploy.internal.disableoperators.OperatorOptions;
import com.lanritec.belvarex.deploy.internal.importable.ImportFactory;
import com.lanritec.belvarex.deploy.internal.importable.commands.ImportCommandFactory;
import com.lanritec.belvarex.deploy.internal.importable.commands.ImportCommandParser;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.deploy.internal.inventory.SearchInventoryFilterImpl;
import com.lanritec.belvarex.deploy.internal.inventory.SearchInventoryImpl;
import com.lanritec.belvarex.deploy.internal.processors.factory.ProcessorFactory;
import com.lanritec.belvarex.deploy.internal.purgearchive.PurgeArchiveManager;
import com.lanritec.belvarex.deploy.internal.restorepoint.ApplicationRollbackImpl;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistorySaver;
import com.lanritec.belvarex.deploy.internal.restorepoint.RestorePointAPIImpl;
import com.lanritec.belvarex.deploy.internal.restorepoint.SystemRollbackImpl;
import com.lanritec.belvarex.deploy.internal.restorepoint.UserRollbackImpl;
import com.lanritec.belvarex.deploy.internal.revalidate.RevalidateQueueProcessor;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.RuleQueueProcessor;
import com.lanritec.belvarex.deploy.internal.schema.scanner.ColumnScannerDataModel;
import com.lanritec.belvarex.deploy.internal.schema.scanner.ColumnScannerDataModelImpl;
import com.lanritec.belvarex.deploy.internal.schema.scanner.UnpopulatedColumnScanner;
import com.lanritec.belvarex.deploy.internal.skim.validators.CheckedOutRulesValidator;
import com.lanritec.belvarex.deploy.internal.updatedass.processor.UpdateDASSProcessor;
import com.lanritec.belvarex.deploy.internal.util.CollectorImpl;
import com.lanritec.belvarex.deploy.internal.util.ExportFactory;
import com.lanritec.belvarex.deploy.internal.util.ExposeCols;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.ImportCodeOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.ImportRuleOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.MTRuleValidatorImpl;
import com.lanritec.belvarex.deploy.internal.util.MissingDependenciesExtractor;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.NioFileHolder;
import com.lanritec.belvarex.deploy.internal.util.NonBelvaRexCollector;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.deploy.internal.util.VersionUtils;
import com.lanritec.belvarex.deploy.internal.util.upgrade.ExistingApplicationUpgrader;
import com.lanritec.belvarex.deploy.internal.wrapperobject.getset.ObjectWrapperGetters;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.deploy.AppRulesetQueryUtil;
import com.lanritec.belvarex.priv.deploy.importable.ImportCodeOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;
import com.lanritec.belvarex.priv.deploy.importable.ImportRuleOptions;
import com.lanritec.belvarex.priv.deploy.importable.InteractiveImportProcessManager;
import com.lanritec.belvarex.priv.deploy.importable.NonInteractiveImportProcessManager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.restorepoint.RestorePointAPI;
import com.lanritec.belvarex.priv.rulemgmt.ABVRulesetContext;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationPackagingTools;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetaInfo;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Collector;
import com.lanritec.belvarex.priv.rulemgmt.Export;
import com.lanritec.belvarex.priv.rulemgmt.ImportResult;
import com.lanritec.belvarex.priv.rulemgmt.ImportValidator;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.MissingDependencies;
import com.lanritec.belvarex.priv.rulemgmt.PageKeeper;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.ProductMetadata;
import com.lanritec.belvarex.priv.rulemgmt.ReIndexType;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeOptions;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeResult;
import com.lanritec.belvarex.priv.rulemgmt.RuleSetMaint;
import com.lanritec.belvarex.priv.rulemgmt.SearchInventory;
import com.lanritec.belvarex.priv.skim.MajorSkimInput;
import com.lanritec.belvarex.priv.skim.MinorSkimInput;
import com.lanritec.belvarex.priv.skim.SkimInputComposition;
import com.lanritec.belvarex.priv.skim.SkimRequest;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

import net.openhft.hashing.LongHashFunction;

/**
 * Builds and returns objects used in Rule Management.
 */
public class PRRuleMgmtUtilsImpl implements PRRuleMgmtUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: PRRuleMgmtUtilsImpl.java 207693 2016-08-11 23:17:59Z ExampleUser $");
	/**
	 * One logger for the whole class; error paths log through it before wrapping or swallowing
	 * exceptions.
	 */
	protected static final LogHelper oLog = new LogHelper(PRRuleMgmtUtilsImpl.class);

	/**
	 * Class the post-import activity applies to.
	 */
	private static final String APPLIES_TO = "PegaAccel-Management-Import";
	
	/**
	 * Name of the activity run after an import.
	 */
	private static final String POSTIMPORT_ACTIVITY_NAME = "pxPostImport"; 
	
	/**
	 * Eagerly created sole instance; the private constructor means every caller shares it, and
	 * with it mCachedTerminatorChars.
	 */
	private static final PRRuleMgmtUtilsImpl singleton = new PRRuleMgmtUtilsImpl();
	/**
	 * Tri-state cache: null means the dynamic setting has not been read yet, and after the first
	 * useExplicitDDLForZos call it holds the computed answer for the life of the class.
	 */
	private static Boolean mUseExplicitDDLForZos = null;
	private static final String SLASH = "/";
	/**
	 * Anchored and case-sensitive, so only the exact actions Save, Delete or New match; "SaveAs"
	 * or "save" do not.
	 */
	private static final String ACTION_RENAME_REGEX = "^(Save|Delete|New)$";

	private PRRuleMgmtUtilsImpl()
	{
		//Limit instantiation to ourselves
	}

	public static final PRRuleMgmtUtilsImpl getInstance()
	{
		return singleton;
	}

	@Override
	@Deprecated
	public final Export createExport(String aFileName, boolean storeAsXml, ClipboardPage aLogPage) throws IOException
	{
		// The storeAsXml argument is not used; this overload always asks for compatibility mode
		// true.
		return createExport(aFileName, aLogPage, true);
	}

	@Override
	public final Export createExport(String aFileName, ClipboardPage aLogPage) throws IOException
	{
		// Same as the three-argument form with compatibility mode off.
		return createExport(aFileName, aLogPage, false);
	}

	@Override
	public final Export createExport(String aFileName, ClipboardPage aLogPage, boolean aCompatMode) throws IOException
	{
		// Wraps the raw log page in a MoveLog so the MgmtLog overload below does the real work.
		return createExport(aFileName, new MoveLog(aLogPage), aCompatMode);
	}
	
	@Override
	public IExport createExport(String aFileName, MgmtLog aLog, boolean aCompatMode) throws IOException
	{
		try
		{
			// The cast requires the MgmtLog to also implement IMgmtLog; any other implementation
			// fails with ClassCastException before the export is built.
			return ExportFactory.getExport(new PRFile(aFileName), aCompatMode, (IMgmtLog)aLog);
		}
		catch (PegaArchiveException e)
		{
			oLog.error(e);
			// The original PegaArchiveException is only logged, not chained, so callers get a
			// plain IOException with a fixed message.
			throw new IOException("Unable to create a new archive!");
		}
	}

	@Override
	public final Export createExport(String aFileName, ClipboardPage aLogPage, boolean aCompatMode, List<String> aExcludeClasses) throws IOException
	{
		return createExport(aFileName, new MoveLog(aLogPage), aCompatMode, aExcludeClasses);
	}
	
	@Override
	public IExport createExport(String aFileName, MgmtLog aLog, boolean aCompatMode, List<String> aExcludeClasses) throws IOException
	{
		try
		{
			// Same creation path as the overload above, with aExcludeClasses handed to
			// ExportFactory as well.
			return ExportFactory.getExport(new PRFile(aFileName), aCompatMode, (IMgmtLog)aLog, aExcludeClasses);
		}
		catch (PegaArchiveException e)
		{
			oLog.error(e);
			// The cause is only logged here too, so the thrown IOException carries no chained
			// exception.
			throw new IOException("Unable to create a new archive!");
		}
	}	

	@Override
	public ClipboardPage getThirdPartyJars()
	{
		// A new CodebaseImpl is built on every call; nothing is cached between calls.
		CodebaseImpl codebase = new CodebaseImpl();
		return codebase.getThirdPartyJars();
	}

	@Override
	public final Inventory createInventory(int aInventorySequence)
	{
		return new ParInventory(aInventorySequence);
	}

	@Override
	public final SearchInventory createSearchInventory()
	{
		return new SearchInventoryImpl();
	}
	
	@Override
	public final SearchInventory.SearchInventoryFilter createSearchInventoryFilter()
	{
		return new SearchInventoryFilterImpl();
	}
	
	@Override
	public final Inventory.InventoryInstance createInventoryInstance(ClipboardPage aPage) throws InvalidStreamError
	{
		return new ParInventory.InstanceInfo(aPage);
	}
	
	@Override
	public final byte[] serializeInventory(Inventory aInventory) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Try-with-resources closes the ObjectOutputStream, which writes any buffered data into
		// baos before toByteArray reads it below.
		try(ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(aInventory);	
			oos.flush();
		}
		// Runs after the stream is closed, so the returned array holds the complete serialized
		// object graph.
		return baos.toByteArray();
	}

	@Override
	public final Inventory deserializeInventory(InputStream aInStream) throws ClassNotFoundException, IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(aInStream)) {
			// The cast is to ParInventory, so a stream holding any other Inventory type fails with
			// ClassCastException even if it read successfully.
			return (ParInventory)in.readObject();
		}
	}

	// Uses the same serialization as serializeInventory.
	@Override
	public final byte[] serializeSearchInventory(SearchInventory aSearchInventory) throws IOException
	{
		// Any bytes produced here can be read back with deserializeSearchInventory, since both use
		// plain Java object serialization.
		return serializeInventory(aSearchInventory);
	}

	@Override
	public final Inventory deserializeSearchInventory(InputStream aInStream) throws ClassNotFoundException, IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(aInStream)) {
			// Closing the ObjectInputStream also closes the caller's aInStream.
			return (SearchInventory)in.readObject();
		}
	}
	
	@Override
	public final Inventory synchronize(Inventory aInventory) throws PRException
	{
		Properties props = new Properties();
		// Both exclusion lists are set to empty strings, so the synchronizer is given no classes
		// to leave out of updates or deletes.
		props.setProperty("_upgrade_exclude_update_classes", "");
		props.setProperty("_upgrade_exclude_delete_classes", "");
		    
		ImporterDataModel model = new ImporterDataModelImpl((EngineDatabase)ThreadContainer.get().getDatabase());
		UpgradeRulesSynchronizer synchronizer = new UpgradeRulesSynchronizer(model, props);
		// The synchronizer changes the inventory in place; the cast requires an IParInventory,
		// such as the ParInventory built by createInventory.
		synchronizer.performSynchronization((IParInventory)aInventory);
		
		// Returns the same instance that was passed in, now synchronized, not a copy.
		return aInventory;
	}

	@Override
	public final Collector createCollector(String aOldString, String aNewString)
	{
		return new CollectorImpl((EngineDatabase)ThreadContainer.get().getDatabase(), aOldString, aNewString);
	}

	@Override
	public final Collector createCollector(Collection aOldStrings, Collection aNewStrings)
	{
		return new CollectorImpl((EngineDatabase)ThreadContainer.get().getDatabase(), aOldStrings, aNewStrings);
	}
	
	@Override
	public final Collector createCollector(int aInventorySequence)
	{
		return new CollectorImpl((EngineDatabase)ThreadContainer.get().getDatabase(), aInventorySequence);
	}
	
	@Override
	public final ICollector createCollector()
	{
		// Defaults to the full collector, not the restricted one.
		return createCollector(false); 
	}

	@Override
	public final ICollector createCollector(boolean nonBelvaRexOnly)
	{
		// When true, a NonBelvaRexCollector is returned instead of CollectorImpl; both are bound
		// to the current thread's database.
		if (nonBelvaRexOnly) {
			return new NonBelvaRexCollector((EngineDatabase)ThreadContainer.get().getDatabase());
		}
		return new CollectorImpl((EngineDatabase)ThreadContainer.get().getDatabase());
	}
	
	@Override
	public RuleSetMaint createRuleSetMaint()
	{
		return PREngineProvider.getData().ctorRuleSetMaint();
	}
	
	@Override
	public RuleSetMaint createRuleSetMaint(int aSortOrder)
	{
		return PREngineProvider.getData().ctorRuleSetMaint(aSortOrder);
	}

	@Override
	public final void validateForMTImport(Inventory aInventory) throws PRException
	{
		// Validation failures are reported by MTRuleValidatorImpl throwing PRException; there is
		// no return value.
		new MTRuleValidatorImpl(aInventory).validateForMTImport();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils#validateForMTSave(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	@Override
	public final void validateForMTSave(ClipboardPage aPage) throws PRException
	{
		new MTRuleValidatorImpl(aPage).validateForMTSave();
	}

	@Override
	public final boolean canEditRole(String roleName) throws PRException
	{
		// A validator built with no inventory or page is enough for the role check.
		return new MTRuleValidatorImpl().canEditRole(roleName);
	}

	@Override
	public final ArchiveInfo createArchiveInfo()
	{
		ImportableInformationFactory factory = ImportableInformationFactory.getInstance();
		// Goes through the shared factory, and the cast assumes the factory returns an ArchiveInfo
		// for the argument given.
		return (ArchiveInfo)factory.createImportableInfo(0);
	}

	@Override
	public Importable readArchive(PRFile aFile, Properties propSubs) throws PegaArchiveException {
		// Wraps the PRFile so the IFileHolder overload below does the type detection.
		return readArchive(new PRFileHolder(aFile), propSubs);
	}

	public Importable readArchive(IFileHolder aFile, Properties propSubs) throws PegaArchiveException {
		try {
			// detect the archive type
			int ARType = ParUtilsImpl.getInstance().getArchiveType(aFile);	
			
			// The type is logged only for real files; a directory or null holder gets no log line.
			if ( aFile != null && !aFile.isDirectory()) {
				oLog.infoForced(aFile.getName() + " is " +  ParUtilsImpl.getInstance().getArchiveTypeString(ARType));
			}
			
			// return the right archive type, keyed by the archive type code
			switch ( ARType ) {
				// Each case turns a numeric type code from ParUtilsImpl into the matching reader
				// class; codes 1, 2 and 15 all open as ParFile.
				case 1:
				case 2:	
				case 15:				
					return new ParFile(aFile, propSubs);	
						
				// Codes 3 and 35 share PegaArchiveImpl; 4 opens as ApplicationBundle, 8 as
				// JavaArchiveImpl and 9 as SchemaArchiveImpl, and those three are never given
				// propSubs.
				case 3:
				case 35:
					return new PegaArchiveImpl(aFile, propSubs);
					
				case 4:
					return new ApplicationBundle(aFile);
					
				case 5:		
					return new RulesMoveArchive(aFile, propSubs, 300);
					
				case 8:
					return new JavaArchiveImpl(aFile);
					
				case 9:
					return new SchemaArchiveImpl(aFile);
				// Any code not listed, including one for a file that could not be recognized, is
				// reported as corrupt or unsupported.
				default:
					throw new PegaArchiveException("PRRuleMgmtUtils", "createArchiveForRead(PRFile)", "Corrupt archive or unsupported archive type.");
			}
		} catch ( IOException | PRException e) {
			// I/O and engine failures met while detecting or opening the archive are rethrown as
			// PegaArchiveException with the cause kept.
			throw new PegaArchiveException("PRRuleMgmtUtils", "createArchiveForRead(PRFile)", e.getMessage(), e);
		}
	}

	/** 
	 * @see com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils#readArchiveInfo(java.lang.String)
	 */
	@Override
	public ImportableInfo readArchiveInfo(String aFileName) throws PegaArchiveException {
		PRFile prFile = new PRFile(aFileName);
		ImportableInformationFactory impInfFactory = ImportableInformationFactory.getInstance();
		// Only the metadata is read through the factory; no Importable archive object is built.
		return impInfFactory.createImportableInfo(prFile);
	}	

	/** 
	 * Factory method to determine the archive type of an existing file and return the appropriate archive object.
	 * 
	 * @param aFileName String name of the file
	 * @param propSubs Properties, mapping of substitution variables
	 * 
	 * @return Importable
	 * 
	 * @throws PegaArchiveException
	 */
	@Override
	public Importable readArchive(String aFileName, Properties propSubs) throws PegaArchiveException {
		PRFile prFile = new PRFile(aFileName);
		// Delegates to the PRFile overload, which wraps the file in a PRFileHolder.
		return readArchive(prFile, propSubs);
	}

	/** 
	 * Factory method to determine the archive type of an existing file and return the appropriate archive object.
	 * 
	 * @param aFileName String name of the file
	 * 
	 * @return Importable
	 * 
	 * @throws PegaArchiveException
	 */
	@Override
	public Importable readArchive(String aFileName) throws PegaArchiveException {
		// A null substitution map means no property substitution is applied by the archive
		// readers.
		return readArchive(aFileName, null);
	}

	/** 
	 * Factory method to determine the archive type of an existing file and return the appropriate archive object.
	 * 
	 * @param aFile PRFile the file
	 * 
	 * @return Importable
	 * 
	 * @throws PegaArchiveException
	 */
	@Override
	public Importable readArchive(PRFile aFile) throws PegaArchiveException {
		// Holder wrapping happens here so all readArchive paths meet in readArchive(IFileHolder,
		// Properties).
		return readArchive(new PRFileHolder(aFile));
	}

	// Return the appropriate archive object.
	public Importable readArchive(IFileHolder aFile) throws PegaArchiveException {
		// Same as the two-argument form with no substitution properties.
		return readArchive(aFile, null);
	}
	
	/**
	 * Create a read only archive.
	 */
	@Override
	public final PegaArchive createArchiveForRead(PRFile aFile, Properties propSubs) throws InvalidStreamError {
		// The cast succeeds only for archive types that implement PegaArchive; other types, such
		// as an application bundle or a JAR if their classes do not implement it, fail with
		// ClassCastException.
		return (PegaArchive) readArchive(aFile, propSubs);
	}

	/**
	 * Create a read only archive.
	 */
	@Override
	public final PegaArchive createArchiveForRead(IFileHolder aFile, Properties propSubs) throws InvalidStreamError {
		// Same cast limit as the PRFile overload above.
		return (PegaArchive) readArchive(aFile, propSubs);
	}

	/**
	 * Create a read only archive.
	 */
	@Override
	public final PegaArchive createArchiveForRead(String aFileName) throws InvalidStreamError {
		PRFile prFile = new PRFile(aFileName);
		// No substitution properties are passed when opening by file name.
		return createArchiveForRead(prFile, null);
	}

	/**
	 * Create a read only archive.
	 */
	@Override
	public final PegaArchive createArchiveForRead(PRFile aFile) throws InvalidStreamError {
		// Wraps the file so the IFileHolder overload is the single path into readArchive.
		return createArchiveForRead(new PRFileHolder(aFile));
	}

	/**
	 * Create a read only archive.
	 */
	@Override
	public final PegaArchive createArchiveForRead(IFileHolder aFile) throws InvalidStreamError {
		// Same as the two-argument overload with a null substitution map.
		return createArchiveForRead(aFile, null);
	}

	/**
	 * @see com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils#createManagementLog(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	@Override
	public final MgmtLog createManagementLog(ClipboardPage logPage) {
		// The log writes to the given page; that page is not copied.
		return new MoveLog(logPage);
	}

	/**
	 * @see com.lanritec.belvarex.deploy.external.PRRuleMgmtUtils#createManagementLogPage(java.lang.String)
	 */
	@Override
	public ClipboardPage createManagementLogPage(String aUserID)
	{
		return MoveLog.createLogPage(aUserID);
	}

	/**
	 * Implements CompileLibraries method at system level
	 * @return boolean true if successful 
	 */
	@Override
	public final boolean compileLibraries(PegaArchive pegaArchive, MgmtLog log) throws DatabaseException 
	{
		return performCompileLibraries(pegaArchive, log, true);
	}
	
	@Override
	public final void compileLibrariesEmbedded(PegaArchive pegaArchive, MgmtLog log, String sideName) throws IOException, PRException 
	{
		// A new runner is built for each call and the work happens in doCompileLibraries; this
		// instance is passed so the runner can call back into it.
		new CompileLibraryRunner(this, pegaArchive, log, sideName).doCompileLibraries();	
	}
	
	/**
	 * Enqueues the libraries with the given keys for compilation.
	 * Returns false if none of the library definitions could be found.
	 */
	public final boolean performCompileLibraries(Collection<String> aLibKeys, boolean aCheckSecurity, MgmtLog aLog) throws DatabaseException
	{
		// Fails fast outside an engine thread, because both the database lookups and the library
		// utility below need the thread.
		PRThread prtRef = ThreadContainer.get();
		
		if (prtRef == null)
		{
			throw new IllegalStateException("Not running in the context of Rules Engine thread.");
		}
		
		Database dbRef = prtRef.getDatabase();
		
		if (dbRef == null)
		{
			throw new IllegalStateException("No Database access available.");
		}
		
		String cpLibraryName = null;

		List<ClipboardPage> lstPages = new ArrayList<ClipboardPage>();

		// Each key is opened as a whole instance; keys that do not resolve are skipped with a
		// debug message, so one missing library does not stop the others.
		for (Iterator<String> iterKeys = aLibKeys.iterator(); iterKeys.hasNext(); )
		{
			String sKey = iterKeys.next();
			// aCheckSecurity decides whether the open is done under the caller's access rights.
			ClipboardPage cpLibraryPage = dbRef.open(sKey, aCheckSecurity);
			
			if (cpLibraryPage != null)
			{
				cpLibraryName = cpLibraryPage.getString("pyLibraryName");
				// The library name is read from pyLibraryName only to make the log entry readable;
				// the page itself is what gets enqueued.
				aLog.logMessage("Enqueuing " + cpLibraryName + " for compilation (" + sKey + ")");
				lstPages.add(cpLibraryPage);
			}
			else
			{
				if (oLog.isDebugEnabled())
				{	
					oLog.debug("Unable to locate library definition: " + sKey);
				}
			}
		}
		
		// The result of extractSome decides the return value; when no key opened, nothing is
		// enqueued and the method returns false.
		if (!lstPages.isEmpty())
		{
			return PREngineProvider.getGen().createLibraryUtility(ThreadContainer.get()).extractSome(lstPages);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param aPegaArchive
	 * 			pass Archive
	 * @param aLog
	 * 			log entry
	 * @param aCheckSecurity
	 * 			check the either operator has access to perform compile library or not
	 * @return True if operation successfully performed
	 * @throws DatabaseException
	 */
	final public boolean performCompileLibraries(PegaArchive aPegaArchive, MgmtLog aLog, boolean aCheckSecurity)
	throws DatabaseException
	{
		// A null log is replaced with a MoveLog that has no page, so the status calls below never
		// need a null check.
		if(aLog == null){
			aLog = new MoveLog(null);
		}
		
		// getting the Library keys for importing archive
		SortedSet libKeys = aPegaArchive.getInventory().getLibraries();
		// An archive with no libraries counts as success and skips compilation, returning true.
		if(!libKeys.isEmpty()){
				aLog.setOperationalStatus("Compiling Libraries in archive");
				return performCompileLibraries(libKeys,aCheckSecurity,aLog);
			} 
			aLog.setOperationalStatus("No Libraries Found - Skipping Compilation");
		return true;
	}
	/**
	 * This will populate the activity steps with user data.
	 */
	public final void doActivity(String aClassName, String aActName, ClipboardPage aStepPage, ParameterPage aParamPage) throws IOException, PRException
	{
		// A new runner is built for each call; this method keeps no state.
		new ActivityRunner(aClassName, aActName, aStepPage, aParamPage).doActivity();
	}

	/**
	 * This method retrieves the ruleset and version list of rulsets that depend on it.
	 */
	@Override
	public List getDependentRuleSetList(String aRuleSetName, String aRuleSetVersion)
	{
		// The database must be the EngineDatabase implementation because of the cast.
		return ParUtilsImpl.getInstance().getDependentRuleSetList((EngineDatabase)ThreadContainer.get().getDatabase(), aRuleSetName, aRuleSetVersion);
	}


	/**
	 * 
	 * @return
	 * returns BelvaRex Prod-Version-Number.
	 */
	@Override
	public Optional<String> getUpgradeFromVersion() throws PRException
	{
		IPRThread thread = (IPRThread)ThreadContainer.get();
		final String ID_DATAADMINPRODUCT = "Data-Admin-Product";
		String fromVersion = null;
		// Returns at most two rows, newest first, so the first row is the latest product record
		// and the second the one before it.
		List<StringMap> results = getDataAdminProducts(thread);

		Iterator<StringMap> resultItr = results.iterator();
		// With no rows at all the method throws instead of returning an empty Optional.
		if (resultItr.hasNext()) {

			//get the latest installed BelvaRex value 
			String pySettingValue = resultItr.next().getString("pySetting");

			// An empty pySetting on the newest row skips every branch and yields an empty
			// Optional.
			if (!pySettingValue.isEmpty()) {
				// Settings starting with 07 and lower than "07-10-31" are looked up in a fixed
				// table; a value not in the table gives null and so an empty result.
				if (versionIsLessThan(pySettingValue, "07-10-31") && pySettingValue.startsWith("07")) {
					// parse the Settings value and get pxProductversion
					fromVersion = getVersionFor7x(pySettingValue);
				} else if (pySettingValue.startsWith("06") || pySettingValue.startsWith("05")) {
					// 6.x version parse the Settings value and get pxProductversion
					char majorVersion = pySettingValue.charAt(1);
					// Takes the characters at positions 1, 4 and 6, so "06-02-30" gives '6', '2'
					// and '3' and the result "6.2.3"; this assumes the setting always has this
					// two-digit dashed layout.
					char minorVersion = pySettingValue.charAt(4);
					char patchVersion = pySettingValue.charAt(6);
					fromVersion = String.valueOf(majorVersion) + '.' + String.valueOf(minorVersion) + '.'
							+ String.valueOf(patchVersion);
				} else {
					// if it is 7.1 or later check of the prevLatest version exists
					if (resultItr.hasNext()) {
						// get the pxProductversion value part of the record
						String appVer = resultItr.next().getString("pxProductVersion");
						return Optional.of(appVer);
					}
				}
			}
		} else {
			throw new PRException("Could not read the value from record. There is no record in " + ID_DATAADMINPRODUCT);
		}
		return Optional.ofNullable(fromVersion);
	}

	@Override
	public Optional<String> getUpgradeFromRulesetVersion(PRThread thread) throws PRException {
		try {
			List<StringMap> products = getDataAdminProducts(thread);
			// Unlike getUpgradeFromVersion, only the newest row is used and its raw pySetting is
			// returned unparsed.
			if (products.isEmpty()) {
				throw new PRException("Could not find Data-Admin-Product");
			}
			// The filter turns an empty setting into an empty Optional, so callers never get ""
			// back.
			return Optional.ofNullable(products.get(0).getString("pySetting"))
					.filter(((Predicate<String>) String::isEmpty).negate());
		} catch (RuntimeException e) {
			// Runtime failures from the query, such as a driver or cast error, are wrapped so
			// callers only need to handle PRException.
			throw new PRException("Failed to get upgrade from version", e);
		}
	}

	private List<StringMap> getDataAdminProducts(PRThread thread) {
		// The cast requires the engine's concrete builder type; the fluent calls below are made on
		// that object.
		NativeSQLBuilder builder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();

		final String ID_DATAADMINPRODUCT = "Data-Admin-Product";
		final String ID_PXCREATEDATETIME = "pxCreateDateTime";
		final String ID_PYPRODUCTNAME = "pxProductName";
		final String ID_PYPRODUCTNAMEVALUE = "BelvaRex Process Commander";
		final String ID_PXPRODUCTVERSION = "pxProductVersion";
		final String PYSETTING = "pySetting";

		// Search the BelvaRex Prod-Version-Number
		INativeSQLBuilder queryBuilder = builder.setSecurityEnabled(false).select(NativeSQL.field("DAP", "pySetting", PYSETTING),
				NativeSQL.field("DAP", ID_PXPRODUCTVERSION, ID_PXPRODUCTVERSION),
				NativeSQL.field("DAP", ID_PXCREATEDATETIME, ID_PXCREATEDATETIME))
				.from(ID_DATAADMINPRODUCT, "DAP")
				.where(NativeSQL.filter("A", "DAP.pxObjClass", OperatorType.EQ, ID_DATAADMINPRODUCT, Boolean.TRUE),
						NativeSQL.filter("B", "DAP." + ID_PYPRODUCTNAME, OperatorType.EQ, ID_PYPRODUCTNAMEVALUE, Boolean.TRUE))
				.filterLogic("A AND B")
				.orderBy(new SortType[]{SortType.DESC}, NativeSQL.field("DAP", ID_PXCREATEDATETIME))
				.setMaxRecords(2L);

		return PREngineProvider.getData().executeNativeSQL(queryBuilder, thread);
	}

	private String getVersionFor7x(String settingValue) {
		// parse the Settings value and get pxProductversion
		Map<String, String> productVersions = new HashMap<>();
		// Only the even-numbered settings between "07-10-02" and "07-10-30" are mapped; any other
		// value returns null.
		productVersions.put("07-10-02", "7.1.0");
		productVersions.put("07-10-04", "7.1.1");
		productVersions.put("07-10-06", "7.1.2");
		productVersions.put("07-10-08", "7.1.3");
		productVersions.put("07-10-10", "7.1.4");
		productVersions.put("07-10-12", "7.1.5");
		productVersions.put("07-10-14", "7.1.6");
		productVersions.put("07-10-16", "7.1.7");
		productVersions.put("07-10-18", "7.1.8");
		productVersions.put("07-10-20", "7.1.9");
		productVersions.put("07-10-22", "7.1.10");
		productVersions.put("07-10-24", "7.2.0");
		productVersions.put("07-10-26", "7.2.1");
		productVersions.put("07-10-28", "7.2.2");
		productVersions.put("07-10-30", "7.2.3");
		// A HashMap is rebuilt on every call; an unknown key gives null, not an exception.
		return productVersions.get(settingValue);
	}

	/**
	 * This method invokes the ExposeCols utility and runs it on all instances of the specified class.
	 */
	@Override
	public boolean runPropertyExposer(String aClass, boolean includeDescendants, OutputStream os)
	{
		try
		{
			ReindexAndExposeOptions options = new ReindexAndExposeOptions();
			// Expose-only run: reindexing is off, and the reindex type is still set to FULL so
			// that validate accepts the options.
			options.setReIndex(false);
			options.setReindexType(ReIndexType.FULL.name());
			options.setClassesIncluded(aClass);
			options.setIncludeDescendents(includeDescendants);	
			// validate may throw for bad options; that is caught below and reported as false.
			options.validate();
			ExposeCols aColumnExposer = new ExposeCols(os, options);
			PRThread thread = ThreadContainer.get();
			aColumnExposer.callUtility(thread);
			// Success means no rows errored; rows skipped or not updated do not count as failure.
			return aColumnExposer.getRowsErrored() == 0;
		} catch (Exception e)
		{
			// Every failure, including invalid options, is logged and reported as false rather
			// than thrown.
			oLog.error(e);
			return false;
		}		
	}

	/**
	 * This method invokes the ExposeCols utility and runs it on all instances of the 
	 * specified class, recording the results on the log page.
	 */
	@Override
	public void runPropertyExposerAndLogResults(String aClass, boolean includeDescendants, ClipboardPage logPage) throws PRException
	{
		try
		{
			ReindexAndExposeOptions options = new ReindexAndExposeOptions();
			options.setClassesIncluded(aClass);
			options.setIncludeDescendents(includeDescendants);
			options.setReIndex(false);
			options.setReindexType(ReIndexType.FULL.name());					
			options.validate();	
			// No output stream is given, so the results are recorded only on the log page, not
			// streamed.
			ExposeCols aColumnExposer = new ExposeCols(null, options);
			PRThread thread = ThreadContainer.get();
			aColumnExposer.callUtility(thread);
			int processedCount = aColumnExposer.getRowsUpdated();
			int errorCount = aColumnExposer.getRowsErrored();
			ClipboardProperty pyCount = logPage.getProperty("pyRecordsMovedCount");	
			// Adds to the existing counters instead of overwriting them, so repeated calls on one
			// log page build running totals.
			pyCount.setValue(pyCount.toInteger() + processedCount);
			ClipboardProperty pyErrorCount = logPage.getProperty("pyErrorsCount");	
			pyErrorCount.setValue(pyErrorCount.toInteger() + errorCount);
			// One error page is written per call when any row fails, and its pyErrorNumber is the
			// error count after the addition above.
			if (errorCount > 0){
				ClipboardPage errorPage = ClipboardPageFactory.acquire();
				errorPage.putString("pxObjClass", "Log-BelvaRexMove-Error");
				errorPage.putString("pyErrorNumber", logPage.getProperty("pyErrorsCount").getStringValue());
				errorPage.putString("pyUserIdentifier", logPage.getProperty("pyUserIdentifier").getStringValue());
				errorPage.putString("pyCreateDateTime", logPage.getProperty("pyCreateDateTime").getStringValue());
				errorPage.putString("pyAction", "Expose property");
				errorPage.putString("pyRecord", "RULE-OBJ-CLASS " + aClass.toUpperCase());
				errorPage.putString("pyMessage", "Error occurred while exposing properties on this class. Check the log file for more information");
				// The error page is saved before the log page, so the log's counters are written
				// after the error record they point to.
				thread.getDatabase().save(errorPage, false, false);
			}

			thread.getDatabase().save(logPage, false, false);
		} catch (Exception e)
		{
			// Every failure, including a missing property on logPage, is wrapped in PRException.
			throw new PRException(e);
		}		
	}
	
	@Override
	public ReindexAndExposeResult runReindexAndExpose(ReindexAndExposeOptions options) throws BadInputException {
		options.validate();		
		// The log page is checked as well, because the move log created below writes to it.
		options.validateLogPage();	
		ExposeCols ec = new ExposeCols(null, options);
		// The move log is set on options after ExposeCols is built; the same options object is
		// used when callUtility runs below.
		options.setMoveLog(new MoveLog(options.getLogPage()));
		options.setPersistMoveLog(true);				
		options.setCallerType(RequestIN.CallerType.SERVICE);
		// The run uses the access group from the options rather than the thread's own.
		ec.callUtility(ThreadContainer.get(), options.getAccessGroup());
		if (oLog.isDebugEnabled())
		oLog.debug(options.getLogPage().getXML());
		// The success flag is always true here; failures show up only in the error counts and
		// messages, or as an exception thrown by callUtility.
		return new ReindexAndExposeResult(true, ec.getTotalCPUTime(), ec.getRowsUpdated(), ec.getRowsErrored(), ec.getRowsSkipped(), ec.getAllErrorMessages());
	}

	/**
	 * This method invokes the Indexer and runs it on all instances of the specified class.
	 */
	@Override
	public boolean runRuleIndexer(String aClass, boolean includeDescendants, OutputStream os)
	{
		return runRuleIndexer(aClass, includeDescendants, os, false);
	}

	@Override
	public boolean runRuleIndexer(String aClass, boolean includeDescendants, OutputStream os, boolean mutithreaded)
	{
		return runRuleIndexer(aClass, includeDescendants, os, false, ReIndexType.FULL.name());
	}
	
	@Override
	public boolean runRuleIndexer(String aClass, boolean includeDescendants, OutputStream os, boolean mutithreaded,
			String aType)
	{
		// Starts as true and is cleared only when callUtility returns normally, so any exception
		// means false.
		boolean errorOccurred = true;
		try
		{
			ReindexAndExposeOptions options = new ReindexAndExposeOptions();
			options.setReindexType(aType);
			options.setClassesIncluded(aClass);
			options.setIncludeDescendents(includeDescendants);	
			options.setReIndex(true);
			options.validate();	
			ExposeCols aColumnExposer = new ExposeCols(os,options);
			// In multithreaded mode the thread count comes from the engine setting; a missing
			// setting passes null on to setThreadsNumber.
			if(mutithreaded)
			{
			String threadCountString = PREngineProvider.getExec().getSettings().getSetting("install/parallel/index/threadcount", null);
			aColumnExposer.setIsParallelInstall(true);
			aColumnExposer.setThreadsNumber(threadCountString);
			}
			PRThread thread = ThreadContainer.get();
			aColumnExposer.callUtility(thread);	
			// Errored rows do not make this method return false; only an exception does.
			errorOccurred = false;
		} catch (Exception e)
		{
			oLog.error(e);
		}
		return !errorOccurred;		
	}

	/**
	 * Upgrade the RuleSetContext.
	 */
	@Override
	public void upgradeRulesetContext(ClipboardPage aRulePage)
	{
		ClipboardPageAPI rulePage = (ClipboardPageAPI)aRulePage;
		IRulesetContext ruleContext = null;
		
		try
		{
			// getRulesetContext may throw; the error is logged and the null context falls through
			// to the warning branch.
			ruleContext = (IRulesetContext)rulePage.getRulesetContext();
		}
		catch (DatabaseException e)
		{
			oLog.error(e.getMessage(), e);
		}
		
		if (ruleContext != null)
		{
			// Only reached with a context, so updating can only happen when the lookup worked.
			ruleContext.updateRulesetContext();
		}
		else
		{
			// No exception reaches the caller; an unknown context is only logged with the page's
			// pzInsKey.
			oLog.warnForced("Unable to acquire RuleSet context for " + rulePage.getString("pzInsKey"));
		}
	}

	/**
	 * This is used to attempt to extract the AccessGroup/Application to associate with the work.
	 * We will go from easist and most relevant to inclusive.
	 * assigned AG, Assigned Operator Access Group, Assigned Org-Division Access Group, Assigned Org-Access Group,
	 * and then the WorkRule Ruleset.
	 */
	@Override
	public String getSLAAccessGroup(ClipboardPage aAssignPage)
	{
		String accessGrp = null;

		PRThread thread = ThreadContainer.get();
		Database db = thread.getDatabase();
		
		// The thread's current access group is the fallback returned whenever no more specific
		// source resolves.
		accessGrp = thread.getThreadPage().getString("pxCurrentAccessGroup");
		
		// A null assignment page gets the thread's group straight away.
		if (aAssignPage == null) return accessGrp;
		
		String fieldValue = null;
		String cls = aAssignPage.getString("pxRefObjectClass");
		String handle;
		String rsName = null;
		ClipboardPage cbp = null;

		// pyRuleSet from the referenced class is kept in rsName and used later for the application
		// query at the end.
		if (cls.length() > 0)
		{
			handle = "RULE-OBJ-CLASS " + cls.toUpperCase();
			try
			{
				cbp = db.open(handle,false);
				if (cbp != null)
				{
					rsName = cbp.getString("pyRuleSet");
					// Classes whose ruleset starts with the tested literal prefix always use the
					// thread's access group; a failed lookup of the class does the same.
					if (rsName.startsWith("Pega-")) return accessGrp;
				}
			} catch (Exception e)
			{
				return accessGrp;
			}
		}
		fieldValue = aAssignPage.getString("pyAccessGroup");
		// An access group set directly on the assignment beats every lookup below.
		if (fieldValue.length() > 0) return fieldValue;

		// Look for Assigned Operator
		fieldValue = aAssignPage.getString("pxAssignedOperatorID");
		if (fieldValue.length() > 0)
		{
			handle = "DATA-ADMIN-OPERATOR-ID " + fieldValue.toUpperCase();
			try
			{
				cbp = db.open(handle,false);
				if (cbp != null)
				{
					// accessGrp is overwritten even when the operator record has an empty
					// pyAccessGroup, so a later fallthrough can return "" instead of the thread's
					// group.
					accessGrp = cbp.getString("pyAccessGroup");
					if (accessGrp.length() > 0) return accessGrp;
				}
			} catch (Exception e)
			{
				oLog.debug("Could not find Assigned Operator on file: " + handle, e);
			}
		}

		// Look for Assigned Org/Division
		fieldValue = aAssignPage.getString("pxAssignedOrgDiv");
		if (fieldValue.length() > 0)
		{
			// The division key combines the organization and division, for example
			// "DATA-ADMIN-ORGDIVISION ACME!SALES" for org "acme" and division "sales".
			handle = "DATA-ADMIN-ORGDIVISION " + aAssignPage.getString("pxAssignedOrg").toUpperCase() + "!" + fieldValue.toUpperCase();
			try
			{
				cbp = db.open(handle,false);
				if (cbp != null)
				{
					// Divisions and organizations give pyDefaultAccessGroup, not pyAccessGroup.
					accessGrp = cbp.getString("pyDefaultAccessGroup");
					if (accessGrp.length() > 0) return accessGrp;
				}
			} catch (Exception e)
			{
				oLog.debug("Could not find Assigned Division on file: " + handle, e);
			}
		}

		// Look for Assigned Organization
		fieldValue = aAssignPage.getString("pxAssignedOrg");
		if (fieldValue.length() > 0)
		{
			// The organization is tried only after the operator and division lookups found nothing
			// non-empty.
			handle = "DATA-ADMIN-ORGANIZATION " + fieldValue.toUpperCase();
			try
			{
				cbp = db.open(handle,false);
				if (cbp != null)
				{
					accessGrp = cbp.getString("pyDefaultAccessGroup");
					if (accessGrp.length() > 0) return accessGrp;
				}
			} catch (Exception e)
			{
				oLog.debug("Could not find Assigned Organization on file: " + handle, e);
			}
		}

		// Look for Access Group based on RuleSet
		// Have to go through two queries - first find the Application - then find the Access Group
		//////////////////////////////////////////////////////
		//
		// Note if Access Groups are associated with 'more' than one application this will only 
		// get the most recent one.
		//
		//////////////////////////////////////////////////////
		if (rsName != null && rsName.length() > 0)
		{
			// The ruleset name is escaped before being put inside the literal; the applications
			// are ordered newest first so the first match wins.
			StringBuilder sb = StringBuilderFactory.acquire();
			sb.append("Select pi.pxInsIndexedKey, pr.pyProductName as \"pyProductName\", pr.pyProductVersion as \"pyProductVersion\"")
			  .append(" from {class: Index-Reference} pi INNER JOIN {class: ")
			  	.append("Rule-Application").append("} pr ")
			  .append("   on pi.pxInsIndexedKey = pr.pzInsKey ")
			  .append("where pi.pxInsIndexedClass = 'Rule-Application' ")
			  .append("  and pi.pxObjClass = 'Index-Reference' ")
			  .append("  and pi.pxRuleObjClass = 'Rule-RuleSet-Name' ")
			  .append("  and pi.pyRuleName = '").append(escapeLiteral(rsName)).append("' order by pr.pxCreateDateTime DESC");
			String query = StringBuilderFactory.exchangeForString(sb);
			oLog.debug("SQL for Reference Application Querry: " + query);
			ClipboardPage appList = thread.createPage("Code-Pega-List",  "");
			int rowsRtn = 0;
			try
			{
				// Any query failure stops the search and returns whatever accessGrp holds at this
				// point.
				rowsRtn = db.executeRDB(query, appList);
			} catch (Exception e)
			{
				oLog.debug("No reference of RuleSet to Application returned for RuleSet: " + rsName, e);	
				return accessGrp;
			}
			// Found one, so now get the access group(s) for it
			if (rowsRtn > 0)
			{
				ClipboardPage appCbP = null;
				// Applications are tried in order, and the first that has any access group ends
				// the search.
				for (Iterator<ClipboardProperty> appPageIter = appList.getProperty("pxResults").iterator() ; appPageIter.hasNext();)
				{
					appCbP = appPageIter.next().getPageValue();
					
					sb = StringBuilderFactory.acquire();
					String accessGrpClass = "Data-Admin-Operator-AccessGroup";
					sb.append("Select pyAccessGroup as \"pyAccessGroup\"").append(
							", pyDefaultAppName as \"pyDefaultAppName\"").append(
							", pyDefaultAppVersion as \"pyDefaultAppVersion\"").append(
							", pxCreateDateTime as \"pxCreateDateTime\" ").append(
							"from {class: ").append(accessGrpClass).append("} where pxObjClass = '").append(accessGrpClass)
							  .append("' and pyDefaultAppName = '").append(escapeLiteral(appCbP.getString("pyProductName")))
							  .append("' and pyDefaultAppVersion = '").append(escapeLiteral(appCbP.getString("pyProductVersion")))
							  .append("' order by pxCreateDateTime DESC");
					query = StringBuilderFactory.exchangeForString(sb);
					oLog.info("SQL for AccessGroup Querry: " + query);
					ClipboardPage agList = thread.createPage("Code-Pega-List",  "");
					try
					{
						rowsRtn = db.executeRDB(query, agList);
						if (rowsRtn == 0)
						{
							// An application with no access groups moves the search on to the next
							// application.
							continue;
						}
						String wrkCount = agList.getString("pxResultCount");
						int agCount = 0;
						if (wrkCount != null && wrkCount.length() > 0)
						{
							// The result count is read back as text and parsed; a missing or blank
							// count leaves the loop without returning, so the next application is
							// tried.
							agCount = (new Integer(wrkCount)).intValue();
							if (agCount <= 0)
							{
								continue;
							}
								// Results are indexed from 1, so this reads the first row, the
								// newest access group because of the descending order.
								accessGrp = agList.getProperty("pxResults").getPageValue(1).getString("pyAccessGroup");
								return accessGrp;
						}
					} catch (Exception e)
					{
						oLog.debug("Exception trying to get the AccessGroup for Application: "
								   + appCbP.getString("pyProductName") + ":" + appCbP.getString("pyProductVersion"), e);	
						// A failure while querying one application ends the whole search instead
						// of trying the next one.
						return accessGrp;
					}
					// no access group found for this application, try the next one
				}
			}
		}
		return accessGrp;
	}
	
	/**
	 *   
	 *  This Method updates the Ruleset App Context used for Application Based Validation.  
	 *  
	 *  @param  pegaAPI PegaAPI
	 *  @param  aRuleset	 	Name of the Ruleset
	 *  @param  aApplicationName	Name of the Application.
	 *  @param  applicationVersion  String
	 *  @param  rulesetMinVersion  String
	 *  @param  rulesetMaxVersion  String
	 *  
	 *  @param  appContext	Map
	 *  
	 */
 @Override
 public void updateABVRulesetAppContext(PegaAPI pegaAPI,String aRuleset,String aApplicationName,String applicationVersion,String rulesetMinVersion,String rulesetMaxVersion,Map<String, ABVRulesetContext> appContext) throws PRException
	{	 
			ABVRulesetContext abv = null;
			
			// A blank application name leaves appContext unchanged.
			if( !StringUtils.isBlank(aApplicationName))
			{				
				RuleSetSpecification rspec = pegaAPI.getRuleSetSpec(aRuleset);
				// Only ABV rulesets that are neither shared nor component get an entry.
				if(rspec.isRulesetApplicationBasedValidation() && !rspec.isTypeShared() && !rspec.isTypeComponent() )
				{					
					abv = getABVRuleSetAppContext(rspec,aApplicationName,applicationVersion);
					
					String rulesetName = aRuleset;
					if(!StringUtils.isBlank(rulesetMaxVersion))
					{
					rulesetName = rulesetName + ":" + rulesetMaxVersion;
					}
					// Looks up the max version, or the bare ruleset when no max is given, and
					// replaces rulesetMaxVersion with the highest stored version that matches.
					rspec = pegaAPI.getRuleSetSpec(rulesetName);
					rspec =  getHighestMatchingVersion(pegaAPI,rspec);
															
					// When no matching ruleset record exists, the caller's original max version
					// stays in the key.
					if(rspec != null) rulesetMaxVersion = rspec.getVersionString();
					StringBuilder key = new StringBuilder(aRuleset);
					
					// Key layout is name!min#max, with either side left out when blank; for
					// example "RS", "01-01-01" and "01-05-10" give "RS!01-01-01#01-05-10", and no
					// versions give plain "RS".
					if(!StringUtils.isBlank(rulesetMaxVersion) || !StringUtils.isBlank(rulesetMinVersion))
					{					
						key.append("!");
						if(!StringUtils.isBlank(rulesetMinVersion))
						{
						key.append(rulesetMinVersion);
						}
						key.append("#");
						if(!StringUtils.isBlank(rulesetMaxVersion))
						{
						key.append(rulesetMaxVersion);
						}
					}
					// A second call with the same key replaces the earlier context in the map.
					appContext.put(key.toString(), abv);
				}		
		}
		
	}
	
	/**
	 *   
	 *  This Method calculates the Ruleset App Context used for Application Based Validation.  
	 *  
	 *  @param  aABVRuleset	 	RuleSetSpecification of the Ruleset
	 *  @param  aOwningApp	Name of the Application.
	 *  @param  aOwningAppVersion  String
	 *  @return  ABVRulesetContext
	 *  
	 */	
private ABVRulesetContext getABVRuleSetAppContext(RuleSetSpecification aABVRuleset,String aOwningApp,String aOwningAppVersion) throws PRException
{
			String appName = aOwningApp;
			String appVersion = aOwningAppVersion;			
			// A LinkedHashSet keeps rulesets in the order found and drops a ruleset met again
			// further up the chain.
			Set<RuleSetSpecification> ruleSetList = new LinkedHashSet<>();
			boolean isBranchRuleSet = false;
			PRThread thread = ThreadContainer.get();
			PegaAPI pegaAPI = (PegaAPI) thread.getPublicAPI();
			IAuthorization auth = (IAuthorization)thread.getAuthorization();
		
	// When the current authorization is already for this exact application and version and its
	// stack contains the ruleset, the ruleset's prerequisites are used and the application chain
	// is not walked.
	if(auth != null && auth.getApplicationName().equalsIgnoreCase(aOwningApp) && auth.getApplicationVersion().equals(aOwningAppVersion) && auth.getRuleSets().containsIgnoreVersion(aABVRuleset.getName()))
		{
			ruleSetList.addAll(pegaAPI.getRuleSetPrerequisites(aABVRuleset.getName()));
		}
		else
		{
			// For a branch ruleset, every ruleset of each application is added; otherwise branch
			// rulesets are left out.
			if(aABVRuleset.isTypeBranch())
			{
				isBranchRuleSet = true;
			}

			// Walks from the owning application through pyDependsOnName, one application per pass,
			// until an application names no parent.
			while (!Strings.isNullOrEmpty(appName))
			{	

				ClipboardPage appPage = ClipboardPageFactory.acquire();
				appPage.putString("pxObjClass", "Rule-Application");
				appPage.putString("pyProductName", appName);
				appPage.putString("pyProductVersion", appVersion);				
				try
				{
					// The open uses the page's key properties; on success appPage is replaced with
					// the stored instance.
					appPage = ((EngineDatabase) ThreadContainer.get().getDatabase()).open(appPage, true);
				}
				catch (DatabaseException e)
				{
					oLog.error("Unable to open the application " + aOwningApp + " " + aOwningAppVersion, e);
				}
				// A missing application in the chain aborts the whole calculation with
				// PRException.
				if (appPage == null)
				{
					oLog.error("Unable to open application :" + appName + "!"+ appVersion);
					throw new PRException("Unable to open application :" + appName + "!"+ appVersion);
				}
				
				ClipboardProperty pyRuleSetList = appPage.getProperty("pyRuleSetList");
				
				for(Iterator<ClipboardProperty> appRuleSetIter = pyRuleSetList.iterator(); appRuleSetIter.hasNext();)
				{	
					String ruleSet = appRuleSetIter.next().getStringValue();
					RuleSetSpecification appRuleSet = pegaAPI.getRuleSetSpec(ruleSet);
					if(!isBranchRuleSet && !appRuleSet.isTypeBranch())
					{
						// Each ruleset is resolved to its highest stored matching version;
						// rulesets with no stored match are left out.
						RuleSetSpecification rsSpec = getHighestMatchingVersion(pegaAPI,appRuleSet);
						if(rsSpec != null)
						ruleSetList.add(rsSpec);
					}
					else if(isBranchRuleSet) 
					{	
						RuleSetSpecification brnchRulesetSpec = getHighestMatchingVersion(pegaAPI,appRuleSet);
						if(brnchRulesetSpec != null) ruleSetList.add(brnchRulesetSpec);
					}		
				}	
				ClipboardProperty pyCmpShrRuleSetsList = appPage.getProperty("pyCmpShrRuleSetsList");
				for(Iterator<ClipboardProperty> componentAndSharedRulesets = pyCmpShrRuleSetsList.iterator(); componentAndSharedRulesets.hasNext();)
				{	
				  String ruleSet = componentAndSharedRulesets.next().getStringValue();
                  // Blank entries in the component and shared list are skipped; every other entry
                  // is resolved the same way whatever the branch setting.
                  if(!ruleSet.equals(""))
                  { 
                	RuleSetSpecification compShareRuleSet = pegaAPI.getRuleSetSpec(ruleSet);
                	RuleSetSpecification compShareSpec =  getHighestMatchingVersion(pegaAPI,compShareRuleSet);
                	if(compShareSpec != null)
                    { 
                	  ruleSetList.add(compShareSpec);
                    }
                  } 
                }  
	
				// Moving to the parent here is what ends the loop when the parent name comes back
				// empty.
				appName = appPage.getString("pyDependsOnName");
				appVersion = appPage.getString("pyDependsOnVersion");
			}
		}
		// The context is keyed by the ruleset name and the owning application given, not by the
		// last application reached in the chain.
		return new ABVRulesetContext(aABVRuleset.getName(), aOwningApp, aOwningAppVersion, ruleSetList);
	}

 /**
	 *   
	 *  This Method searches ruleset with the highest Matching Ruleset Version
	 *  @param  pegaAPI
	 *  @param  ruleSetSpec
	 *  @return  RuleSetSpecification	
	 *  
	 */	
private RuleSetSpecification getHighestMatchingVersion(PegaAPI pegaAPI,RuleSetSpecification ruleSetSpec) throws DatabaseException
{
	// Returns null when no stored ruleset matches the specification, and callers check for that
	// null.
	ClipboardPage rulesetPage = ((EngineDatabase) pegaAPI.getDatabase()).getHighestRuleSetMatchingSpec(ruleSetSpec);
	if(rulesetPage != null)
	{
	// Builds "name:version" from the stored record so the returned specification names an exact
	// version.
	String ruleSet = rulesetPage.getString("pyRuleSetName") + ":" +rulesetPage.getString("pyRuleSetVersionID");
	return pegaAPI.getRuleSetSpec(ruleSet);
	}
	return null;
}
 
	/**
	 * Doubles single quotes so the value can be placed inside a SQL string literal.
	 */
	private static String escapeLiteral(String aValue)
	{
		// Doubling quotes keeps the value inside its quoted literal, for example a'b becomes a''b;
		// null passes through unchanged.
		return aValue == null ? null : aValue.replace("'", "''");
	}

	/**
	 * Maps database name to statement terminator and is filled by getDBDelimiter; it lives on the
	 * shared singleton, so entries stay for the life of the process.
	 */
	private Map<String, String> mCachedTerminatorChars = new HashMap<>();
	/**
	 *   
	 *  This Method FormatSQLStatement based on the rawSQL.
	 *  
	 *  @param  pInputSQL
	 *  @param  pDatabaseName Name of the Database
	 *  @param  pFormatAsHTML SQL Format in HTML Format
	 *  @param  thread PRThread
	 *  @return  FormattedSQL	
	 *  
	 */ 
	@Override
	public String formatSQLStatement(String pInputSQL, String pDatabaseName,
			boolean pFormatAsHTML,PRThread thread)
	{

		/*
		 * 
		 * Sample unformatted SQL Input.CREATE TABLE "SCHEMA"."TABLE"("pymixIDName" VARCHAR(255) NOT NULL DEFAULT ''
		 * ,"pyShape" VARCHAR(64) NOT NULL DEFAULT '' ,"pyColor" VARCHAR(25) NOT NULL DEFAULT '',"pymixID" BIGINT DEFAULT
		 * 0 ) Sample HTML Output. CREATE TABLE "SCHEMA"."TABLE" ("pymixIDName" VARCHAR(255) NOT NULL DEFAULT '',
		 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"pyShape" VARCHAR(64) NOT NULL DEFAULT '', &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"pyColor"
		 * VARCHAR(25) NOT NULL DEFAULT '", &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"pymixID" BIGINT DEFAULT 0) Sample RAW Output.
		 * CREATE TABLE "SCHEMA"."TABLE" ( "pymixIDName" VARCHAR(255) NOT NULL DEFAULT '', "pyShape" VARCHAR(64) NOT
		 * NULL DEFAULT '', "pyColor" VARCHAR(25) NOT NULL DEFAULT '", "pymixID" BIGINT DEFAULT 0); GO
		 */ 
		if (pInputSQL == null || "".equals(pInputSQL.trim())){
			// Blank input gets this message string back instead of SQL or an exception.
			return "rawSQL parameter was null or empty";
		}
		
		// HTML output uses non-breaking spaces and br tags so the indentation survives rendering;
		// raw output uses spaces and newlines.
		final String padChr = pFormatAsHTML ? "&nbsp;" : " ";
		final String lneBrk = pFormatAsHTML ? "<br>" : "\n";
		
		int sbIndex = 0;

		StringBuilder sbSQL = new StringBuilder(pInputSQL);
		
		String inputSQLUpper = pInputSQL.trim().toUpperCase();
		
		//put line breaks & white space in after parenthesis if this is a CREATE statement
		if ( inputSQLUpper.startsWith("CREATE") ){
			sbIndex = sbSQL.indexOf("(");
			if ( sbIndex > -1 ){
				if ( inputSQLUpper.contains("TABLE") ){
					// Inserting after the parenthesis first keeps sbIndex pointing at it, so the
					// second insert still lands just before it.
					sbSQL.insert(sbIndex + 1, lneBrk + padChr + padChr);
					sbSQL.insert(sbIndex, lneBrk + padChr + padChr);
				} else {
					sbSQL.insert(sbIndex, lneBrk + padChr);
				}
			}
		}

		//put line breaks & white space in after commas not between two digits
		sbIndex = sbSQL.indexOf(",");
		int subIndex;
		// Each pass looks back past spaces to the character before the comma; the search resumes
		// after the comma, and the inserted break holds no comma, so it is never scanned again.
		while ( sbIndex > -1 ){
			subIndex = sbIndex - 1;
			while ( sbSQL.charAt(subIndex) == ' ' ){
				subIndex--;
			}
			// A comma that follows a digit is left alone so size lists stay on one line, for
			// example DECIMAL(10,2); after a quote or a word a break is added.
			if ( ! isNumeric(sbSQL.charAt(subIndex)) ){
				sbSQL.insert(sbIndex + 1, lneBrk + padChr + padChr);
			}
			sbIndex = sbSQL.indexOf(",", sbIndex + 1);
		}

		// Only raw output gets a terminator; HTML output is for display and ends without one.
		if (! pFormatAsHTML){
			// The cache is checked first so the database type and settings are looked up once per
			// database name.
			String delim = mCachedTerminatorChars.containsKey(pDatabaseName) ? mCachedTerminatorChars.get(pDatabaseName) : getDBDelimiter(pDatabaseName,thread);
			sbSQL.append(lneBrk + delim);
		}
		
		return sbSQL.toString();
	}
	
	/**
	 *   
	 *  This method will determine database terminator character.
	 *  prefere use SystemSettings over the hardcoded defaults for DBTerminatorCharacter (systemSettingsKey).
	 *  
	 *  @return  the statement terminator
	 *  
	 */	
	private String getDBDelimiter(String pDatabaseName,PRThread thread){
		
		// The fallback is ";" and is also what a null or blank database name gets.
		String delim = ";";
		if (pDatabaseName != null && !"".equals(pDatabaseName.trim())){
			int dbType = 0;
			try
			{
				// A failed type lookup leaves dbType at 0, which falls to the generic key in the
				// switch below.
				dbType = thread.getDatabase().getDBInfo(pDatabaseName).getDatabaseType();
			} catch (DatabaseException e)
			{
				oLog.error("Unable to determine database type while formatting SQL", e);
			}
			String systemSettingKey;
			switch (dbType){
			case 1:
				systemSettingKey = "MSSQLTerminator";
				// Codes 1 to 3 also change the default terminator, to "go" or "@"; the other codes
				// keep ";" unless their setting says otherwise.
				delim = "go";
				break;
			case 2:
				systemSettingKey = "DB2UDBTerminator";
				delim = "@";
				break;
			case 3:
				systemSettingKey = "DB2ZOSTerminator";
				delim = "@";
				break;
			case 4:
				systemSettingKey = "OracleTerminator";
				break;
			case 5:
				systemSettingKey = "ApacheTerminator";
				break;
			case 6:
				systemSettingKey = "PostgresTerminator";
				break;
			default:
				systemSettingKey = "GenericTerminator";
				break;
			}
			
			
			// A non-empty dynamic system setting under the chosen key overrides the built-in
			// default.
			String customDelim = (String)PREngineProvider.getExec().getSystemSettings().getDynamicSystemSettings().get(systemSettingKey);
			
			if (customDelim != null && !"".equals(customDelim)){
				delim = customDelim;
			}
		}
		
		// The result is cached even for a null or blank name, so later calls for the same name
		// skip the lookup.
		mCachedTerminatorChars.put(pDatabaseName,delim);
		
		return delim;

	}
	
	/**
	 *   
	 *  This Method validates each character for numeric .
	 *  
	 *  @param  c Char
	 *  @return  isNumeric
	 *  
	 */
	private boolean isNumeric(char c){
		// Only the ASCII digits 0 to 9 count; other Unicode digits are not treated as numbers.
		return "0123456789".indexOf(c) > -1 ? true : false;
	}

	@Override
	public ImportValidator getImportValidator(Database aDB) throws PRException{
		return new ImportValidatorImpl(aDB);
	}
	
	/**
	 * A utility method to extract missing dependencies
	 * for use by various methods
	 *
	 * @param archive the archive to inspect
	 * @return the Ruleset and Application dependencies missing for the archive
	 */
	@Override
	public MissingDependencies getMissingDependencies(Importable archive) throws PRException {
		if (archive instanceof ApplicationBundle)
		{
			// Try-with-resources closes the inner archive once its dependencies are read; a null
			// inner archive falls through to the empty result below.
			try (PegaArchive aPegaArchive = ((ApplicationBundle)archive).getPegaArchiveToReadArchiveMetadata();)
			{
			    if (aPegaArchive != null)
			    {
			        MissingDependenciesExtractor extractor = new MissingDependenciesExtractor(aPegaArchive);
			        return extractor.getMissingDependencies();
			    }
			}
			catch (IOException e)
			{
			    throw new PRException(e);
			}
		}
		else if (archive instanceof PegaArchive)
		{
			// Plain archives are inspected directly; there is nothing to close here.
			PegaArchive aPegaArchive = (PegaArchive)archive;
	        MissingDependenciesExtractor extractor = new MissingDependenciesExtractor(aPegaArchive);	
	        return extractor.getMissingDependencies();
		}
		// Any other Importable, such as one that is neither a bundle nor a PegaArchive, reports no
		// missing dependencies.
		return new MissingDependencies();
	}	
	
	@Override
	public ApplicationPackagingTools getPackagingTools(){
		return new ApplicationPackagingToolsImpl();
	}
	
	/**  
	 * A utility method to extract missing product dependencies
	 * for use by various methods
	 *
	 * @param archive the archive to inspect
	 * @return metadata describing the product dependencies missing for the archive
	 */
	@Override
	@Deprecated
	public List<ProductMetadata> getListOfMissingProductDependencies(Importable archive)  throws PRException{
		MissingDependencies deps = this.getMissingDependencies(archive);
		// Of the full dependency result, only the product part is returned.
		return deps.getMissingProductDependencies();
	}

	@Override
	public void testDBNameConnection(PRThread thread, ClipboardPage dbNamePage) throws PRException
	{
		DBNameValidator validator = new DBNameValidator(thread, PREngineProvider.getData().getDatabaseImplConnectionManager());
		// Connection problems are reported by testConnection, presumably as PRException since that
		// is all this method declares.
		validator.testConnection(dbNamePage);
	}

	@Override
	public Map<String, Set<String>> validateSchemaTablesInRAP(Inventory aInventory) throws PRException {
		return ExportSchemaInventoryValidator.getMissingColumnsForTables(aInventory);
	}

	@Override
	public Map<String, Set<String>> validateColumnTypesInRAP(Inventory aInventory) throws PRException {
		return ExportSchemaInventoryValidator.getUnsupportedColumnsForTables(aInventory);
	}

	@Override
	public ResponseOUT runProcessor(RequestIN request) throws PRException {
		// A null request is rejected here; a request with no thread is given the current one
		// before dispatch.
		EmptyUtils.notEmpty(request, SystemManagementUtils.getMessage("Request"));
		if(EmptyUtils.isNull(request.getPRThread())){
			request.setPRThread(ThreadContainer.get());
		}
		// The processor is chosen by the factory from the request; this method only dispatches to
		// it.
		return ProcessorFactory.getProcessor(request).process(request);
	}

	@Override
	public int upgradeCustomerApplications(PRThread aThread, String aUpgradeFromVersion) throws PRException {
		return PREngineProvider.getDeploy().upgradeCustomerApplications(aThread, aUpgradeFromVersion);
	}

	@Override
	public void importSynchronizedInventory(Inventory preSynchronizedInventory, ImportOptions options, PageKeeper pageKeeper) throws PRException {
		// Passes a page-less MoveLog so errors are still counted for the fail-on-error check.
		importSynchronizedInventory(preSynchronizedInventory, pageKeeper, new MoveLog(null), options);
	}

	/**
	 * options must also implement IImportOptions because of the casts.
	 */
	public void importSynchronizedInventory(Inventory preSynchronizedInventory, PageKeeper pageKeeper, MoveLog moveLog, ImportOptions options) throws PRException {
		((IImportOptions) options).setMoveLog(moveLog);
		// The move log is attached to options before the manager is built, so the import writes to
		// the log checked below.
		NonInteractiveImportProcessManager processManager = ImportFactory.createNonInteractiveImportProcessManager(new PageKeeperArchive(pageKeeper, preSynchronizedInventory), (IImportOptions) options);
		processManager.doImport();

		// Errors fail the call only when the rule options say to; otherwise the import counts as
		// done even with failed rules.
		if ((moveLog.getErrorCount() > 0) && (options.getRuleOptions().shouldFailOnError())){
			throw new PRException(String.format("%d rules import failed due to errors", moveLog.getErrorCount()));
		}
	}

	@Override
	public void importSchemaForSync(Path schemaArchive, ImportOptions options) throws PRException {
		IFileHolder wrappedSchemaArchive = new NioFileHolder(schemaArchive);
		int archiveType;
		try {
			// The type is detected from the file itself, not from its extension.
			archiveType = ParUtilsImpl.getInstance().getArchiveType(wrappedSchemaArchive);
		} catch (IOException e) {
			throw new PRException("Failed to determine archive type", e);
		}

		// 9 is the schema archive type code
		if (9 != archiveType) {
			throw new PRException(wrappedSchemaArchive.getName() + " is not a schema archive.");
		}

		NonInteractiveImportProcessManager processManager = ImportFactory.createNonInteractiveImportProcessManagerForSchema(wrappedSchemaArchive, (IImportOptions) options);
		processManager.doImport();
	}

	@Override
	public void updateExistingApplications(PRThread thread, String upgradeFromVersion) throws PRException
	{
		ExistingApplicationUpgrader upgrader = new ExistingApplicationUpgrader(upgradeFromVersion, thread);
		upgrader.runUpgrade();
	}

	@Override
	public RestorePointAPI getRestorePointAPI() {
		return new RestorePointAPIImpl();
	}

	@Override
	public void rollbackSystem(String restorePointName, String uniqueRollbackName) throws PRException {
		SystemRollbackImpl rollback = new SystemRollbackImpl();
		// The unique rollback name is set before rollback, since rollback runs at once.
		rollback.setUniqueRollbackName(uniqueRollbackName);
		rollback.rollback(restorePointName);
	}	

	@Override
	public void rollbackUser(String restorePointName, String uniqueRollbackName, String userId) throws PRException {
		UserRollbackImpl rollback = new UserRollbackImpl();
		// The operator id limits the rollback to that user's changes.
		rollback.setUniqueRollbackName(uniqueRollbackName);
		rollback.setOperator(userId);
		rollback.rollback(restorePointName);
	}

	@Override
	public void rollbackApplication(String restorePointName, String uniqueRollbackName, String applicationName, String applicationVersion) throws PRException {
		ApplicationRollbackImpl rollback = new ApplicationRollbackImpl();
		// The application name and version are set before rollback is called.
		rollback.setUniqueRollbackName(uniqueRollbackName);
		rollback.setApplicationName(applicationName);
		rollback.setApplicationVersion(applicationVersion);
		rollback.rollback(restorePointName);
	}

	@Override 
	public void runPurgeArchive(ClipboardPage configPage,PublicAPI tools){
		PurgeArchiveManager.getInstance().runProcessWithConfig(configPage,tools);
	}

	@Override
	public void runSkimming(ClipboardPage logPage, PublicAPI tools) {
		// Errors are written to the caller's log page through this wrapper.
		IMgmtLog moveLog = new MoveLog(logPage);
		SkimInputComposition skimInput = null;
		try	{
			// A missing type parameter throws and ends in the catch below, like every other
			// failure here.
			EmptyUtils.validateNotNullOrEmpty(tools.getParamValue("type"), "SkimType is required.");
			
			// Only the exact major type builds a major skim; every other value is treated as a
			// minor skim.
			if (tools.getParamValue("type").equals(SkimInputComposition.SkimType.major.toString())) {
				// An unknown mode name makes valueOf throw IllegalArgumentException, which is
				// logged as a fatal skim error below.
				skimInput = MajorSkimInput.builder().withSkimMode(MajorSkimInput.SkimMode.valueOf(tools.getParamValue("mode")))
						.withRuleSetName(tools.getParamValue("pyRuleSet")).withRuleSetVersion(tools.getParamValue("pyRuleSetVersion"))
						.withNewRuleSetVersion(tools.getParamValue("newRSV")).build();
			} else {
				skimInput = MinorSkimInput.builder().withRuleSetName(tools.getParamValue("pyRuleSet"))
						.withNewRuleSetVersion(tools.getParamValue("newRSV"))
						.withStartingRuleSetVersion(tools.getParamValue("pyRuleSetVersion"))
						.withEndingRuleSetVersion(tools.getParamValue("toRSV")).build();
			}
			
			SkimRequest skimRequest = SkimRequest.builder()
					.withLogPage(logPage)
					.withCallerType(RequestIN.CallerType.UI)
					.withThread(tools.getThread())
					.addSkimInput(skimInput).build();
			// The skim request goes through runProcessor with the thread from tools, so dispatch
			// works the same as any other request.
			this.runProcessor(skimRequest);
		} catch (Exception ex) {
			// Nothing is rethrown: the failure is logged, recorded as fatal on the log page and
			// the status is set to Done so callers polling the log see the run end.
			oLog.error("Exception while skimming:" + ex);
			moveLog.logFatalError(tools.getDatabase(), ex.getMessage());
			moveLog.setOperationalStatus("Done");
		}
	}

	@Override
	public void saveHistory(PRThread thread, String saveAction, String historyMemo, String messageKey,
			ClipboardPage modifiedPage) {
		// The save action is first mapped through convertToNoteActionWhenRequired, so blank or
		// plain Save, Delete and New actions are stored as Note.
		HistorySaver saver = new HistorySaver(convertToNoteActionWhenRequired(saveAction), 
				thread, modifiedPage, historyMemo, messageKey, true, false, false);
		saver.saveRestorableHistoryPage();
	}

	@Override
	public void scanClassAndDescendantsForUnpopulatedColumn(PRThread thread, String className, String propertyName)
			throws PRException
	{
		// This instance is passed into the model so the scanner can call back into these
		// utilities.
		ColumnScannerDataModel model = new ColumnScannerDataModelImpl(
				thread, 
				PREngineProvider.getData().getColumnPopulator(),
				PREngineProvider.getData().getChangeLogReader(),
				PREngineProvider.getData().getMetaDataLogger(),
				this,
				new ProviderFactory());
		UnpopulatedColumnScanner scanner = new UnpopulatedColumnScanner(model, className, propertyName);	
		scanner.scan();		
	}

    @Override
    public boolean useExplicitDDLForZos(){
    	// Read once on first use; any value other than exactly "false", including a missing
    	// setting, turns explicit DDL on.
    	if ( mUseExplicitDDLForZos == null ){
    		mUseExplicitDDLForZos = ! "false".equals(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-ImportExport", "UseExplicitDDLForZos"));
    	}
   		return mUseExplicitDDLForZos.booleanValue();
    }

	@Override
	public ImportCodeOptions createImportCodeOptions() {
		return new ImportCodeOptionsImpl();
	}

	@Override
	public EngineImportOptions createImportOptions() {
		return new ImportOptionsImpl();
	}

	@Override
	public ImportOptions createImportPageKeeperOptions() {
		// Uses the same page-keeper options as createSchemaSyncImportOptions, so both give the
		// same kind of object.
		return ImportFactory.getPageKeeperImportOptions();
	}

	@Override
	public ImportOptions createSchemaSyncImportOptions() {
		// Shares its factory call with createImportPageKeeperOptions.
		return ImportFactory.getPageKeeperImportOptions();
	}

	@Override
	public InteractiveImportProcessManager createImportAPI(PRFile archive) {
		return ImportFactory.createInteractiveImportProcessManager(archive);
	}

	@Override
	public NonInteractiveImportProcessManager createImportAPI(PRFile archive, ImportOptions options) {
		// options must implement IImportOptions because of the cast.
		return ImportFactory.createNonInteractiveImportProcessManager(archive, (IImportOptions) options);
	}

	@Override
	public Map<String, ImportOptionCommand> getImportCodeOptionCommands() {
		return ImportCommandFactory.generateCodeCommandMap();
	}

	@Override
	public Map<String, ImportOptionCommand> getImportRuleOptionCommands() {
		return ImportCommandFactory.generateRuleCommandMap();
	}

	@Override
	public Map<String, ImportOptionCommand> getImportAppBundleOptionCommands() {
		return ImportCommandFactory.generateAppBundleCommandMap();
	}

    @Override
    public void parseImportCommands(Map<String, ImportOptionCommand> commandMap, List<String> args, ImportOptions options) {
    	// Parsing writes into the given options object; a new parser is built for each call.
    	new ImportCommandParser().parseCommands(commandMap, args, options);
    }		

	@Override
	public ImportProcess getImportComponentFromComponentPage(ClipboardPage aComponentPage) {
		// The component stored on the page itself wins; only when it is absent is the import API
		// on the parent page asked.
		ImportProcess component = (ImportProcess) aComponentPage.getObject("pzComponent");
		if ( component == null ) {
			ClipboardPage parent = aComponentPage.getParentPage();
			// A top-level page has no parent holding the import API, so it is rejected.
			if ( parent == null ) {
				throw new IllegalStateException("Component page cannot be a top level page");
			}
			
			InteractiveImportProcessManager api = (InteractiveImportProcessManager) parent.getObject("pzImportAPI");
			if ( api == null ) {
				throw new IllegalStateException("Could not find ImportAPI to use to create component");
			}
			// Falls back to whatever component the interactive import is currently on.
			component = api.getCurrentComponent();
		}
		
		return component;
	}

	@Override
	public ImportRuleOptions createImportRuleOptions() {
		return new ImportRuleOptionsImpl();
	}
	
	private StringMap getActivityParams(String activityName) {
	    // These are the keys tools.doActivity uses to find the post-import activity in the class
	    // named by APPLIES_TO.
	    StringMap params = new HashStringMap();
	    params.putString("pxObjClass", "Rule-Obj-Activity");
	    params.putString("pyClassName", APPLIES_TO);
	    params.putString("pyActivityName", activityName);
	    return params;
	}
    

	@Override
    public void buildImportResultAndPerformPostImport(ClipboardPage aPostImportPage) throws PRException {
	    final PublicAPI tools = ThreadContainer.get().getPublicAPI();
	    
	    Set<String> moveLogKeys = new HashSet<>();
	    
	    ClipboardProperty moveLogs = aPostImportPage.getProperty("pyMoveLogKeys");
	    
	    // Property lists are indexed from 1, and the HashSet drops duplicate move log keys.
	    for (int i = 1; i <= moveLogs.size(); i++) {
	        moveLogKeys.add(moveLogs.getStringValue(i));
	    }
	    
	    // The archive metadata must already be stored on the page as a Java object under
	    // pxArchiveMetadata.
	    ImportResultBuilder builder = new ImportResultBuilder((ArchiveMetadata) aPostImportPage.getObject("pxArchiveMetadata"),
	        moveLogKeys); 
	    
	    ImportResult result = builder.build();
	    
	    aPostImportPage.putObject("pxImportResult", result);
	    
	    ProcessingStatus beforeActivityStatus = tools.getStepStatus();
        // Clear the worst step status before running the post-import activity
        beforeActivityStatus.backoutWorst();
        
        // Put an empty page for the import result
        final ClipboardPage importResultPage = ThreadContainer.get().createPage("Embed-ImportResult", "ResultPage");
        aPostImportPage.putPage("pxImportResultPage", importResultPage);
        
        ClipboardProperty importResultProperty = aPostImportPage.getProperty("pxImportResultPage");
        // The page is read back through the property before the wrapper is attached, so the
        // wrapper goes onto the page stored there.
        ClipboardPage page = importResultProperty.getPageValue();
        // The result is attached as a wrapped object so the post-import activity can read it from
        // pxImportResultPage.
        page.attachJavaObject(ObjectWrapperGetters.from(result));
        
	    final StringMap params = getActivityParams(POSTIMPORT_ACTIVITY_NAME);
	    
	    // The post-import page is the step page for the activity, with no extra parameter page.
	    tools.doActivity(params, aPostImportPage, null);
	    
	    ProcessingStatus afterActivityStatus = tools.getStepStatus();
	    
	    // Only a worst severity of exactly 30 copies the activity's latest message onto the
	    // post-import page.
	    if (afterActivityStatus.getWorstSeverity() == 30) {
            aPostImportPage.addMessage(afterActivityStatus.getLatestMessage());
        }

	}

	@Override
	public ArchiveMetaInfo fetchArchiveInfo(PRFile aArchive) throws PRException {
		long start = System.currentTimeMillis();
		// false asks the factory for archive information only; the contents variants below pass
		// true.
		ArchiveMetaInfo fetchArchiveMetaInfo = ArchiveMetaInfoFactory.getInstance().fetchArchiveInfo(aArchive, false);
		long end = System.currentTimeMillis();
		oLog.debug("Fetch archive info took %d ", end - start);
		return fetchArchiveMetaInfo;
	}

	@Override
	public ArchiveMetaInfo fetchArchiveInfo(InputStream in, String archiveName) throws PRException {
		long start = System.currentTimeMillis();
		// Same as the file variant but reads from the caller's stream under the given name.
		ArchiveMetaInfo fetchArchiveMetaInfo = ArchiveMetaInfoFactory.getInstance().fetchArchiveInfo(in, archiveName, false);
		long end = System.currentTimeMillis();
		oLog.debug("Fetch archive info took %d ", end - start);
		return fetchArchiveMetaInfo;
	}
	
	@Override
	public ArchiveMetaInfo fetchArchiveContents(PRFile aArchive) throws PRException {
		long start = System.currentTimeMillis();
		// true makes the factory gather the archive contents as well, which is the only difference
		// from fetchArchiveInfo.
		ArchiveMetaInfo fetchArchiveMetaInfo = ArchiveMetaInfoFactory.getInstance().fetchArchiveInfo(aArchive, true);
		long end = System.currentTimeMillis();
		oLog.debug("Fetch archive contents took %d ", end - start);
		return fetchArchiveMetaInfo;
	}

	@Override
	public ArchiveMetaInfo fetchArchiveContents(InputStream in, String archiveName) throws PRException {
		long start = System.currentTimeMillis();
		// Stream-based contents read with the same true flag.
		ArchiveMetaInfo fetchArchiveMetaInfo = ArchiveMetaInfoFactory.getInstance().fetchArchiveInfo(in, archiveName, true);
		long end = System.currentTimeMillis();
		oLog.debug("Fetch archive contents took %d ", end - start);
		return fetchArchiveMetaInfo;
	}
	
	@Override
	public Collection<String> getShippedStorageClasses() {
		return FileStorageManager.getReservedStorageClasses();
	}

	@Override
	public boolean isMappedToExternalTable(String className) throws DatabaseException
	{
		// getClassDef is used directly, so an unknown class name depends on that call's own
		// handling.
		return ThreadContainer.get().getDatabase().getClassDef(className).isMappedToExternalTable();
	}

	@Override
	@Deprecated
	public ClipboardPage fetchAppConfigValue(String applicationName, String applicationVersion, String category,
			String configName) throws PRException {
		AppConfigManagerImpl manager = new AppConfigManagerImpl();
		return manager.fetchAppConfigValue(applicationName, applicationVersion, category, configName);
	}

	@Override
	public boolean versionIsLessThan(String versionA, String versionB) {
		return VersionUtils.versionIsLessThan(versionA, versionB);
	}

	@Override
	public void disableOperators() throws PRException {
		// The request is sent through the engine-provided rule management utils rather than this
		// instance, with the hard-coded operator list included.
		OperatorOptions request = (OperatorOptions) ProcessorFactory.getRequest(RequestIN.RequestType.OPERATORENABLEDISABLE);
		request.setCallerType(RequestIN.CallerType.UI);
		request.includeHardCodedOperators();
		PREngineProvider.getDeploy().getRuleMgmtUtils().runProcessor(request);
	}
	
	@Override
	public void disableOperators(List<String> operators) throws PRException {
		OperatorOptions request = (OperatorOptions) ProcessorFactory.getRequest(RequestIN.RequestType.OPERATORENABLEDISABLE);
		request.setCallerType(RequestIN.CallerType.UI);
		// Only the listed operators are added; the hard-coded list is not included.
		request.addOperators(operators);
		PREngineProvider.getDeploy().getRuleMgmtUtils().runProcessor(request);
	}

	@Override
	public Set<String> queryForRuleSets(boolean isShippedRuleSets) throws DatabaseException, SQLException {
		SystemManagementUtils utils = new SystemManagementUtils();
		return utils.queryForRuleSets(isShippedRuleSets);
	}

	@Override
	public void processRuleQueueItems(PRThread thread) {
		processRuleQueueItems(thread, false);
	}

	public void processRuleQueueItems(PRThread thread, boolean force) {
		// force is passed through to the processor; the one-argument overload always uses false.
		new RuleQueueProcessor().run(thread, force);
	}
	
	@Override
	public boolean isCheckedOutRulesExists(String ruleSetName, String ruleSetStartingVersion, String ruleSetEndingVersion) 
	throws DatabaseException {
		// The result is the validator's answer about checked-out rules in the given version range.
		return new CheckedOutRulesValidator(ThreadContainer.get()).validate(ruleSetName, ruleSetStartingVersion, ruleSetEndingVersion);
	}

	@Override
	public void migrateInstancesForClass(String aClassName, String aOrigTable, String aOrigSchema,
			String aOrigCatalog, String aOrigDBName) throws PRException
	{
		// A new migrator and data model are built for each call.
		TableMigrator migrator = new TableMigratorImpl(new TableMigratorDataModelImpl());
		migrator.migrateInstancesForClass(aClassName, aOrigTable, aOrigSchema, aOrigCatalog, aOrigDBName);
	}

	@Override
	public void runQueuedRevalidateAndSaveJob(ClipboardPage queuePage) throws PRException {
		new RevalidateQueueProcessor(queuePage).process();
	}
	
	@Override
	public boolean generateDASSForAnRASS(String rassRuleset, String rassRulesetVersion, String rassOwner,String rassPurpose,String envLevel, String settingValue)
	{
		boolean success = false;
		// The owner is the trimmed owner; the purpose joins purpose, ruleset, version and level
		// with slashes, with a tenant hash in front in multi-tenant mode.
		String dassOwner = generateDASSOwnerForAnRASS(rassOwner);
		String dassPurpose = generateDASSPurposeForAnRASS(rassPurpose, rassRuleset, rassRulesetVersion, envLevel);
	
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		
		// setDynamic reports failure by returning false, which is logged and returned; ruleset
		// info is updated only after a successful write.
		success = tools.getSystemSettings().setDynamic(dassOwner, dassPurpose, settingValue);
		if(!success){
			oLog.error("Create / Update Dynamic system setting with keys pyOwner : " +dassOwner + " pyPurpose : " + dassPurpose+ " with value(pySetting) : " + settingValue);
		}else{
			updateRulesetInfoForDASS(rassRuleset, dassOwner, dassPurpose, rassOwner, rassPurpose);
		}
		return success;
	}
	
	private void updateRulesetInfoForDASS(String rulesetName, String dassOwner, String dassPurpose, String rassOwner,String rassPurpose){
		
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		
		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Data-Admin-System-Settings");
		keys.putString("pyOwner", dassOwner);
		keys.putString("pyPurpose", dassPurpose);
		try
		{
			// The keys find the setting just written by setDynamic; an open failure is logged, not
			// thrown.
			ClipboardPage dassPage= tools.getDatabase().open(keys,false);
			dassPage.putString("pyRuleSetName", rulesetName);
			dassPage.putString("pyDescription", "These settings are managed only through App studio.");
			// Overwrites the description fields on every call, so the record always names the rule
			// setting it backs.
			dassPage.putString("pyUsage", "This is used for backing Rule-Admin-System-Setting with keys pyOwner = " +rassOwner + " pyPurpose = " +rassPurpose);
			tools.getDatabase().save(dassPage,false,false);
		} catch (DatabaseException ex)
		{
			oLog.error("Error while updating Ruleset info for Dynamic system setting with keys pyOwner : " +dassOwner + " pyPurpose : " + dassPurpose);
		}
	}

	@Override
	public String generateDASSOwnerForAnRASS(String rassOwner)
	{
		// Trimming is the only change, so a null owner fails with NullPointerException.
		return rassOwner.trim();
	}

	@Override

	public String generateDASSPurposeForAnRASS(String rassPurpose, String rassRuleset, String rassRulesetVersion,
			String envLevel)
	{
		// The multi-tenant flag comes from the engine, unlike fetchSettingValue, which asks for
		// both forms itself.
		return generateDASSPurposeForAnRASS(rassPurpose, rassRuleset, rassRulesetVersion,  envLevel, PREngineProvider.getData().isMultiTenantEnvironment());
	}

	/**
	 * Signature to pull out multi-tenancy checking 
	 * @param rassPurpose
	 * @param rassRuleset
	 * @param rassRulesetVersion
	 * @param envLevel
	 * @param isMT
	 * @return
	 */
	private String generateDASSPurposeForAnRASS(String rassPurpose, String rassRuleset, String rassRulesetVersion,
			String envLevel, boolean isMT)
	{
		// For example purpose "p", ruleset "RS", version "01-01-01" and level "prod" give
		// "p/RS/01-01-01/prod", with the tenant hash and a slash in front when multi-tenant.
		if (isMT)
			return StringUtils.concat(0, getTenantHash(), rassPurpose, SLASH, rassRuleset, SLASH, rassRulesetVersion, SLASH, envLevel);
		
		return StringUtils.concat(0, rassPurpose, SLASH, rassRuleset, SLASH, rassRulesetVersion, SLASH, envLevel);
	}

	/**
	 * @return hashed representation of current tenant
	 */
	private String getTenantHash()
	{
		TenantIdentifier tenantIdentifier = ((IPRRequestor)ThreadContainer.get().getRequestor()).getTenantIdentifier();
		// The default shared tenant gets an empty prefix, so its settings use the same purpose as
		// a single-tenant system.
		if (tenantIdentifier.getTenantName().equals(TenantIdentifier.oDefaultShared.getTenantName()))
		{
			return "";
		}
		else
		{
			String tenantName = tenantIdentifier.getTenantName();
			// The tenant name is hashed with xxHash and printed as an unsigned decimal, so the
			// prefix has no sign and no raw tenant name; the trailing slash keeps it apart from
			// the purpose.
			return Long.toUnsignedString(LongHashFunction.xx().hashChars(tenantName)) + SLASH;
		}
	}

	@Override
	public String fetchSettingValue(String owner, String purpose, String ruleset, String rulesetVersion, String level){
		// In multi-tenant mode the tenant-prefixed setting is tried first, then the unprefixed one
		// below.
		if(PREngineProvider.getData().isMultiTenantEnvironment()){
			String dassOwner = generateDASSOwnerForAnRASS(owner);
			String dassPurpose = generateDASSPurposeForAnRASS(purpose,ruleset,rulesetVersion,level,true);
			
			String dassValue = lookIntoSettings(dassOwner,dassPurpose);
			if(dassValue!=null){
				return dassValue;
			}
			
		}
		String dassOwner = generateDASSOwnerForAnRASS(owner);
		// Non-multi-tenant systems, and tenants with no prefixed value, read the shared unprefixed
		// setting.
		String dassPurpose = generateDASSPurposeForAnRASS(purpose,ruleset,rulesetVersion,level,false);
		
		String dassValue = lookIntoSettings(dassOwner,dassPurpose);
		return dassValue;
		
	}
	
	private String lookIntoSettings(String dassOwner, String dassPurpose){
		// A value under the combined "owner/purpose" key beats the dynamic system setting with the
		// same owner and purpose.
		String dassValue = PREngineProvider.getExec().getSettings().getSetting(dassOwner+"/"+dassPurpose);
		if(dassValue != null){
			return dassValue;
		}else{
			return PREngineProvider.getExec().getSystemSettings().getDynamic(dassOwner,dassPurpose);
		}
	}
	
	@Override
	public void removeDatapageOnAllThreads(String pageName, ParameterPage pp) {
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		// A temporary page carries the flush request: flush all instances of the named page, at
		// thread scope.
		ClipboardPage tempPage = tools.createPage("Embed-System-Settings", "");
		tempPage.getProperty("pyFlushAll").setValue("true");
		tempPage.getProperty("pyPageName").setValue(pageName);
		tempPage.getProperty("pyScope").setValue("thread");
		int index = 1;
		// Parameters are copied into 1-based pyParameters rows in the map's iteration order.
		Iterator<Map.Entry<String, String>> it = pp.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			tempPage.getProperty(".pyParameters(" + index + ")").getProperty("pyParametersParamName").setValue(pair.getKey());
			tempPage.getProperty(".pyParameters(" + index + ")").getProperty("pyParametersParamValue").setValue(pair.getValue());
			index++;
		}
		((PegaAPI)tools).getDeclarativePageUtils().flushPage(tempPage);
	}
	
	// takes a user action and converts to "Note" if required
    protected String convertToNoteActionWhenRequired(String action) {
        String possiblyConvertedAction = action;
        
        // Blank, null or exactly Save, Delete or New become Note; anything else, such as "SaveAs",
        // is returned unchanged.
        if (StringUtils.isNotBlank(possiblyConvertedAction)) {
            if (possiblyConvertedAction.matches(ACTION_RENAME_REGEX)) {
                possiblyConvertedAction = "Note";
            } 
        } else {
            possiblyConvertedAction = "Note";
        }
        return possiblyConvertedAction;
    }
    
    @Override
	public AppRulesetQueryUtil getAppRulesetQueryUtil() {
		final PRThread thread = ThreadContainer.get();
		// Fails fast when called off an engine thread, because the query util is bound to a
		// thread.
		if(thread == null) throw new IllegalStateException("ThreadContainer didn't contain a thread.");
		return new AppRulesetQueryUtilImpl(thread);
	}

    @Override
	public void updateDASSFromService(Collection<PRFile> files, ClipboardPage logPage, PRThread thread) throws PRException {
		final UpdateDASSProcessor.Builder builder = new UpdateDASSProcessor.Builder();
		
		// Files are wrapped in PRFileHolder and added in their collection order.
		files.stream()
			.map(PRFileHolder::new)
			.forEachOrdered(builder::withFile);
		
		final UpdateDASSProcessor processor = builder
				.withThread(thread)
				.withLogPage(logPage)
				.withCalledFromRest()
				.build();
		
		processor.execute();
	}

	@Override
	public void runQueuedUpdateDependentApplicationsJob(ClipboardPage queuePage) throws PRException {
		new UpdateDependentApplicationsQueueProcessor(queuePage).process();
	}
	
	@Override
	public boolean isImportRestricted() {
		// Defaults to false when the setting is absent, so import is unrestricted unless it is
		// set.
		return PREngineProvider.getExec().getSettings().getAsBoolean("import/restrictImportWizard", false);
	}
}
