/*
 * Turns an import source (a rule, code or schema archive, an application bundle, or a page keeper)
 * into an ordered list of import processes that share one progress log and one revision container.
 * For a file, the archive type read from it picks an ArchiveProcessor subclass. Each processor's
 * build() saves the overall move log and calls init(). It then gathers the archive processes and
 * wraps them with a pre-import process that collects metadata from each one. Post-processing
 * extensions and a log-finishing cleanup hang off the last archive process. The result lists the
 * pre-import first, then extra processes, then archive processes, plus an outer-archive closer for
 * bundles.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.loaders.PegaArchiveLoader;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.ISchemaArchive;
import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.PageKeeperArchive;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.SchemaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.archive.metadata.populators.ApplicationBundleMetadataPopulatorImpl;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.log.LogManagerImpl;
import com.lanritec.belvarex.deploy.internal.postimport.PostImportPopulationFactory;
import com.lanritec.belvarex.deploy.internal.query.revalidate.DependentAppFinder;
import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.deploy.internal.util.upgrade.BundleHotfixSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportRuleOptions;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Instances differ only in the rule import process factory they hold; everything else is static
 * helpers and nested processors.
 */
public class ProcessGenerator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final LogHelper oLog = new LogHelper(ProcessGenerator.class);

	/**
	 * Last fallback in getUserId, used when neither the options nor the thread's operator give a
	 * non-empty ID.
	 */
	protected static final String DEFAULT_USER = "system";

	/**
	 * Handed to RuleArchiveProcessor and AppBundleProcessor so single rule archives and bundle
	 * rule steps build their rule processes the same way; replacing it affects only later generate
	 * calls.
	 */
	private Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> ruleProcessBuilder = RuleImportProcessImpl::new;

	/**
	 * A page keeper skips archive-type detection and always yields exactly one
	 * PageKeeperImportProcess.
	 */
	public ProcessGenerationResult generateFromArchive(PageKeeperArchive archive, IImportOptions options) {
		return new PageKeeperProcessor(options, archive).build();
	}

	public ProcessGenerationResult generateFromSchemaArchive(IFileHolder archive, IImportOptions options) {
		return new SchemaArchiveProcessor(options, archive).build();
	}

	/**
	 * An IOException while reading the type is rethrown as the unchecked PRRuntimeException, so
	 * callers never handle a checked exception here.
	 */
	public ProcessGenerationResult generateFromArchive(PRFile archive, IImportOptions options) {

		int archiveType;
		try {
			archiveType = ParUtilsImpl.getInstance().getArchiveType(archive);
		} catch (IOException e) {
			throw new PRRuntimeException("Unable to determine archive type", e);
		}

		// Types 1, 2, 3, 5, 15 and 35 all go to the single rule import processor, 4 to the bundle
		// processor and 8 to the code processor; any other value throws before a move log is
		// created or saved.
		switch (archiveType) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 15:
		case 35:
			return new RuleArchiveProcessor(options, archive, ruleProcessBuilder).build();
		case 4:
			// Report mode bypasses build() entirely: no move log is saved and no pre-import,
			// extensions or cleanup are attached, only a ReportModeProcess.
			if (options.isReportMode()) {
				return generateReportModeResult(archive);
			}
			return new AppBundleProcessor(options, archive, ruleProcessBuilder).build();
		case 8:
			return new CodeArchiveProcessor(options, archive).build();
		default:
			throw new UnsupportedOperationException("Unsupported archive type: " + archiveType);
		}
	}

	private ProcessGenerationResult generateReportModeResult(PRFile aArchive) {

		// The MoveLog wraps a null page and this method never saves it.
		ProcessGenerationResult res = new ProcessGenerationResult();
		res.setLogManager(new LogManagerImpl(new MoveLog(null)));

		try {
			res.getProcesses().add(new ReportModeProcess(new ApplicationBundle(aArchive)));
		} catch (PRException e) {
			// The bundle constructor's checked PRException is rethrown unchecked, like the other
			// failures in this class.
			throw new PRRuntimeException(e);
		}

		return res;
	}

	/**
	 * Mutable holder; getProcesses returns the live list, which build and report mode fill by
	 * adding to it directly; the closer stays null unless a processor supplies one.
	 */
	public static class ProcessGenerationResult {
		private List<IImportProcess> processes = new ArrayList<>();
		private LogManager logManager = null;
		private OuterArchiveCloser archvieCloser = null;

		public List<IImportProcess> getProcesses() {
			return processes;
		}

		public LogManager getLogManager() {
			return logManager;
		}

		public void setLogManager(LogManager aLogManager) {
			logManager = aLogManager;
		}

		public OuterArchiveCloser getArchiveCloser() {
			return archvieCloser;
		}

		public void setArchvieCloser(OuterArchiveCloser archiveCloser) {
			archvieCloser = archiveCloser;
		}
	}

	/**
	 * Reuses a MoveLog from the options when present, otherwise creates a new log page keyed by
	 * user and timestamp. Either way the options, file name, labels and channel are written before
	 * one save, so the log record exists before build() reads its key or attaches anything.
	 */
	protected static LogManager createProgressManager(IImportOptions options, String fileName) {

		MoveLog log;
		Optional<MoveLog> logFromOptions = options.getMoveLog();
		if (logFromOptions.isPresent()) {
			log = logFromOptions.get();
		} else {
			ClipboardPage moveLogPage = getMoveLogPage(options);
			log = new MoveLog(moveLogPage, true);
		}

		setRuleImportOptionsToMovelog(log, options);

		log.setFileName(fileName);
		log.setOperation("Import");
		log.setOperationalStatus("Preparing to start import...");
		log.setLabel("Import");
		log.setImportChannel(options.getImportChannel());

		log.save(ThreadContainer.get().getDatabase());

		return new LogManagerImpl(log);
	}

	/**
	 * Copies each rule option onto the pyImportOptions property as a string, e.g. override enabled
	 * is stored as "true" and a commit count of 500 as "500"; byPassSchema alone comes from the
	 * top-level skip-schema flag rather than the rule options.
	 */
	private static void setRuleImportOptionsToMovelog(MoveLog moveLog, ImportOptions options) {

		ImportRuleOptions ruleOptions = options.getRuleOptions();
		ClipboardPage logPage = moveLog.getLogPage();
		ClipboardProperty optionsProperty = logPage.getProperty("pyImportOptions");
		optionsProperty.getPropertyValue("mode").setValue(ruleOptions.getModeName());
		optionsProperty.getPropertyValue("isOverride").setValue(String.valueOf(ruleOptions.isOverride()));
		optionsProperty.getPropertyValue("isSkip").setValue(String.valueOf(ruleOptions.isSkip()));
		optionsProperty.getPropertyValue("shouldFailOnError").setValue(String.valueOf(ruleOptions.shouldFailOnError()));
		optionsProperty.getPropertyValue("commitAfterCount").setValue(String.valueOf(ruleOptions.getCommitAfterCount()));
		optionsProperty.getPropertyValue("compileLibraries").setValue(String.valueOf(ruleOptions.compileLibraries()));
		optionsProperty.getPropertyValue("allowImportWithMissingDependencies").setValue(String.valueOf(ruleOptions.allowImportWithMissingDependencies()));
		optionsProperty.getPropertyValue("byPassSchema").setValue(String.valueOf(options.isSkipSchema()));
		optionsProperty.getPropertyValue("initDefaultExecutionContext").setValue(String.valueOf(ruleOptions.initDefaultExecutionContext()));
	}

	/**
	 * Fallback order is the options username, then the thread's operator ID, then DEFAULT_USER;
	 * null and empty both count as missing at each step.
	 */
	private static String getUserId(ImportOptions options) {
		String userId = options.getUsername();
		if (Strings.isNullOrEmpty(userId)) {
			userId = SystemManagementUtils.getOperatorID(ThreadContainer.get());
		}
		if (Strings.isNullOrEmpty(userId)) {
			userId = DEFAULT_USER;
		}
		return userId;
	}

	/**
	 * A non-empty custom creation time from the options wins; otherwise the engine's current
	 * timestamp is used.
	 */
	private static String getTimestamp(ImportOptions options) {
		String timestamp = options.getCustomLogCreationTime();
		if (Strings.isNullOrEmpty(timestamp)) {
			timestamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
		}
		return timestamp;
	}

	private static ClipboardPage getMoveLogPage(ImportOptions options) {
		return MoveLog.createLogPage(getUserId(options), getTimestamp(options));
	}

	protected void setRuleImportProcessBuilder(Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> builder) {
		this.ruleProcessBuilder = builder;
	}

	/**
	 * Template for build(): subclasses supply init, the archive processes, the importable source
	 * and the log totals, and may override the extra-process, pre-import, post-process and closer
	 * hooks.
	 */
	protected static abstract class ArchiveProcessor {

		protected final IImportOptions options;
		private final String fileName;

		public ArchiveProcessor(IImportOptions options, PRFile file) {
			this(options, file.getName());
		}

		public ArchiveProcessor(IImportOptions options, String fileName) {
			this.options = options;
			this.fileName = fileName;
		}

		/**
		 * The overall log is created and saved before init(), and init() must run before
		 * getArchiveProcesses and getImportableSource, because subclasses create the processes
		 * those return inside init(); called earlier, they would return null.
		 */
		public ProcessGenerationResult build() {
			LogManager logManager = createProgressManager(options, fileName);

			init();

			ProcessGenerationResult res = new ProcessGenerationResult();

			// One container is shared by the pre-import, every archive process and every extra
			// process.
			ImportRevisionContainer revisionContainer = new ImportRevisionContainer();

			List<ArchiveBasedImportProcess> archiveProcesses = getArchiveProcesses();

			// The pre-import is built after getArchiveProcesses, so options changed there (a
			// bundle stores its hotfix settings) are already set when it receives them.
			PreImportProcessImpl preImport = new PreImportProcessImpl(getImportableSource(), this.options);
			preImport.setLogManager(logManager);
			preImport.setRevisionContainer(revisionContainer);

			// Each archive process gets the options, the shared log and the container, and is also
			// registered as a metadata populator of the pre-import.
			for (ArchiveBasedImportProcess process : archiveProcesses) {
				process.setOptions(options);
				process.setLogManager(logManager);
				process.setRevisionContainer(revisionContainer);
				preImport.addMetadataPopulator(process);
			}

			// A separate move log for the update-dependent-applications request; its key is stored
			// on the overall log, which is saved again so the link is persisted.
			MoveLog agentUDALogPage = new MoveLog(ThreadContainer.get().createPage("Log-BelvaRexMove", ""), true);
			LogManager agentUDAManager = createMoveLogInstance(agentUDALogPage, RequestIN.RequestType.UPDATEDEPENDENTAPPLICATIONS, fileName);
			((MoveLog) logManager.getOverallLog()).setUpdateDependentApplicationsMoveLogKey(agentUDALogPage.getLogPage().getString("pzInsKey"));
			logManager.getOverallLog().save(ThreadContainer.get().getDatabase());

			// Iterables.getLast throws NoSuchElementException when getArchiveProcesses returns an
			// empty list. All extensions below attach to this last process in the order added: app
			// config, dependent-application update, revalidate-and-save, then post-import.
			ArchiveBasedImportProcess lastProcess = Iterables.getLast(archiveProcesses);
			lastProcess.addPostProcessingStep(new AppConfigExtension(options, logManager));
			// This is the overall import log's key, not the agent log's; the agent log reaches the
			// extension through agentUDAManager.
			String importUDALogKey = logManager.getOverallLog().getLogPage().getString("pzInsKey");

			lastProcess.addPostProcessingStep(
					new UpdateDependentApplicationsImportExtension(
							importUDALogKey,
							PostImportPopulationFactory.getOperationScheduler(importUDALogKey), agentUDAManager, preImport.getArchiveMetadata(), options));

			// Same pattern as above for the revalidate-and-save request: an agent log saved on its
			// own, its key stored on the overall log, and the overall log saved again.
			MoveLog agentRSLogPage = new MoveLog(ThreadContainer.get().createPage("Log-BelvaRexMove", ""), true);
			LogManager agentRSManager = createMoveLogInstance(agentRSLogPage, RequestIN.RequestType.REVALIDATEANDSAVE, fileName);
			((MoveLog) logManager.getOverallLog()).setRevalidateMoveLogKey(agentRSLogPage.getLogPage().getString("pzInsKey"));
			logManager.getOverallLog().save(ThreadContainer.get().getDatabase());
			// Read from the same overall log page as importUDALogKey, so both extensions receive
			// the same key.
			String importRSLogKey = logManager.getOverallLog().getLogPage().getString("pzInsKey");
			lastProcess.addPostProcessingStep(
					new RevalidateAndSaveExtension(
							importRSLogKey,
							PostImportPopulationFactory.getOperationScheduler(importRSLogKey), agentRSManager, preImport.getArchiveMetadata(), new DependentAppFinder()));

			lastProcess.addPostProcessingStep(new PostImportExtension(logManager, preImport.getArchiveMetadata(), options, fileName));

			// Log finishing goes in as a cleanup step, kept apart from the post-processing steps.
			lastProcess.addCleanupStep(new LogFinisherExtension(logManager));

			// Extra processes receive the container and log but not the options, and are not
			// registered as metadata populators.
			List<IImportProcess> extraProcesses = getExtraProcesses();
			for (IImportProcess process : extraProcesses) {
				process.setRevisionContainer(revisionContainer);
				process.setLogManager(logManager);
			}

			// Runs after all post-processing steps are attached; bundles use it to add their own
			// metadata populator after the per-process ones.
			updatePreImport(preImport);

			try {
				// The subclass sets component and record totals on the overall log; an IOException
				// is rethrown unchecked.
				updateLog(logManager.getOverallLog());
			} catch (IOException e) {
				throw new PRRuntimeException(e);
			}

			res.getProcesses().add(preImport);
			res.getProcesses().addAll(extraProcesses);
			res.getProcesses().addAll(archiveProcesses);
			res.setLogManager(logManager);

			// Runs after every process is built, so subclasses can copy data between processes,
			// e.g. schema DB names into a DB config process.
			postProcessHook();

			// Null for every processor but AppBundleProcessor.
			res.setArchvieCloser(getOuterArchiveCloser());

			return res;
		}

		/**
		 * Labels the agent log with the request type name for both label and operation, records
		 * the user ("System" when the thread has no requestor page) and the current time, and
		 * saves it before returning.
		 */
		private LogManager createMoveLogInstance(MoveLog agentLogPage, RequestIN.RequestType requestType, final String fileName) {

			agentLogPage.setLabel(requestType.getName());
			agentLogPage.setOperation(requestType.getName());
			agentLogPage.setFileName(fileName);

			LogManager agentManager = new LogManagerImpl(agentLogPage);
			agentLogPage.getLogPage().putString("pyUserIdentifier",
					ThreadContainer.get().getRequestorPage() == null ? "System" : ThreadContainer.get().getRequestorPage().getString("pyUserIdentifier"));
			agentLogPage.getLogPage().putString("pyCreateDateTime", ThreadContainer.get().getDateTimeUtils().getCurrentTimeStamp());
			agentLogPage.save(ThreadContainer.get().getDatabase());

			return agentManager;
		}

		protected void postProcessHook() {
			/*
			 * do nothing
			 */
		}

		protected List<IImportProcess> getExtraProcesses() {
			return new ArrayList<>();
		}

		protected abstract void init();

		protected abstract List<ArchiveBasedImportProcess> getArchiveProcesses();

		protected abstract ImportableSource getImportableSource();

		protected void updatePreImport(PreImportProcessImpl preImport) {
			/*
			 * Do nothing
			 */
		}

		protected abstract void updateLog(BundleLog log) throws IOException;

		protected OuterArchiveCloser getOuterArchiveCloser() {
			return null;
		}

	}

	/**
	 * A single rule archive: one rule import process, in the mode of the rule options, compiling
	 * libraries as the rule options say.
	 */
	protected static class RuleArchiveProcessor extends ArchiveProcessor {

		private final PRFile archive;
		private final Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> ruleImportProcessBuilder;
		/**
		 * Null until init() runs.
		 */
		private RuleImportProcessImpl process;

		public RuleArchiveProcessor(IImportOptions aOptions, PRFile archive,
				Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> ruleImportProcessBuilder) {
			super(aOptions, archive);
			this.archive = archive;
			this.ruleImportProcessBuilder = ruleImportProcessBuilder;
		}

		@Override
		protected void init() {
			// Built through the injected factory; the import mode and library compilation both
			// follow the rule options.
			process = ruleImportProcessBuilder.apply(new ImportableStrategy<IPegaArchive>(archive, options,
					new ImportableStrategyDataModelImpl<IPegaArchive>(IPegaArchive.class)));
			process.setImportMode(options.getRuleOptions().getMode());
			process.setCompileLibraries(options.getRuleOptions().compileLibraries());
		}

		@Override
		protected List<ArchiveBasedImportProcess> getArchiveProcesses() {
			List<ArchiveBasedImportProcess> processes = new ArrayList<>();
			processes.add(process);
			return processes;
		}

		@Override
		protected ImportableSource getImportableSource() {
			return process;
		}

		@Override
		protected void updateLog(BundleLog aLog) throws IOException {
			// A single archive counts as one component.
			aLog.setTotalComponentCount(1);
		}
	}

	/** A single code archive (a jar): one code import process. */
	protected static class CodeArchiveProcessor extends ArchiveProcessor {

		private final PRFile archive;
		/**
		 * Null until init() runs.
		 */
		private CodeImportProcessImpl process;

		public CodeArchiveProcessor(IImportOptions aOptions, PRFile archive) {
			super(aOptions, archive);
			this.archive = archive;
		}

		@Override
		protected void init() {
			// Wraps the archive as a Java archive importable with its own data model; no mode or
			// compile flag is set here.
			process = new CodeImportProcessImpl(new CodeImportableStrategy(archive, options,
					new ImportableStrategyDataModelImpl<JavaArchiveImpl>(JavaArchiveImpl.class)), new CodeImportProcessDataModelImpl());
		}

		@Override
		protected List<ArchiveBasedImportProcess> getArchiveProcesses() {
			List<ArchiveBasedImportProcess> processes = new ArrayList<>();
			processes.add(process);
			return processes;
		}

		@Override
		protected ImportableSource getImportableSource() {
			return process;
		}

		@Override
		protected void updateLog(BundleLog aLog) throws IOException {
			// A single code archive counts as one component.
			aLog.setTotalComponentCount(1);
		}
	}

	/**
	 * A single schema archive: its schema import process, and a database configuration process
	 * that checks the database names the archive uses.
	 */
	protected static class SchemaArchiveProcessor extends ArchiveProcessor {

		private final IFileHolder archive;
		private SchemaImportProcessImpl process;
		/**
		 * Not an archive process: it only holds the archive path and is added through
		 * getExtraProcesses, so it never becomes a metadata populator or gets setOptions.
		 */
		private DBConfigImportProcessImpl dbConfig;

		public SchemaArchiveProcessor(IImportOptions aOptions, IFileHolder archive) {
			super(aOptions, archive.getName());
			this.archive = archive;
		}

		@Override
		protected void init() {
			process = new SchemaImportProcessImpl(new ImportableStrategy<ISchemaArchive>(archive, options,
					new ImportableStrategyDataModelImpl<ISchemaArchive>(ISchemaArchive.class)));
			dbConfig = new DBConfigImportProcessImpl(new NoArchiveStrategy<>(archive.getAbsolutePath()));
		}

		@Override
		protected List<ArchiveBasedImportProcess> getArchiveProcesses() {
			List<ArchiveBasedImportProcess> processes = new ArrayList<>();
			processes.add(process);
			return processes;
		}

		@Override
		protected List<IImportProcess> getExtraProcesses() {
			List<IImportProcess> processes = new ArrayList<>();
			processes.add(dbConfig);
			return processes;
		}

		@Override
		protected void postProcessHook() {
			try {
				// Runs after build has gathered every process, so the schema process can report
				// the DB names the archive uses; PRException is rethrown unchecked.
				dbConfig.setDBNamesFromSchemaArchive(process.getDBNames());
			} catch (PRException e) {
				throw new PRRuntimeException(e);
			}
		}

		@Override
		protected ImportableSource getImportableSource() {
			return process;
		}

		@Override
		protected void updateLog(BundleLog aLog) throws IOException {
			// A single schema archive counts as one component.
			aLog.setTotalComponentCount(1);
		}
	}

	/**
	 * Pages kept elsewhere (a page keeper) with an inventory synchronized beforehand: one process
	 * that loads them with the rule options of the import.
	 */
	protected static class PageKeeperProcessor extends ArchiveProcessor {

		private final PageKeeperArchive archive;
		private PageKeeperImportProcess process;

		public PageKeeperProcessor(IImportOptions aOptions, PageKeeperArchive archive) {
			super(aOptions, archive.getFileName());
			this.archive = archive;
		}

		@Override
		protected void init() {
			process = new PageKeeperImportProcess(archive);
		}

		@Override
		protected List<ArchiveBasedImportProcess> getArchiveProcesses() {
			List<ArchiveBasedImportProcess> processes = new ArrayList<>();
			processes.add(process);
			return processes;
		}

		@Override
		protected ImportableSource getImportableSource() {
			return process;
		}

		/**
		 * One component, with the record total equal to the inventory size, e.g. 120 inventory
		 * entries add 120 records.
		 */
		@Override
		protected void updateLog(BundleLog aLog) throws IOException {
			aLog.setTotalComponentCount(1);
			aLog.addToTotalRecordsCount(archive.getImportableInventory().size());
		}
	}

	/** The import of the pages of a page keeper, its inventory already synchronized. */
	protected static class PageKeeperImportProcess extends AbstractArchiveImportProcess<PageKeeperArchive> {

		private static final long serialVersionUID = 1L;

		public PageKeeperImportProcess(PageKeeperArchive archive) {
			// The strategy holds only the file name; its importable is the in-memory archive
			// object passed in.
			super(new NoArchiveStrategy<PageKeeperArchive>(archive.getFileName()) {
				private static final long serialVersionUID = 1L;

				@Override
				public Optional<PageKeeperArchive> getImportable() {
					return Optional.of(archive);
				}
			});
		}

		@Override
		protected void invokeImport(IMgmtLog log) throws PRException {
			// The loader comes from LoaderFactory for the rule options and the thread's database;
			// the total records are set on the log before any page loads.
			PageKeeperArchive archive = getImportable();
			PegaArchiveLoader loader = (PegaArchiveLoader) LoaderFactory.getPegaArchiveLoader(options.getRuleOptions(),
					(EngineDatabase) ThreadContainer.get().getDatabase());
			loader.setMoveLog(log);
			log.setTotalRecords(archive.getImportableInventory().size());
			// Each inventory instance is turned into a page by looking up its key in the archive.
			loader.importPages(archive.getImportableInventory(), instance -> archive.getPage(instance.getKey()), archive.getFileName());
		}

		@Override
		public String getProcessClass() {
			return "Embed-ImportComponent-Rules";
		}

		@Override
		public ProcessType getType() {
			return ProcessType.RULES;
		}

		@Override
		public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException {
			List<String> applicationKeys = new ArrayList<>();
			// Collects the key of every Rule-Application entry in the inventory so the pre-import
			// metadata knows which applications the import holds.
			for (Object instance : getImportable().getImportableInventory().getCollectionForClass("Rule-Application")) {
				applicationKeys.add(((Inventory.InventoryInstance) instance).getKey());
			}
			aMetadata.addApplicationKeys(applicationKeys);
		}
	}

	protected static class AppBundleProcessor extends ArchiveProcessor {

		private final PRFile archive;
		/**
		 * Set in init(); every process and the closer use this one bundle.
		 */
		private ApplicationBundle bundle;
		/**
		 * Set by a DB config step, or by the validation-only process when a schema step has none;
		 * with several DB config steps the last one wins.
		 */
		private IDBConfigImportProcess dbConfig = null;
		/**
		 * Set by the schema step; a second schema step throws.
		 */
		private ISchemaImportProcess schemaProcess = null;
		private List<IImportProcess> extraProcesses = new ArrayList<>();
		/**
		 * Wraps the bundle and is shared by every process, including the validation-only DB config
		 * process.
		 */
		private OuterArchiveCloser closer;
		private final Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> ruleImportProcessBuilder;

		public AppBundleProcessor(IImportOptions aOptions, PRFile archive,
				Function<ImportableStrategy<IPegaArchive>, RuleImportProcessImpl> ruleImportProcessBuilder) {
			super(aOptions, archive);
			this.archive = archive;
			this.ruleImportProcessBuilder = ruleImportProcessBuilder;
		}

		/**
		 * Remapping BelvaRex to PegaDATA must be decided before the bundle is opened, because the
		 * bundle constructor takes the flag; the remap util is then passed back into the rule
		 * options.
		 */
		@Override
		protected void init() {
			try {
				boolean remapBelvaRexToPegaDATA = options.getRuleOptions().shouldRemap();
				this.bundle = new ApplicationBundle(archive, remapBelvaRexToPegaDATA);

				// The bundle's application properties are put into the options before any process
				// is built from them.
				options.setPropFile(bundle.getApplicationProperties());

				if (remapBelvaRexToPegaDATA) {
					options.getRuleOptions().setRemapUtil(bundle.getTableRemapUtil());
				}

				closer = new OuterArchiveCloser(this.bundle);

			} catch (PRException e) {
				throw new PRRuntimeException(e);
			}
		}

		@Override
		protected List<ArchiveBasedImportProcess> getArchiveProcesses() {

			// Becomes true when a schema step's archive lists at least one core class.
			boolean shouldRunUAS = false;

			List<ArchiveBasedImportProcess> processes = new ArrayList<>();
			// Step kinds are tested in this order; a step matching none of them throws
			// UnsupportedOperationException. Each inner file is looked up by step name.
			for (ApplicationStep step : this.bundle.getApplicationSteps()) {
				if (step.isDBConfig()) {
					DBConfigImportProcessImpl dbConfigProcess = new DBConfigImportProcessImpl(
							new ImportableStrategy<IPegaArchive>(
									bundle.getInnerFile(step.getName()),
									options,
									new ImportableStrategyDataModelImpl<IPegaArchive>(IPegaArchive.class)));
					// DB config steps always use IMPORT mode, whatever the rule options say.
					dbConfigProcess.setImportMode(ImportMode.IMPORT);
					processes.add(dbConfigProcess);
					this.dbConfig = dbConfigProcess;
				} else if (step.isParFile()) {
					RuleImportProcessImpl ruleProcess = ruleImportProcessBuilder.apply(
							new ImportableStrategy<IPegaArchive>(
									bundle.getInnerFile(step.getName()),
									options,
									new ImportableStrategyDataModelImpl<IPegaArchive>(IPegaArchive.class)));
					ruleProcess.setImportMode(getPreferredMode(step));
					processes.add(ruleProcess);
					// Every rule step gets the same delete and update skip class lists from the
					// bundle.
					ruleProcess.setExcludeDeleteClasses(bundle.getClassesToSkipOnDelete());
					ruleProcess.setExcludeUpdateClasses(bundle.getClassesToSkipOnUpdate());
					// A step-level compile flag overrides the rule options: a step that sets the
					// flag with compile off skips compilation even when the rule options ask for
					// it.
					if (step.isStepLevelCompileLibrariesFlagSet()) {
						ruleProcess.setCompileLibraries(step.isStepCompile());
					} else {
						ruleProcess.setCompileLibraries(options.getRuleOptions().compileLibraries());
					}
				} else if (step.isCarFile()) {
					CodeImportProcessImpl codeProcess = new CodeImportProcessImpl(
							new CodeImportableStrategy(
									bundle.getInnerFile(step.getName()),
									options,
									new ImportableStrategyDataModelImpl(JavaArchiveImpl.class)),
							new CodeImportProcessDataModelImpl(),
							true);
					// A code archive step takes the bundle-level code set, version and patch date;
					// a code directory step (below) reads them per step name from the importable
					// info.
					codeProcess.setCodeSetName(bundle.getCodeSet());
					codeProcess.setCodeSetVersion(bundle.getCodeSetVersion());
					codeProcess.setPatchDate(bundle.getPatchDate());
					codeProcess.setIsPatch(bundle.getImportableInfo().isPatch());
					processes.add(codeProcess);
				} else if (step.isCarDir()) {
					CodeImportProcessImpl codeDirProcess = new CodeImportProcessImpl(
							new CodeDirStrategy(
									bundle.getCodeDirectory(step).getAbsolutePath()),
							new CodeImportProcessDataModelImpl(),
							true);
					codeDirProcess.setCodeSetName(bundle.getImportableInfo().getCodeSetName(step.getName()));
					codeDirProcess.setCodeSetVersion(bundle.getImportableInfo().getCodeSetVersion(step.getName()));
					codeDirProcess.setPatchDate(bundle.getImportableInfo().getCodeSetPatch(step.getName()));
					codeDirProcess.setIsPatch(bundle.getImportableInfo().isPatch());
					processes.add(codeDirProcess);
				} else if (step.isSarFile()) {
					if (schemaProcess != null) {
						throw new UnsupportedOperationException("Application bundles with more than one schema archive are not supported");
					}

					IFileHolder schemaFile = bundle.getInnerFile(step.getName());
					SchemaImportProcessImpl schemaImportProcess = new SchemaImportProcessImpl(
							new ImportableStrategy<ISchemaArchive>(
									schemaFile,
									options,
									new ImportableStrategyDataModelImpl<>(ISchemaArchive.class)));

					// The schema archive is opened just to read its core classes and is closed by
					// try-with-resources; an IOException is rethrown with the file name.
					try (ISchemaArchive schemaArchive = new SchemaArchiveImpl(schemaFile)) {
						if(!schemaArchive.getCoreClasses().isEmpty()){
							shouldRunUAS = true;
						}					
					} catch (IOException e) {
						throw new PRRuntimeException("Could not determine core classes from archive " + schemaFile.getName(), e);
					}
					
					processes.add(schemaImportProcess);

					this.schemaProcess = schemaImportProcess;
				} else {
					throw new UnsupportedOperationException("Cannot handle " + step.getName());
				}
			}

			// When the bundle has a schema step but no DB config step, a DB config process on the
			// outer bundle path is added as an extra process. It is not an archive process, so the
			// closer loop below would miss it and it gets the closer here.
			if (isValidationOnlyDBConfigProcessRequired()) {
				DBConfigImportProcessImpl dbConfigProcess = new DBConfigImportProcessImpl(new NoArchiveStrategy<>(this.archive.getAbsolutePath()));
				dbConfigProcess.setOuterArchiveCloser(closer);
				this.dbConfig = dbConfigProcess;
				this.extraProcesses.add(this.dbConfig);
			}

			// Throws NoSuchElementException for a bundle with no steps. These extensions are added
			// before the ones in build(), so they come first on the last process's list.
			ArchiveBasedImportProcess lastStep = Iterables.getLast(processes);
			lastStep.addPostProcessingStep(
					new ApplicationBundlePostProcessing(
							this.bundle,
							options.getRuleOptions().isInstallApplicationHotfixes()));
			
			if(shouldRunUAS){
				// Added only when a schema step listed core classes, so schemaProcess is non-null
				// here.
				lastStep.addPostProcessingStep(new UASImportExtension(options, schemaProcess));
			}

			for (ArchiveBasedImportProcess proc : processes) {
				proc.setOuterArchiveCloser(closer);
			}

			// A side effect on the shared options: the bundle's jar overrides and code set are
			// stored for the rest of the import.
			BundleHotfixSettings settings = new BundleHotfixSettings();
			settings.setJarOverrides(bundle.getJarOverrides());
			settings.setBundleCodeSet(bundle.getCodeSet());
			settings.setBundleCodeSetVersion(bundle.getCodeSetVersion());
			options.setBundleHotfixSettings(settings);

			return processes;
		}

		/**
		 * A step without its own mode falls back to the rule options' mode.
		 */
		private ImportMode getPreferredMode(ApplicationStep step) {
			if (step.getMode() == null) {
				return options.getRuleOptions().getMode();
			} else {
				return step.getMode();
			}
		}

		private boolean isValidationOnlyDBConfigProcessRequired() {
			return dbConfig == null && schemaProcess != null;
		}

		@Override
		protected List<IImportProcess> getExtraProcesses() {
			return extraProcesses;
		}

		@Override
		protected void postProcessHook() {

			// Pairs the schema DB names with whichever DB config process exists, from a bundle
			// step or the validation-only one; with either missing nothing happens.
			if (dbConfig != null && schemaProcess != null) {
				try {
					dbConfig.setDBNamesFromSchemaArchive(schemaProcess.getDBNames());
				} catch (PRException e) {
					throw new PRRuntimeException(e);
				}
			}
		}

		@Override
		protected ImportableSource getImportableSource() {
			// A new holder is returned on each call; it wraps the bundle built in init().
			return new BundleHolder(bundle);
		}

		@Override
		protected void updatePreImport(PreImportProcessImpl aPreImport) {
			aPreImport.addMetadataPopulator(new AppBundleMetadataPopulator(bundle, options));
		}

		/**
		 * Uses the bundle's instance count, falling back to the step count when the count is null
		 * or reading it fails; failures are logged, not thrown. E.g. with 3 steps and a null
		 * count, 3 records are added.
		 */
		private int getInstanceCount() {
			Integer count = null;
			try {
				count = bundle.getInstanceCountOrNull();
			} catch (PegaArchiveException e) {
				oLog.error(e);
			}

			if (count == null) {
				count = bundle.getApplicationSteps().length;
			}

			return count;
		}

		@Override
		protected void updateLog(BundleLog aLog) throws IOException {
			aLog.setAppBundle(true);
			// Each bundle step counts as one component.
			aLog.setTotalComponentCount(bundle.getApplicationSteps().length);
			aLog.addToTotalRecordsCount(getInstanceCount());
		}

		@Override
		protected OuterArchiveCloser getOuterArchiveCloser() {
			return this.closer;
		}
	}

	/**
	 * Exposes an already built bundle as the pre-import's importable source; open() has nothing
	 * left to do.
	 */
	protected static class BundleHolder implements ImportableSource, Serializable {

		private static final long serialVersionUID = 1L;

		private final ApplicationBundle bundle;

		public BundleHolder(ApplicationBundle bundle) {
			this.bundle = bundle;
		}

		@Override
		public void open() throws IOException {
			/*
			 * Do nothing
			 */
		}

		@Override
		public Importable getImportable() {
			return this.bundle;
		}
	}

	/**
	 * Builds the real bundle populator on each call, giving it a MoveLog on a null page.
	 */
	protected static class AppBundleMetadataPopulator implements MetadataPopulator, Serializable {

		private static final long serialVersionUID = 1L;

		private final ApplicationBundle bundle;
		private final IImportOptions options;

		public AppBundleMetadataPopulator(ApplicationBundle bundle, IImportOptions options) {
			this.bundle = bundle;
			this.options = options;
		}

		@Override
		public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException {
			new ApplicationBundleMetadataPopulatorImpl(new MoveLog(null), bundle, aMetadata, options).populateMetadata();
		}
	}

	/**
	 * Runs as a post-processing step on the bundle's last process; the hotfix flag is captured
	 * from the rule options when the step is created.
	 */
	protected static class ApplicationBundlePostProcessing implements ImportExtension {

		private static final long serialVersionUID = 1L;

		private final ApplicationBundle bundle;
		private final boolean installApplicationHotfixes;

		public ApplicationBundlePostProcessing(ApplicationBundle bundle, boolean installApplicationHotfixes) {
			this.bundle = bundle;
			this.installApplicationHotfixes = installApplicationHotfixes;
		}

		@Override
		public void execute() throws PRException {
			// Product info is imported every time; application hotfixes only when the flag was
			// set.
			this.bundle.importProductInfo();
			if (installApplicationHotfixes) {
				this.bundle.importApplicationHotfixes();
			}
		}
	}

}
