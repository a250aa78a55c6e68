/*
 * Reads configuration settings, the prconfig file and JSON settings from cluster nodes, either
 * from one node, from one node chosen for a tier, or from every node. Each public method builds a
 * JobInformation that names a remote job class and an operation tag and has a 45-second timeout.
 * It checks access, and a node id where one is given, before running the job through the inherited
 * executor helpers. The caught validation and execution failures are returned as data rather than
 * thrown: error pages under .pyConfigurationsErrorInfo on the returned clipboard page, or a result
 * whose status and filtered message describe the failure. The protected factory methods for job
 * classes, pages and the all-nodes call are the points a subclass can override.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.SystemConfigurationsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConfigurationManagementJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConfigurationManagementJobForJSON;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConfigurationManagementJobForJSONv2;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DownloadPRConfigFileJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IConfigurationManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.NodeTierPredicate;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class ConfigurationManagementAPI extends AbstractOperationsAPI implements IConfigurationManagementAPI {

    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final LogHelper oLog = new LogHelper(ConfigurationManagementAPI.class);
    /**
     * The constant used to push the results.
     */
    public static final String PX_RESULTS = ".pxResults";
    /**
     * These four names are the property keys written on each configuration page by
     * populateClipboardPage; the last one holds the page list of per-source values.
     */
    private static final String CONFIGURATION_NAME = "pyConfigurationName";
    private static final String CONFIGURATION_VALUE = "pyConfigurationValue";
    private static final String CONFIGURATION_SOURCE = "pyConfigurationSource";
    private static final String CONFIGURATION_SOURCES = "pyConfigurationSources";
    /**
     * Generic message stored for each node that failed during the all-nodes read, in place of that
     * node's own error text.
     */
    public static final String ERROR_DETAILS = "Failed to get configuration details.";
    /**
     * The constant used to push the error results.
     */
    public static final String ERROR_INFO_PROP = ".pyConfigurationsErrorInfo";
    /**
     * The constant to define the page class field for the error message property.
     */
    public static final String ERROR_MESSAGE = "pyErrorMessage";
    /**
     * Written both on error pages and on every configuration page, so results merged from several
     * nodes can still be told apart.
     */
    public static final String NODE_ID = "pyNodeId";
    /**
     * Node id value that getConfigurationSettings(String) treats, ignoring case, as a request for
     * every node; it is also the node id recorded on error pages raised before any node ran.
     */
    public static final String ALL_NODES = "All Nodes";
    /**
     * Key used on tier error pages in place of pyNodeId.
     */
    public static final String TIER_NAME = "pyTierName";

    public ConfigurationManagementAPI(ClusterRemoteExecutor aExecutor) {
        super(aExecutor);
    }

    public ConfigurationManagementAPI(ClusterRemoteExecutor aExecutor, String aNodeId) {
        super(aExecutor, aNodeId);
    }

    /**
     * The caught validation and remote failures do not stop the method: the list stays empty, an
     * error page is added, and a page is still returned, so callers get a page and not null.
     */
    @Override
    public ClipboardPage getConfigurationSettings(String aNodeId) {

        JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> systemConfigurationsJobInfo = getConfigurationsJob();
        // Calling equalsIgnoreCase on the constant means a null node id goes on to validation
        // rather than throwing here.
        if (ALL_NODES.equalsIgnoreCase(aNodeId))
            return getConfigurationSettings();
        ArrayList<SystemConfigurationsDTO> systemConfigurationsList = new ArrayList<>();

        ClipboardPage page = acquireClipboardPage();
        try {

            // Access is checked before the node id; the first check that throws skips the rest, so
            // only one error entry is recorded.
            validateAccess(systemConfigurationsJobInfo);
            validate_NodeId(aNodeId);
            systemConfigurationsList = executeOnNode(systemConfigurationsJobInfo, aNodeId);

        } catch (OperationsValidationException e) {
            addMessageToClipboardPage(page, e.getMessage(), aNodeId);
        } catch (OperationsSingleNodeRemoteException | OperationsJobExecutionException e) {
            oLog.debug(e, "Exception occured while getting system configuration details from node %s", aNodeId);
            addMessageToClipboardPage(page, e.getMessage(), aNodeId);
        }


        // Runs on failure too; with the empty list it adds nothing to .pxResults, leaving only the
        // error entries.
        populateClipboardPage(page, systemConfigurationsList);

        return page;
    }

    /**
     * Unlike the per-node method, a blank tier name returns null instead of a page. Otherwise one
     * node matching the tier is picked by NodeTierPredicate, and the job runs only there.
     */
    @Override
    public ClipboardPage getConfigurationSettingsForTier(String aTierName) {
        if (StringUtils.isBlank(aTierName)) {
            oLog.error("Tier name is null/empty");
            return null;
        }
        oLog.debug(() -> String.format("About to fetch System configuration info for Tier %s", aTierName));
        JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> systemConfigurationsJobInfo = getConfigurationsJob();
        ArrayList<SystemConfigurationsDTO> systemConfigurationsList = new ArrayList<>();
        ClipboardPage page = acquireClipboardPage();
        try {
            validateAccess(systemConfigurationsJobInfo);
            ResultFromOneNode<ArrayList<SystemConfigurationsDTO>> jobResult = executeOnOneNodeBasedOnRequestorId(
                    systemConfigurationsJobInfo, new NodeTierPredicate(aTierName));
            // Any unsuccessful result gets the same "couldn't find a node" message, whatever made
            // it fail.
            if (jobResult.isOperationSuccess()) {
                oLog.debug(() -> String.format("Successfully retrieved system configuration info for Tier %s", aTierName));
                systemConfigurationsList = jobResult.getResultObject();
            } else {
                oLog.debug(() -> String.format("Failed to retrieve system configuration info for Tier %s", aTierName));
                addMessageToClipboardPageForTier(page, String.format("Couldn't find a node with tier : %s", aTierName), aTierName);
            }
        } catch (OperationsValidationException e) {
            addMessageToClipboardPageForTier(page, e.getMessage(), aTierName);
        }
        populateClipboardPage(page, systemConfigurationsList);
        return page;
    }

    /**
     * Same shape as addMessageToClipboardPage but keyed by tier name, and the page comes from the
     * overridable acquireErrorPage.
     */
    private void addMessageToClipboardPageForTier(ClipboardPage aPage, String aMessage, String aTierName) {
        ClipboardPage errorPage = acquireErrorPage();
        errorPage.putString(TIER_NAME, aTierName);
        errorPage.putString(ERROR_MESSAGE, aMessage);
        aPage.getProperty(ERROR_INFO_PROP).add(errorPage);
    }

    protected ClipboardPage acquireErrorPage() {
        return acquireClipboardPage();
    }

    /**
     * Both paths assign result: validation failures become an error result here, and remote
     * failures are handled inside getPRConfigFileOfNode.
     */
    @Override
    public PegaManagementBytesResult getPRConfigFile(String aNodeId) {


        JobInformation<NoInput, PegaFileReportsDTO> prconfigDownloadJobInfo = getDownloadPRConfigFileJob();

        PegaManagementBytesResult result = null;
        try {
            validateAccess(prconfigDownloadJobInfo);
            validate_NodeId(aNodeId);
            result = getPRConfigFileOfNode(prconfigDownloadJobInfo, aNodeId);
        } catch (OperationsValidationException opsEx) {
            result = getResultUnderErrorScenario(aNodeId, opsEx);
        }
        return result;
    }

    /**
     * No blank check is done on the tier name here, unlike getConfigurationSettingsForTier; it
     * goes straight to the access check.
     */
    @Override
    public PegaManagementBytesResult getPRConfigFileForTier(String aTierName) {
        JobInformation<NoInput, PegaFileReportsDTO> prconfigDownloadJobInfo = getDownloadPRConfigFileJob();
        oLog.debug(() -> String.format("Trying to fetch prconfig file for %s", aTierName));
        PegaManagementBytesResult result;
        try {
            validateAccess(prconfigDownloadJobInfo);
            result = getPRConfigFileOfTier(prconfigDownloadJobInfo, aTierName);

        } catch (OperationsValidationException opsEx) {
            oLog.debug(() -> String.format("Validation for access failed while trying to fetch prconfig file for %s", aTierName));
            result = getResultUnderErrorScenarioForTier(aTierName, opsEx);
        }
        return result;
    }

    /**
     * A successful run that returns no file is still a failure. Both failure branches pass an
     * explicit message, so the fallback wording in the error helpers is not used on these paths.
     */
    private PegaManagementBytesResult getPRConfigFileOfTier(JobInformation<NoInput, PegaFileReportsDTO> prconfigDownloadJobInfo, String aTierName) {
        PegaManagementBytesResult result;
        PegaFileReportsDTO file = null;
        ResultFromOneNode<PegaFileReportsDTO> resultFromNode = executeOnOneNodeBasedOnRequestorId(prconfigDownloadJobInfo, new NodeTierPredicate(aTierName));
        if (resultFromNode.isOperationSuccess()) {
            file = resultFromNode.getResultObject();
            if (file != null) {
                result = getBytesResultFromFile(file);
            } else {
                result = getResultUnderErrorScenarioForTier(aTierName,
                        new OperationsException(PegaManagementResultBase.Status.FAIL, "Unable to fetch prconfig file for Tier " + aTierName));
            }
        } else {
            oLog.debug(() -> String.format("Failed to fetch prconfig file for %s", aTierName));
            result = getResultUnderErrorScenario(aTierName,
                            new OperationsException(PegaManagementResultBase.Status.FAIL, "Unable to fetch prconfig file for Tier " + aTierName));
        }
        return result;
    }

    /**
     * The same content is stored twice: as raw bytes and as a Base64 string in the result text;
     * for example, the bytes of "abc" give "YWJj".
     */
    private PegaManagementBytesResult getBytesResultFromFile(PegaFileReportsDTO file) {
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        result.setBytes(file.getSrcContent());
        result.setStatus(PegaManagementResultBase.Status.SUCCESS);
        result.setResult(Base64Util.encodeToString(file.getSrcContent()));
        return result;
    }

    /**
     * Any OperationsException from the remote run becomes an error result, and so does a null
     * file, so this method returns a result instead of throwing.
     */
    private PegaManagementBytesResult getPRConfigFileOfNode(JobInformation<NoInput, PegaFileReportsDTO> prconfigDownloadJobInfo, String aNodeId) {
        PegaManagementBytesResult result = null;
        PegaFileReportsDTO file = null;
        try {
            file = executeOnNode(prconfigDownloadJobInfo, aNodeId);
            if (file != null) {

                result = getBytesResultFromFile(file);
            } else {
                result = getResultUnderErrorScenario(aNodeId, new OperationsException(PegaManagementResultBase.Status.FAIL, "Unable to fetch prconfig file for Node " + aNodeId));
            }
        } catch (OperationsException e) {
            result = getResultUnderErrorScenario(aNodeId, e);
        }
        return result;
    }

    /**
     * The node and tier helpers differ only in the fallback text used when the exception has no
     * message.
     */
    private PegaManagementBytesResult getResultUnderErrorScenario(String aNodeId, OperationsException opsEx) {
        return setErrorMessage(aNodeId, opsEx, String.format("Failed to download prconfig file from node [%s] ", aNodeId));
    }

    private PegaManagementBytesResult getResultUnderErrorScenarioForTier(String aTierName, OperationsException opsEx) {
        return setErrorMessage(aTierName, opsEx, String.format("Failed to download prconfig file from tier [%s] ", aTierName));
    }

    /**
     * The status is copied from the exception. The message comes from the exception, or from
     * aMessage when that is blank, and is passed through crossScriptingFilter before it is stored.
     */
    private PegaManagementBytesResult setErrorMessage(String parameter, OperationsException opsEx, String aMessage) {
        PegaManagementBytesResult result;
        result = new PegaManagementBytesResult();
        oLog.debug(opsEx, "Failed to download prconfig file from node/tier [%s] ", parameter);
        result.setStatus(opsEx.getStatus());
        String message = opsEx.getMessage();
        if (StringUtils.isBlank(message)) {
            message = aMessage;
        }
        result.setMessage(StringUtils.crossScriptingFilter(message));
        return result;
    }

    /**
     * When validation or execution throws, jobResult stays null, so the per-node loop is skipped
     * and only the single All Nodes error entry is returned.
     */
    private ClipboardPage getConfigurationSettings() {

        JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> configurationsJobInfo = getConfigurationsJob();
        Map<String, ResultFromOneNode<ArrayList<SystemConfigurationsDTO>>> jobResult = null;
        ClipboardPage page = acquireClipboardPage();

        List<SystemConfigurationsDTO> configurationsDetails = new ArrayList<>();
        try {

            validateAccess(configurationsJobInfo);
            jobResult = executeOnAllNodesWrapper(configurationsJobInfo);

        } catch (OperationsValidationException e) {
            addMessageToClipboardPage(page, e.getMessage(), ALL_NODES);
            oLog.debug(e, "Exception occured while getting system configuration details from all nodes");
        } catch (SystemOperationsException e) {
            addMessageToClipboardPage(page, "Failed to get system configuration details from all nodes.", ALL_NODES);
            oLog.error(e, "Exception occured while getting system configuration details from all nodes");
        }
        if (jobResult != null) {
            for (Map.Entry<String, ResultFromOneNode<ArrayList<SystemConfigurationsDTO>>> entry : jobResult.entrySet()) {

                // The cast to Object lets the compiler accept an instanceof String test on a value
                // declared as ArrayList; type parameters are not enforced at run time, so a String
                // there is treated as a failure and logged as the node's error text.
                if (entry.getValue().isOperationSuccess() && !((Object) entry.getValue().getResultObject() instanceof String)) {
                    configurationsDetails.addAll(entry.getValue().getResultObject());
                } else {
                    oLog.debug("Failed to get system configuration details from Node [%s], Error [%s]", entry.getKey(), entry.getValue().getResultObject());
                    // One error page per failed node, keyed by that node's id, while results from
                    // the other nodes are still merged.
                    addMessageToClipboardPage(page, ERROR_DETAILS, entry.getKey());
                }
            }

        }
        populateClipboardPage(page, configurationsDetails);

        return page;
    }

    /**
     * Overridable wrapper around the inherited all-nodes execution; the true flag is passed
     * through unchanged.
     */
    protected Map<String, ResultFromOneNode<ArrayList<SystemConfigurationsDTO>>> executeOnAllNodesWrapper(
            JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> configurationsJobInfo) {
        return executeOnAllNodes(configurationsJobInfo, true);
    }

    private void addMessageToClipboardPage(ClipboardPage aPage, String aMessage, String aNodeId) {
        ClipboardPage errorPage = acquireClipboardPage();
        errorPage.putString(NODE_ID, aNodeId);
        errorPage.putString(ERROR_MESSAGE, aMessage);
        aPage.getProperty(ERROR_INFO_PROP).add(errorPage);
    }

    /**
     * Gets the job to get settings.
     *
     * @return the job information
     */
    @SuppressWarnings("unchecked")
    protected JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> getConfigurationsJob() {
        // The job class comes from the overridable getConfigurationSettingsJob. It is a raw Class,
        // which makes this construction unchecked.
        JobInformation<NoInput, ArrayList<SystemConfigurationsDTO>> jobInfo = new JobInformation<>(getConfigurationSettingsJob(),
                new NoInput());
        // The operation tag is set on the job info before it goes to validateAccess and execution.
        jobInfo.setOperation(ConfigurationMgmt.getConfigurationSettings);
        jobInfo.setJobTimeoutInSeconds(45);
        return jobInfo;
    }

    protected JobInformation<NoInput, PegaFileReportsDTO> getDownloadPRConfigFileJob() {
        JobInformation<NoInput, PegaFileReportsDTO> jobInfo = new JobInformation<>(getDownloadFileJob(), new NoInput());
        jobInfo.setOperation(ConfigurationMgmt.getPRConfigFile);
        jobInfo.setJobTimeoutInSeconds(45);
        return jobInfo;
    }

    /**
     * A subclass can return a different job class here; getConfigurationsJob picks it up with no
     * other change.
     */
    protected Class getConfigurationSettingsJob() {

        return ConfigurationManagementJob.class;
    }

    /**
     * Gets the job to download the prconfig file.
     *
     * @return the job class
     */
    protected Class getDownloadFileJob() {
        return DownloadPRConfigFileJob.class;
    }

    /**
     * Every page built here comes from this factory, either directly or through acquireErrorPage,
     * which defaults to it.
     */
    protected ClipboardPage acquireClipboardPage() {
        return ClipboardPageFactory.acquire();
    }

    /**
     * Populate clipboard page.
     *
     * @param page         the page
     * @param resultObject the result object
     */
    protected void populateClipboardPage(ClipboardPage page, List<SystemConfigurationsDTO> resultObject) {
        //Getting pxResultsProperty in order to append result to that property
        ClipboardProperty resultProperty = page.getProperty(PX_RESULTS);

        //Converting Java Objects into Clipboard Pages
        for (SystemConfigurationsDTO configuration : resultObject) {
            // One page per DTO, appended in list order, so all-nodes output is grouped by the
            // order in which nodes were iterated.
            ClipboardPage configPage = acquireClipboardPage();
            configPage.putString(CONFIGURATION_NAME, configuration.getSettingName());
            configPage.putString(CONFIGURATION_VALUE, configuration.getSettingValue());
            configPage.putString(CONFIGURATION_SOURCE, configuration.getSettingSource());
            ClipboardProperty sources = configPage.getProperty(CONFIGURATION_SOURCES);
            // Each map entry becomes a child page with the source in pyConfigurationSource and its
            // value in pyConfigurationValue, added in the map's own iteration order.
            configuration.getSettingSources().forEach((k, v) -> {
                ClipboardPage source = acquireClipboardPage();
                source.putString(CONFIGURATION_SOURCE, k);
                source.putString(CONFIGURATION_VALUE, v);
                sources.add(source);
            });
            configPage.putString(NODE_ID, configuration.getNodeId());
            resultProperty.add(configPage);
        }

    }

    /**
     * The all-nodes keyword here is "all", ignoring case, not the ALL_NODES constant used by the
     * clipboard method.
     */
    @Override
    public PegaManagementStringResult getConfigurationSettingsInJSON(String aNodeId, String apiVersion) {
        if ("all".equalsIgnoreCase(aNodeId))
            return getConfigurationSettingsInJSONForAllNodes(apiVersion);
        String successMessage = "Successfully received system configuration details from node " + aNodeId;
        String errorMessage = "Exception occured while getting system configuration details from node " + aNodeId;
        JobInformation<NoInput, JSONObject> systemConfigurationsJobInfo = getConfigurationsJobForJSON(apiVersion);

        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, systemConfigurationsJobInfo, aNodeId);
        // A present Optional means validation failed and already carries the failure result to
        // return.
        if (validationResult.isPresent()) return validationResult.get();

        // The handler turns the node's JSONObject into a string result, using the success or error
        // text that names the requested node.
        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(successMessage, errorMessage, mCurrentNodeID, null, aNodeId);

        return executeOnNode(systemConfigurationsJobInfo, aNodeId, resultHandler);
    }

    /**
     * Only the access privilege is checked here, since there is no node id to validate.
     */
    private PegaManagementStringResult getConfigurationSettingsInJSONForAllNodes(String apiVersion) {
        MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(mCurrentNodeID, null);
        JobInformation<NoInput, JSONObject> systemConfigurationsJobInfo = getConfigurationsJobForJSON(apiVersion);
        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, systemConfigurationsJobInfo);
        if (validationResult.isPresent()) return validationResult.get();
        return executeOnAllNodes(systemConfigurationsJobInfo, resultHandler);
    }

    private JobInformation<NoInput, JSONObject> getConfigurationsJobForJSON(String apiVersion) {
        JobInformation<NoInput, JSONObject> jobInfo = new JobInformation<>(getConfigurationSettingsForJSONJob(apiVersion), new NoInput());
        jobInfo.setOperation(ConfigurationMgmt.getConfigurationSettingsInJSON);
        jobInfo.setJobTimeoutInSeconds(45);
        return jobInfo;
    }

    /**
     * Only the exact string "v1" selects the first job; "V1", null or any other value selects the
     * v2 job.
     */
    private Class getConfigurationSettingsForJSONJob(String apiVersion) {
        return "v1".equals(apiVersion) ? ConfigurationManagementJobForJSON.class : ConfigurationManagementJobForJSONv2.class;
    }
}
