/*
 * Runs the pre-import stage of an archive import. doImport opens the source, puts the importable
 * on the thread's pyWorkPage (or a new import page) and then calls performPreImport. That method
 * validates the archive and its inherited connection instances, lets the registered populators
 * fill generatedMetadata, and optionally runs the pxPreImport activity with that metadata. It then
 * lists the application keys on the page and checks for missing dependencies. In a multi-tenant
 * environment it also scans the archive and fills the per-category violation lists and mtErrorList
 * that the getters expose; setSystemProperties computes the tenant flags that drive this scan.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.deploy.internal.wrapperobject.getset.ObjectWrapperGetters;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;
import com.lanritec.belvarex.priv.deploy.importable.PreImportProcess;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.ImportValidationResult;
import com.lanritec.belvarex.priv.rulemgmt.ImportValidator;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MissingDependencies;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to run the pre-import step before processing an archive import.
 *
 */
public class PreImportProcessImpl extends AbstractImportProcess
        implements
            PreImportProcess {

    /**
     * Prefix for instance-level messages in mtErrorList; the caller appends the key and then a
     * closing quote, for example Instance having key 'K' will not be imported as it contains a
     * conflicting work object.
     */
    private static final String INSTANCE_KEY_ERROR_PREFIX = "Instance having key \'";

    /**
     * Prefix for rule-level messages in mtErrorList; it is used for conflicting-ruleset, blocked
     * and restricted entries.
     */
    private static final String RULE_KEY_ERROR_PREFIX = "Rule having key \'";

    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(
            PreImportProcessImpl.class);

    /**
     * Passed as pyActivityName by getActivityParams, so changing it changes which activity
     * performPreImportActivity runs.
     */
    private static final String PRE_IMPORT_ACTIVITY_NAME = "pxPreImport";

    /**
     * Opened both by doImport and by open(); getComponentName and getInventory read its importable
     * directly.
     */
    private final ImportableSource source;

    /**
     * A single metadata object shared by every step: populators mutate it, and it is read for
     * missing dependencies, application keys and the Pega archives scanned for multi-tenant
     * violations. It is also put on the pre-import page.
     */
    @VisibleForTesting
    protected ArchiveMetadataImpl generatedMetadata = new ArchiveMetadataImpl();

    /**
     * Replaceable through setOptions, which also recomputes the tenant flags. It decides whether
     * the activity runs, whether dependencies are checked or only logged, whether inherited
     * connections are allowed and whether multi-tenant errors fail at once.
     */
    private IImportOptions options;

    /**
     * Each populator runs in insertion order against generatedMetadata every time
     * fetchArchiveMetadata is called.
     */
    protected List<MetadataPopulator> metadataPopulators = new ArrayList<MetadataPopulator>();

    /**
     * Set only through setLogManager; warnForMissingDependencies dereferences it when missing
     * dependencies are allowed, so it must be set before doImport in that case.
     */
    private LogManager logManager;

    // MultiTenancy Variables
    private boolean isMT = false;

    /**
     * True when the requestor's tenant name is anything other than shared, ignoring case; a null
     * tenant name also counts as a tenant, because equalsIgnoreCase(null) is false.
     */
    private boolean isTenant = false;

    /**
     * Starts true and is lowered only for tenants; once false it stays false unless a later
     * setSystemProperties call reaches the tenant branch again. Without it, code and schema
     * archives are recorded as blocked.
     */
    private boolean hasMTPrivilege = true;

    /**
     * Gates prconfig system settings in handleSystemSettings and feeds hasMTPrivilege for tenants.
     */
    protected boolean isMTAdmin = false;

    /**
     * Set by every check that records a violation and never cleared in this class, so it reports
     * whether any violation was found since construction.
     */
    private boolean hasMTErrors = false;

    /**
     * Holds one human-readable line per violation; handleMTErrors joins them into a single
     * exception message.
     */
    private List<String> mtErrorList = new ArrayList<String>();

    // Removed duplicates of an instance in another context
    private transient List<Inventory.InventoryInstance> duplicateOverridesForMT = new ArrayList<Inventory.InventoryInstance>();

    // Removed rules whose associated RuleSet conflicts with another instance
    private transient List<Inventory.InventoryInstance> ruleInConflictingRSForMT = new ArrayList<Inventory.InventoryInstance>();

    // Removed Instances which contain conflicting work objects
    private transient List<Inventory.InventoryInstance> conflictingWorkObjectsForMT = new ArrayList<Inventory.InventoryInstance>();

    // Restricted rules, including prconfig system settings imported without
    // MultiTenant Admin rights
    private transient List<Inventory.InventoryInstance> restrictedRulesForMT = new ArrayList<Inventory.InventoryInstance>();

    // Blocked rules are rules whose type the decision table marks as blocked
    private transient List<Inventory.InventoryInstance> blockedRulesForMT = new ArrayList<Inventory.InventoryInstance>();

    // Code archives blocked for a tenant without the MT privilege
    private transient List<String> blockedCodeArchivesForMT = new ArrayList<String>();

    // Schema archives blocked for a tenant without the MT privilege
    private transient List<String> blockedSchemaArchivesForMT = new ArrayList<String>();

    /**
     * Construct import process for the given importable source; default import
     * options will be used.
     *
     * @param source
     */
    public PreImportProcessImpl(final ImportableSource source) {
        // Delegates with a fresh ImportOptionsImpl, so the flags in setSystemProperties are
        // computed from default options.
        this(source, new ImportOptionsImpl());
    }

    /**
     * Construct import process for the given importable source with options
     * specified.
     *
     * @param source
     * @param options
     */
    protected PreImportProcessImpl(final ImportableSource source,
            final IImportOptions options) {
        this.source = source;
        this.options = options;

        // This runs from the constructor with the options given there. Options replaced later
        // through setOptions recompute these flags.
        setSystemProperties();
    }

    /**
     * Initialize transient fields - they are not restored by deserialization
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Restores the non-transient fields first, including the flags and mtErrorList. The
        // transient category lists are then recreated empty, so a deserialized instance keeps
        // hasMTErrors and its messages but loses the recorded instances.
        in.defaultReadObject();

        duplicateOverridesForMT = new ArrayList<Inventory.InventoryInstance>();
        ruleInConflictingRSForMT = new ArrayList<Inventory.InventoryInstance>();
        conflictingWorkObjectsForMT = new ArrayList<Inventory.InventoryInstance>();
        restrictedRulesForMT = new ArrayList<Inventory.InventoryInstance>();
        blockedRulesForMT = new ArrayList<Inventory.InventoryInstance>();
        blockedCodeArchivesForMT = new ArrayList<String>();
        blockedSchemaArchivesForMT = new ArrayList<String>();
    }

    private void setSystemProperties() {

        // Refreshed on every call, even without a thread, so isMT always reflects the engine at
        // the time of the last call.
        isMT = PREngineProvider.getData().isMultiTenantEnvironment();

        PRThread thread = ThreadContainer.get();
        // With no thread on the current context, only isMT changes and the tenant flags keep
        // whatever values they had.
        if (thread != null) {
            PegaAPI pegaAPI = getPegaAPI();

            // Tenant and admin flags are only evaluated when the options ask for pre-import
            // extension points. Otherwise they keep their defaults (not admin, not tenant,
            // privileged), which makes later multi-tenant checks behave as for the shared context.
            if (shouldPerformPreImportActivity(pegaAPI)) {
                PegaRequestor req = ((PegaRequestor)pegaAPI.getRequestor());
                isMTAdmin = pegaAPI.getMultiTenantUtils().isMultiTenantAdmin(
                        thread);
                // For example, a tenant name of Shared or SHARED gives false, while tenantA gives
                // true.
                isTenant = !"shared"
                        .equalsIgnoreCase(req.getTenantName());

                // Check Access To Restricted Rules Privilege
                boolean hasAccess = thread.getAuthorization().havePrivilege(
                        ThreadContainer.get(), "pxAccessToMTRestrictedRules",
                        "@baseclass", null);
                // Non-tenants keep hasMTPrivilege unchanged; a tenant needs both MultiTenant Admin
                // status and the pxAccessToMTRestrictedRules privilege on @baseclass. An admin
                // without the privilege is still unprivileged.
                if (isTenant) {
                    hasMTPrivilege = isMTAdmin && hasAccess;
                }
            }
        }
    }

    /**
     * Returns null when no thread is bound, which the callers use to skip the activity and
     * multi-tenant work; the cast assumes the thread's PublicAPI is a PegaAPI.
     */
    private PegaAPI getPegaAPI() {
        PRThread thread = ThreadContainer.get();
        PegaAPI pegaTools = null;

        if (thread != null) {
            PublicAPI tools = thread.getPublicAPI();
            pegaTools = (PegaAPI)tools;
        }
        return pegaTools;
    }

    @Override
    public DeploymentProgress getProgress() {
        // No progress object is produced for this process; callers receive null.
        return null;
    }

    @Override
    public DeploymentProgress doImport() throws DeploymentException {
        // The source must be open before its importable is read; an IOException is wrapped so
        // callers only deal with DeploymentException.
        try {
            source.open();
        } catch (IOException e) {
            throw new DeploymentException(e);
        }

        Importable imp = source.getImportable();
        // Reuses the current work page when one exists so the pre-import activity and wizard see
        // the same page; otherwise a new page is acquired and given the import class.
        ClipboardPage page = ThreadContainer.get().getPage("pyWorkPage", null,
                false);
        if (page == null) {
            page = ClipboardPageFactory.acquire();
            page.putString("pxObjClass", "PegaAccel-Management-Import");
        }

        // Stored under pxArchive before any step runs, so the activity invoked later can read the
        // importable from the page.
        page.putObject("pxArchive", imp);

        try {
            // Engine exceptions raised by validation, population or the activity are converted
            // into DeploymentException.
            performPreImport(page, imp);
        } catch (PRException | PRRuntimeException e) {
            throw new DeploymentException(e);
        }

        // Reached only when performPreImport returns normally, so these are messages left on the
        // page by the pre-import activity. A severity-30 status is copied here by
        // performPreImportActivity. They are cleared before throwing so that a reused work page
        // does not carry them into the next run.
        if (page.hasMessages()) {
            DeploymentException e = new DeploymentException(
                    "Preimport failed: "
                            + page.getMessagesAll());
            page.clearMessages();
            throw e;
        }

        return null;
    }

    /**
     * Builds one line per dependency entry that reports dependencies, using its toString. An empty
     * list, or entries without dependencies, yields an empty string and no action. Otherwise the
     * options decide between a log message and a DeploymentException.
     */
    private void warnForMissingDependencies() throws DeploymentException {
        List<MissingDependencies> missingDependencies = this.generatedMetadata
                .getMissingDependencies();
        StringBuilder builder = StringBuilderFactory.acquire();
        for (MissingDependencies dependency : missingDependencies) {
            if (dependency.hasDependencies()) {
                builder.append(dependency.toString());
                builder.append('\n');
            }
        }
        // Converts the pooled builder into the final text; the builder must not be used after this
        // call.
        String missingDepsString = StringBuilderFactory.exchangeForString(
                builder);
        if (!missingDepsString.isEmpty()) {
            // Allowing missing dependencies writes to the overall log of logManager, so that
            // manager must be set.
            if (options.allowImportWithMissingProductAndHotfixDependencies()) {
                logManager.getOverallLog().logMessage(
                        "The rules imported might not work properly because "
                                + "of the following missing dependencies \n"
                    + missingDepsString);
            } else {
                throw new DeploymentException("\n" +
                        "Stopping the archive import process due to missing dependencies. "
                                + "The best practice is to import the following missing dependencies "
                                + "and then import the archive. If you do not import "
                                + "the missing dependencies, the rules being imported may not work correctly.\n"
                                + missingDepsString);
            }
        }
    }

    private void performPreImport(ClipboardPage aPreImportPage,
            Importable archive) throws PRException {

        // Order matters: validation first, so a failing archive throws before populators or the
        // activity run. Metadata is fetched next, because the application list, the dependency
        // check and the multi-tenant scan all read generatedMetadata.
        validateArchive(archive,
                aPreImportPage);
        fetchMetadataAndPerformPreImport(
                aPreImportPage);
        populateApplicationsListForArchive(
                aPreImportPage);
        // Dependency checking is opt-in; without it, missing dependencies recorded by the
        // populators are neither logged nor enforced.
        if (options.isShouldCheckForMissingProductAndHotfixDependencies()) {
            warnForMissingDependencies();
        }

        // Multi-tenant Environment Validations are skipped outside a
        // multi-tenant environment or without a thread
        if (isMT && getPegaAPI() != null) {
            // Requires a thread-bound API as well as a multi-tenant environment, because the
            // checks run decision tables and activities through it.
            scanArchiveForMTViolations(archive);
            // When not failing immediately, violations are only recorded and reach callers through
            // the getters and hasMTValidationErrors.
            if (hasMTErrors && options.isFailOnMTValidationErrorsImmediately()) {
                handleMTErrors();
            }
        }

    }

    /**
     * Identifies the pre-import activity for doActivity: an activity named pxPreImport on class
     * PegaAccel-Management-Import.
     */
    private StringMap getActivityParams() {
        StringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", "PegaAccel-Management-Import");
        params.putString("pyActivityName", PRE_IMPORT_ACTIVITY_NAME);
        return params;
    }

    /**
     * Populators mutate the shared generatedMetadata in list order and the same object is
     * returned; with no populators it comes back as initially constructed.
     */
    private ArchiveMetadata fetchArchiveMetadata() throws PRException {
        for (MetadataPopulator populator : metadataPopulators) {
            populator.populateMetadata(generatedMetadata);
        }
        return generatedMetadata;
    }

    private void validateArchive(Importable aImportable,
            ClipboardPage aPreImportPage) throws PRException {
        // Built before the null check, so obtaining the validator and its database (created with a
        // null argument) happens even when there is no archive.
        ImportValidator validator = PREngineProvider.getDeploy()
                .getRuleMgmtUtils()
                .getImportValidator(
                        PREngineProvider.getData().ctorDatabaseImpl(
                                null));

        // A null archive is not an error here: it logs a forced warning and skips both the
        // inherited-connection check and the validator.
        if (aImportable == null) {
            oLog.warnForced("No archive was set - skipping validation");
        } else {
            // The inherited-connection check runs before the general validator, so its PRException
            // surfaces first.
            validateDADN(aImportable);

            ImportValidationResult result = validator.validateArchive(
                    aImportable);

            // On failure the page gets pyValidationFailed, then one pyOutputTheParameter message
            // per error with a tab before the error text, and a PRException stops the import. For
            // example, two errors produce three page messages.
            if (result.isValid() == false) {
                aPreImportPage.addMessage("pyValidationFailed");
                List<String> errors = result.getErrors();

                for (String error : errors) {
                    oLog.error(error);
                    // Send each validation error as a parameter into the
                    // callback
                    aPreImportPage.addMessage("pyOutputTheParameter"
                            + "\t" + error);

                }

                throw new PRException(
                        "Archive " + aImportable.getFileName()
                                + " failed validation, check log for details");
            }
        }
    }

    private void validateDADN(Importable archive) throws PRException {
        // Importable types 0 and 14 are treated as a PegaArchive and type 2 as an
        // ApplicationBundle; every other type skips the inherited-connection check entirely.
        switch (archive.getImportableInfo().getImportableType()) {
            case 0:
            case 14:
                validateDADNArchive((PegaArchive)archive);
                break;
            case 2:
                validateDADNArchive((ApplicationBundle)archive);
                break;
            default:
                break;
        }
    }

    /**
     * Walks every inventory entry and throws on the first inherited connection when the rule
     * options forbid them; if they are allowed, the loop finishes without effect.
     */
    private void validateDADNArchive(PegaArchive pegaArchive)
            throws PRException {

        Iterator<IParInventory.IInventoryInstance> iter = pegaArchive
                .getInventory().iterator();

        while (iter.hasNext()) {
            IParInventory.IInventoryInstance instance = iter.next();
            if (isInheritedDBName(pegaArchive, instance)) {
                if (!options.getRuleOptions().allowInheritedDADNs()) {
                    throw new PRException("The instance "
                            + instance.getKey()
                            + " uses an inherited connection,"
                            + " but importing instances with inherited"
                            + " connections is not allowed. Please set the command line property"
                            + " to allow inherited connections.");
                }
            }
        }
    }

    private boolean isInheritedDBName(PegaArchive pegaArchive,
            IParInventory.IInventoryInstance instance)
                    throws PegaArchiveException {
        // Short-circuit evaluation means the archive page is loaded only for Data-Admin-DB-Name
        // instances. Both comparisons ignore case, so a pyIsInherited of TRUE also counts.
        return instance.getClassName()
                .equalsIgnoreCase("Data-Admin-DB-Name")
                && pegaArchive.getPage(instance.getKey())
                        .getString("pyIsInherited").equalsIgnoreCase("true");
    }

    private void validateDADNArchive(ApplicationBundle appBundle)
            throws PRException {

        // Only steps that are PAR files are opened; each inner archive goes through the
        // PegaArchive overload. finally releases it even when the check throws, and innerPar stays
        // null if getArchive itself fails.
        for (ApplicationStep step : appBundle.getApplicationSteps()) {
            if (step.isParFile()) {
                PegaArchive innerPar = null;
                try {
                    innerPar = appBundle.getArchive(step);
                    validateDADNArchive(innerPar);
                } finally {
                    PRIOUtils.finish(innerPar);
                }
            }
        }
    }

    private void fetchMetadataAndPerformPreImport(
            final ClipboardPage preImportPage) throws PRException {
        // Metadata is always gathered, so populators run even when the activity is skipped for
        // lack of a thread, disabled extension points or a page that is not a valid import wizard
        // page.
        PegaAPI pegaAPI = getPegaAPI();
        ArchiveMetadata archiveMetadata = fetchArchiveMetadata();
        if (pegaAPI != null && shouldPerformPreImportActivity(pegaAPI)
                && SystemManagementUtils.isValidImportWizardPage(preImportPage,
                        pegaAPI.getThread())) {
            try {
                ProcessingStatus beforeActivityStatus = pegaAPI.getStepStatus();
                beforeActivityStatus.backoutWorst();
                preImportPage.putObject("pxArchiveMetadata", archiveMetadata);
                // The metadata is also exposed to clipboard rules through a getter wrapper
                // attached to pxArchiveMetadataPage. finally removes that page even if the
                // activity throws, while pxArchiveMetadata stays on the page.
                preImportPage
                        .getProperty("pxArchiveMetadataPage").getPageValue()
                        .attachJavaObject(
                                ObjectWrapperGetters.from(archiveMetadata));
                performPreImportActivity(preImportPage, pegaAPI);
            } finally {
                preImportPage.remove("pxArchiveMetadataPage");
            }
        }
    }

    private void populateApplicationsListForArchive(
            ClipboardPage preImportPage) {
        // Appends one page holding pzInsKey per application key collected in generatedMetadata;
        // with no keys the property is left as it is.
        ClipboardProperty pzApplicationsList = preImportPage
                .getProperty("pzApplicationsList");
        for (String key : this.generatedMetadata.getApplicationKeys()) {
            ClipboardPage page = ClipboardPageFactory.acquire();
            page.putString("pzInsKey", key);
            pzApplicationsList.add(page);
            oLog.debug("adding page " + page.getXML());
        }
    }

    /**
     * decides whether the pre-import activity should be run
     */
    protected boolean shouldPerformPreImportActivity(PegaAPI pegaAPI) {
        // Returns false for a null API, so callers can pass the result of getPegaAPI directly
        // without their own null check.
        return pegaAPI != null && options.isRunPreImportExtensionPoints();
    }

    /**
     * executes the pre-import activity on the clipboard
     */
    protected void performPreImportActivity(
            final ClipboardPage preImportPage, PegaAPI pegaAPI) {
        // The status backout and the pxArchiveMetadata put repeat those done by
        // fetchMetadataAndPerformPreImport, so this method also works when a subclass or test
        // calls it on its own.
        ProcessingStatus beforeActivityStatus = pegaAPI.getStepStatus();
        beforeActivityStatus.backoutWorst();
        preImportPage.putObject("pxArchiveMetadata", generatedMetadata);
        StringMap params = getActivityParams();
        pegaAPI.doActivity(params, preImportPage, null);
        // The status is read again after the activity; a worst severity of 30 copies the latest
        // message onto the page, and doImport then turns that message into a DeploymentException.
        ProcessingStatus afterActivityStatus = pegaAPI.getStepStatus();
        if (afterActivityStatus
                .getWorstSeverity() == 30) {
            preImportPage.addMessage(afterActivityStatus.getLatestMessage());
        }

    }

    // Multi-tenant Environment Validations

    private void scanArchiveForMTViolations(Importable archive) {
        // Without an info object both scans are skipped and only an error is logged, so
        // hasMTErrors stays as it was.
        ImportableInfo oInfo = archive.getImportableInfo();

        if (oInfo != null) {
            scanForCodeAndSchemaViolations(oInfo, archive);
            // Runs for every importable type, because it reads the Pega archives gathered into
            // generatedMetadata rather than the top-level archive.
            scanPegaArchivesForMTViolations();
        } else {
            oLog.error("Unable to obtain information object"
                    + " from " + archive.getFileName());
        }
    }

    /**
     * Logs each message and throws one DeploymentException with the messages joined by newlines.
     * It always throws, and is only called when hasMTErrors is set. Blocked code and schema
     * archives add no message, so they can trigger it while contributing no text.
     */
    private void handleMTErrors() throws DeploymentException {

        Iterator<String> errorIter = mtErrorList.iterator();

        StringBuilder builder = StringBuilderFactory.acquire();

        while (errorIter.hasNext()) {
            String error = errorIter.next();
            oLog.error(error);
            builder.append(error);
            builder.append('\n');
        }

        String mtErrors = StringBuilderFactory.exchangeForString(builder);

        throw new DeploymentException(mtErrors);
    }

    /**
     * Checks that the archived components are not blocked
     *
     * @param aInfo
     * @param aArchive
     */
    private void scanForCodeAndSchemaViolations(ImportableInfo aInfo,
            Importable aArchive) {

        // Type 1 checks the top-level file name as a code archive, type 2 inspects the bundle's
        // inventory, type 0 is skipped and any other type is only logged.
        switch (aInfo.getImportableType()) {
            case 0:
                // We don't validate PARs
                break;
            case 1:
                addArchiveToCarListIfBlocked(aArchive.getFileName());
                break;
            case 2:
                scanAppBundleForCodeAndSchemaViolations(aArchive);
                break;
            default:
                oLog.error("Unable to determine bundled component type.");
        }
    }

    /**
     * A no-op when the requestor is privileged; otherwise the file name is recorded and the error
     * flag set, without a line in mtErrorList.
     */
    private void addArchiveToSarListIfBlocked(String aFileName) {
        if (!hasMTPrivilege) {
            hasMTErrors = true;
            blockedSchemaArchivesForMT.add(aFileName);
        }
    }

    /**
     * Same rule as for schema archives: only an unprivileged tenant records the code archive name
     * and sets the error flag.
     */
    private void addArchiveToCarListIfBlocked(String aFileName) {
        if (!hasMTPrivilege) {
            hasMTErrors = true;
            blockedCodeArchivesForMT.add(aFileName);
        }
    }

    /**
     * Scans the code and schema archives in the application bundle for MT
     * violations
     *
     * @param aArchive
     * @return always null
     */
    private List<Importable> scanAppBundleForCodeAndSchemaViolations(
            Importable aArchive) {
        ImportableInventory oAppInv = aArchive.getImportableInventory();
        ImportableInventory.ImportableInventoryInstance oInstance = null;
        List<Importable> parList = null;

        Iterator<ImportableInventory.ImportableInventoryInstance> invIter = oAppInv
                .iterator();

        while (invIter.hasNext()) {

            oInstance = invIter.next();
            // The switch on the string is exact and case-sensitive, so only CodeArchive and
            // SchemaArchive entries are checked.
            switch (oInstance.getInstanceType()) {

                case "CodeArchive":
                    addArchiveToCarListIfBlocked(oInstance.getInstanceName());
                    break;
                case "SchemaArchive":
                    addArchiveToSarListIfBlocked(oInstance.getInstanceName());
                    break;
                // Other instance types are not checked here
            }
        }
        return parList;
    }

    /**
     * Scans the member Pega Archives for MT Violations
     */
    private void scanPegaArchivesForMTViolations() {
        // Iterates the archives collected in generatedMetadata, so populators must have filled it
        // for any instance-level check to happen.
        Iterator<PegaArchive> iter = generatedMetadata.getPegaArchives()
                .values().iterator();
        PegaArchive pegaArchive;
        Inventory parInventory;
        Inventory.InventoryInstance instance;
        ClipboardPage instancePage;

        while (iter.hasNext()) {
            pegaArchive = iter.next();
            parInventory = pegaArchive.getInventory();

            // Runs the engine's multi-tenant validation on the whole inventory before its
            // instances are examined one by one.
            validateMTForImport(parInventory);

            Iterator<Inventory.InventoryInstance> instanceIter = parInventory
                    .iterator();
            while (instanceIter.hasNext()) {
                instance = instanceIter.next();
                instancePage = getInstancePage(pegaArchive, instance);

                // Skip instances whose page is not available in the archive
                if (instancePage == null) {
                    // An instance whose page cannot be read has already been logged by
                    // getInstancePage and is skipped, so it records no violation.
                    continue;
                }
                // The prconfig check applies to every requestor, while the blocked and restricted
                // decision applies only to tenants.
                handleSystemSettings(instancePage, instance);

                if (isTenant) {
                    checkForRestrictedAndBlocked(instancePage, instance);
                }

                // Each instance has one validation mode, so it lands in at most one of the three
                // conflict lists; any other mode records nothing. For example,
                // CONFLICTING_WORKOBJECT adds the instance to conflictingWorkObjectsForMT along
                // with an Instance having key message.
                Inventory.InventoryInstance.MTValidationMode validationMode = instance
                        .getMTValidationMode();
                // Remove Instances whose Associated Rule Set conflicts with
                // another instance
                if (Inventory.InventoryInstance.MTValidationMode.CONFLICITING_ASSOCIATED_RULESET
                        .equals(validationMode)) {
                    ruleInConflictingRSForMT.add(instance);
                    hasMTErrors = true;
                    mtErrorList.add(RULE_KEY_ERROR_PREFIX
                            + instance.getKey()
                            + "\' will not be imported as "
                            + "its associated ruleset conflicts with another instance");
                    // Removes instances that have conflicting work
                    // objects
                } else if (Inventory.InventoryInstance.MTValidationMode.CONFLICTING_WORKOBJECT
                        .equals(validationMode)) {
                    conflictingWorkObjectsForMT.add(instance);
                    hasMTErrors = true;
                    mtErrorList.add(INSTANCE_KEY_ERROR_PREFIX
                            + instance.getKey()
                            + "\' will not be imported as it contains "
                            + "a conflicting work object");
                // Removed instances that duplicate an instance in another
                // context
                } else if (Inventory.InventoryInstance.MTValidationMode.CONFLICTING_DUPLICATE_IN_OTHER_CONTEXT
                        .equals(validationMode)) {
                    duplicateOverridesForMT.add(instance);
                    hasMTErrors = true;
                    mtErrorList.add(INSTANCE_KEY_ERROR_PREFIX
                            + instance.getKey()
                            + "\' will not be imported as it is a duplicate of "
                            + "an instance in another context");
                }
            }
        }
    }

    /**
     * Runs the multi-tenant import validation on the inventory; failures are
     * logged.
     */
    private void validateMTForImport(Inventory aParInventory) {

        // Skipped when there is no thread or extension points are disabled; any exception is
        // logged and the scan continues.
        PegaAPI pegaAPI = getPegaAPI();
        if (shouldPerformPreImportActivity(pegaAPI)) {
            try {
                pegaAPI.getRuleMgmtUtils().validateForMTImport(aParInventory);
            } catch (Exception e) {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Only a MultiTenant Admin may import Data-Admin-System-Settings instances
     * whose purpose starts with "prconfig/"; otherwise the instance is
     * recorded as restricted.
     *
     * @param aInstancePage
     * @param aInstance
     */
    protected void handleSystemSettings(ClipboardPage aInstancePage,
            Inventory.InventoryInstance aInstance) {

        // The class comparison ignores case, and the purpose is trimmed and lowercased first, so a
        // purpose of " PRConfig/x " counts as prconfig and is restricted for a non-admin.
        if ("Data-Admin-System-Settings"
                .equalsIgnoreCase(aInstancePage.getString("pxObjClass"))) {
            boolean startsWithPrconfig = aInstancePage
                    .getString("pyPurpose").trim().toLowerCase()
                    .startsWith("prconfig/");

            if (startsWithPrconfig && !isMTAdmin) {
                restrictedRulesForMT.add(aInstance);
                hasMTErrors = true;
                mtErrorList.add("Only MultiTenant Admin is allowed to "
                        + "create/update/import Data-Admin-System-Setting "
                        + "instance for prconfig");
            }
        }
    }

    /**
     * Converts an archive read failure into a logged error and a null result, which the caller
     * treats as skip this instance.
     */
    private ClipboardPage getInstancePage(PegaArchive aPegaArchive,
            Inventory.InventoryInstance aInstance) {
        ClipboardPage aInstancePage = null;
        try {
            aInstancePage = aPegaArchive.getPage(aInstance.getKey());
        } catch (PegaArchiveException ex) {
            oLog.error("Error reading Page in Archive");
        }
        return aInstancePage;
    }

    private void checkForRestrictedAndBlocked(ClipboardPage aInstancePage,
            Inventory.InventoryInstance aInstance) {

        // Instances of classes with no definition in the class map are skipped before the decision
        // table is consulted.
        if (PREngineProvider.getData().getClassMap()
                .getDefOrNull(aInstancePage.getClassName()) == null) {
            return;
        }

        ParameterPage decisionTableParams = new ParameterPage();

        StringMap decisionTableKeys = new HashStringMap();
        decisionTableKeys.putString("pxObjClass", "Rule-Declare-DecisionTable");
        decisionTableKeys.putString("pyPurpose", "pyIsMTBlockedOrRestrictedRuleType");

        // Evaluates the decision table named by pyPurpose against the instance page; the outcome
        // is read from the DecisionResult parameter. Blocked is recorded at once, Restricted goes
        // on to the custom-code activity, and any other result records nothing.
        getPegaAPI().doAction(decisionTableKeys, aInstancePage, decisionTableParams);
        if("Blocked".equalsIgnoreCase(decisionTableParams.getString("DecisionResult"))){
            blockedRulesForMT.add(aInstance);
            hasMTErrors = true;
            mtErrorList.add(RULE_KEY_ERROR_PREFIX
                    + aInstancePage.getString("pzInsKey")+"\' is blocked from import due to possible custom code presence");
        } else if("Restricted".equalsIgnoreCase(decisionTableParams.getString("DecisionResult"))){
            checkForRestricted(aInstancePage, aInstance);
        }
    }

    private void checkForRestricted(ClipboardPage aInstancePage,
            Inventory.InventoryInstance aInstance) {

        // Add Restricted rules to list if they have custom code.
        StringMap keys = new HashStringMap();
        // Runs pzValidateForMT on the instance page with isFromImport set to true.
        keys.put("pxObjClass", "Rule-Obj-Activity");
        keys.put("pyActivityName", "pzValidateForMT");
        ParameterPage params = new ParameterPage();
        params.putParamValue("isFromImport", "true");

        getPegaAPI().doActivity(keys, aInstancePage, params);

        // Any message left on the instance page by that activity marks the rule as restricted; the
        // messages themselves stay on the page.
        if (aInstancePage.hasMessages()) {
            restrictedRulesForMT.add(aInstance);
            hasMTErrors = true;
            mtErrorList.add(RULE_KEY_ERROR_PREFIX
                    + aInstancePage.getString("pzInsKey")+"\' is restricted from import due to possible custom code presence");
        }
    }

    // End of MultiTenancy Validations

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.priv.deploy.importable.ImportProcess#getProcessClass(
     * )
     */
    @Override
    public String getProcessClass() {
        // The clipboard class used for this process type.
        return "Embed-ImportComponent-PreImport";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.ImportProcess#
     * getComponentName()
     */
    @Override
    public String getComponentName() {
        // Reads the file name from the source's importable, so the source must be able to supply
        // one when this is called.
        return source.getImportable().getFileName();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.ImportProcess#
     * getInventory()
     */
    @Override
    public ImportableInventory getInventory() {
        // Delegates to the source's importable, so both inventory calls see the same archive.
        return source.getImportable().getImportableInventory();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.ImportProcess#
     * preExecute()
     */
    @Override
    public void preExecute() throws PRException {
        // nothing (extension point)
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.ImportProcess#close()
     */
    @Override
    public void close() {
        // nothing (extension point)
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.PreImportProcess#open()
     */
    @Override
    public void open() throws IOException {
        // Delegates to the source; doImport also opens the source itself.
        source.open();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.priv.deploy.importable.ImportProcess#getImportable()
     */
    @Override
    public Importable getImportable() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.priv.deploy.importable.ImportProcess#setLogManager(
     * com.lanritec.belvarex.deploy.internal.log.LogManager)
     */
    @Override
    public void setLogManager(final LogManager aManager) {
        // Stored for warnForMissingDependencies, which writes to the overall log when missing
        // dependencies are allowed.
        logManager = aManager;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanritec.belvarex.priv.deploy.importable.ImportProcess#getType()
     */
    @Override
    public ImportProcess.ProcessType getType() {
        // Marks this process as the pre-import stage of the import.
        return ImportProcess.ProcessType.PRE_IMPORT;
    }

    /**
     * Populators must be registered before doImport, because fetchArchiveMetadata runs only the
     * ones present at that point.
     */
    public void addMetadataPopulator(MetadataPopulator populator) {
        this.metadataPopulators.add(populator);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.PreImportProcess#
     * setOptions(
     * com.lanritec.belvarex.deploy.internal.util.IImportOptions)
     */
    @Override
    public void setOptions(IImportOptions options) {
        // The tenant flags are recomputed with the new options, but a flag whose condition is not
        // reached keeps its previous value.
        this.options = options;
        setSystemProperties();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.priv.deploy.importable.ImportProcess#
     * hasInstances()
     */
    @Override
    public boolean hasInstances() {
        return false;
    }

    public ArchiveMetadata getArchiveMetadata() {
        // Returns the same object that populators fill and that is placed on the pre-import page.
        return this.generatedMetadata;
    }

    @Override
    public List<String> getBlockedSchemaArchivesForMT() {
        // This and the following getters return the internal lists themselves, so changes made by
        // callers are visible to this process.
        return blockedSchemaArchivesForMT;
    }

    @Override
    public List<String> getBlockedCodeArchivesForMT() {
        return blockedCodeArchivesForMT;
    }

    @Override
    public List<Inventory.InventoryInstance> getBlockedRulesForMT() {
        return blockedRulesForMT;
    }

    @Override
    public List<Inventory.InventoryInstance> getRestrictedRulesForMT() {
        return restrictedRulesForMT;
    }

    @Override
    public List<Inventory.InventoryInstance> getConflictingDuplicatesForMT() {
        return duplicateOverridesForMT;
    }

    @Override
    public List<Inventory.InventoryInstance> getConflictingWorkObjectsForMT() {
        return conflictingWorkObjectsForMT;
    }

    @Override
    public List<Inventory.InventoryInstance> getRulesInConflictingRuleSets() {
        return ruleInConflictingRSForMT;
    }

    @Override
    public boolean hasMTValidationErrors() {
        // Becomes true as soon as any check records a violation and stays true afterwards.
        return hasMTErrors;
    }

    @VisibleForTesting
    ImportableSource getSource() {
        // Exposes the source so tests can check which source the process was built with.
        return source;
    }
}
