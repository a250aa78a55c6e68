/*
 * Keeps a fixed list of request features whose query parameters are checked, written as a JSON
 * array of feature entries, and answers lookups about a request from that list. The private
 * constructor passes the built-in JSON to the package-private one, which parses it with Gson. That
 * constructor has each entry compute its scope and feature key, then builds three maps: entry by
 * feature key, sub-feature parameter names by feature name, and ignore-class flags by feature
 * name. For each request, getFeatureKeyFromQueryParams splits the pyActivity value into class and
 * name and looks up the name's sub-feature parameter and ignore-class flag. It then asks
 * QueryParamFeature.computeFeatureKey for the key that the secured check, the mandatory-parameter
 * check, the scope check and the diagnostic message all use. One instance is created eagerly at
 * class initialization, and nothing changes its maps after construction, so each lookup only reads
 * them.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Registry of the request features whose query parameters are checked: which keys are secured,
 * which parameters each one must carry, and which are requestor-scoped. All lookup maps are built
 * once in the constructor and only read afterwards.
 */
public final class QueryParamSecuredFeaturesImpl implements QueryParamSecuredFeatures
{

    /**
     * Registers this module's version string when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Built eagerly, so parsing the built-in list happens once, at class initialization.
     */
    private static final QueryParamSecuredFeatures INSTANCE =  new QueryParamSecuredFeaturesImpl();

    /**
     * Name of the query parameter that getAllMandatoryParams appends after the mandatory
     * parameters of every known feature. No entry in the built-in list names it as mandatory, so
     * it is reported but never required, and it shows as <MISSING> when the request does not send
     * it.
     */
    public static final String EVENT_SRC_SECTION = "eventSrcSection";

    /**
     * Placeholder written into diagnostic messages for any parameter that has no value.
     */
    public static final String MISSING = "<MISSING>";

    /**
     * Entries in the order Gson read them from the JSON array. After the constructor finishes,
     * only getAllSecuredFeatures reads this list; request lookups go through the maps below.
     */
    private List<QueryParamFeature> securedFeaturesList;
    /**
     * Feature key to its entry. isFeatureSecured, containsAllMandatoryParams,
     * isRequestorScopedFeature and getAllMandatoryParams all depend on this map, and a key that
     * misses here means the request is treated as an unsecured feature by each of them.
     */
    private Map<String, QueryParamFeature> featureKeyMap;
    /**
     * Feature name to the query parameter names that carry its sub-feature value. In the built-in
     * list, entries that share a name also share a parameter: the doUIAction entries all use
     * action, the pzDoListAction entries all use listAction, and the pzRunActionWrapper entries
     * both use pySubAction. Each set therefore has one element.
     */
    private Map<String, Set<String>> featureSubFeatureMap;
    /**
     * Feature name to the set of ignoreFeatureClass values found across all entries with that
     * name. The set can hold both true and false when entries that share a name set the flag
     * differently, and shouldIgnoreClassForFeature then answers true.
     */
    private Map<String, Set<Boolean>> featureIgnoreClassMap;

    /**
     * Each JSON object names a feature (an optional "Class." prefix before the first dot). It may
     * add a subFeatureParam/subFeatureName pair that is read from another query parameter, such as
     * action or listAction. It lists mandatoryParams, which must be present and non-empty, and may
     * set scope "REQUESTOR" or ignoreFeatureClass "true". Adding an entry whose computed key
     * repeats an existing one makes the constructor throw.
     */
    private QueryParamSecuredFeaturesImpl()
    {
        // Every entry lists pyActivity as mandatory, matching the fact that the lookup key is
        // built from that parameter. Every entry with a subFeatureParam also lists that parameter
        // as mandatory, so a request can pass containsAllMandatoryParams only if it sent the value
        // its key was built from. Entries that share a featureName, such as the many doUIAction
        // and pzDoListAction entries, are told apart only by their subFeatureName.
        this("["
                + "{"
                + "\"featureName\":\"pzRunActionWrapper\","
                + "\"subFeatureParam\":\"pySubAction\","
                + "\"subFeatureName\":\"runDT\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"pySubAction\",\"inStandardsMode\",\"pzDataTransform\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetACData\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"pyListSource\"]"
                + "},"
                + "{"
                + "\"featureName\":\"ReloadSection\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzUnsubscribeFromPush\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetMultiSelectData\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"pyListSource\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetDropdownOptions\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"Mode\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzRunActionWrapper\","
                + "\"subFeatureParam\":\"pySubAction\","
                + "\"subFeatureName\":\"runAct\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"pySubAction\",\"pzActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"createNewWork\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openWorkByHandle\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openAssignment\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openWorkItem\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"getNextWork\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openWizard\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openRuleByKeys\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openRuleByClassAndName\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"CreateNewWork\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"landingAction\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"displayOnPage\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"Display\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"landingAction\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openRuleSpecific\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"reportDefinition\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"logOff\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.WBOpenLaunch\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzGetFormType\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzGetRuleInfo\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.DoSave\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzProcessURLInWindow\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.ReloadHarness\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.SaveAndContinue\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.NewFromFlow\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.Open\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.GetNextWork\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.GetWorkByID\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Assign-.ProcessAssignment\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.doUIAction\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"display\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                +  "{"
                +  "\"featureName\":\"@baseclass.pzTransformAndRun\","
                +  "\"subFeatureParam\":\"action\","
                +  "\"subFeatureName\":\"display\","
                +  "\"mandatoryParams\":"
                +  "[\"pyActivity\",\"action\"],"
                +  "\"scope\":\"REQUESTOR\""
                +  "},"
                + "{"
                + "\"featureName\":\"@baseclass.WBOpenLaunch\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.WBOpen\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.DoClose\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoCloseWrapper\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\","
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzUpdateClipboardModels\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.removeThead\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"pzPerformFlow\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Work-.pzSubmitAssignment\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"pzShowSection\","
                + "\"subFeatureParam\":\"action\","
                + "\"subFeatureName\":\"openSection\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"action\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzUpdateElementModel\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"elementAction\",\"pzKeepPageMessages\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzUpdateCapturedDCModel\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzPooledDoClose\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzRecentsPooledDoClose\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetTrackerChanges\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"pzKeepPageMessages\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pyDeleteDocumentPg\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"SetProcessWindowName\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pyOnbeforeWindowClose\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"PRGatewayPing\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"LogOff\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"Code-Security.EndSession\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetURLHashes\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"pzLoadMashupPage\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"pzIncludeMashupScripts\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"Assign-.pyProcessAssignmentFromReview\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"pzNewCovered\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"Work-.pzStartNewFlowWrapper\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"scope\":\"REQUESTOR\""
                + "},"
                + "{"
                + "\"featureName\":\"Reopen\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"FinishAssignment\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"DoUpdate\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"HistoryAndAttachments\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzdoGridAction\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"StreamName\"]"
                + "},"
                + "{"
                + "\"featureName\":\"ProcessAction\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"NewTaskStatus\"]"
                + "},"
                + "{"
                + "\"featureName\":\"SubmitModalFlowAction\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"EDITITEM\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"ADDITEM\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"DELETEITEM\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"GRID-REFRESHLIST\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"SORT\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"PAGINATE\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\",\"pxPageMode\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"UPDATEGRIDCOLUMNSSTATE\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"UPDATEROWHEIGHT\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"REORDER\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"SEARCH\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"CLEARPERSONALIZEDGRIDPAGE\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"SHOWHIDE\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"SAVEGRIDPERSONALIZATION\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"DISCARDORRESET\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"CREATE_VIEW\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"EDIT_VIEW\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"SWITCH_VIEW\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"DELETE_VIEW\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"CATEGORIZEGRID\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListAction\","
                + "\"subFeatureParam\":\"listAction\","
                + "\"subFeatureName\":\"FILTER\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzFilterPanelActions\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzDeleteFilterBar\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzDoListPreAddItem\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzAddToRepeatSource\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"NewTaskStatus\",\"ModalSection\",\"rowClass\", \"StreamType\", \"position\", \"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzRemoveFromRepeatSource\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\", \"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzdoRDLAction\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\", \"listAction\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzRepeatingListsDropHandler\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Data-SpellChecker.SuspectWords_V2\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Data-SpellChecker.pzGetSuggestions\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Data-SpellChecker.AddWord\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetPropertyLabels\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Data-Content-Image.pzUploadRTEImage\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"pzGetMenu\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\",\"navName\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Rule-File-Binary.ImageBrowserCleanup\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Rule-File-Binary.UpdateImageBrowser\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Rule-File-Binary.ShowImageBrowser\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.LookupList\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzGetDeclarePageListClassName\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.getInskeyFromXml\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"],"
                + "\"ignoreFeatureClass\":\"true\""
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.pzLoadClassKeysInXML\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Embed-Display-Table-Cell.getInsKey\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Rule-.ShowListWithMissingKey\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"@baseclass.getClassOfPageReference\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "},"
                + "{"
                + "\"featureName\":\"Add\","
                + "\"mandatoryParams\":"
                + "[\"pyActivity\"]"
                + "}"
                + "]");
    }

    /**
     * Package-private so a test can pass its own list; the no-argument constructor only delegates
     * here with the built-in JSON. Nothing in this constructor catches exceptions. A parse failure
     * or a repeated key in the built-in list therefore escapes from the static initializer of
     * INSTANCE, and the JVM reports it as an ExceptionInInitializerError when the class is first
     * used.
     */
    @VisibleForTesting
    QueryParamSecuredFeaturesImpl(String secureFeatureListJSON) {
        // Gson builds one QueryParamFeature per JSON object, in list order. A malformed string
        // fails here, so the singleton is never created.
        securedFeaturesList = Arrays.asList(new Gson().fromJson(secureFeatureListJSON, QueryParamFeature[].class));
        // Keys and scopes must be computed before any of the maps below are built, because every
        // map reads values derived in this step.
        securedFeaturesList.forEach(queryParamFeature -> queryParamFeature.computeScopeAndFeatureKey());
        // Collectors.toMap rejects a repeated key with an IllegalStateException. Two entries may
        // share a featureName only if their computed feature keys differ, for example through
        // different sub-feature names.
        featureKeyMap = securedFeaturesList.stream()
                .collect(Collectors.toMap(QueryParamFeature::getFeatureKey, f -> f));
        // Only entries that declare a subFeatureParam are included. A name with none is absent, so
        // lookups for it fall back to no sub-feature.
        featureSubFeatureMap = securedFeaturesList.stream().filter(f -> f.getSubFeatureParam() != null)
                .collect(Collectors.groupingBy(QueryParamFeature::getFeatureName,
                        Collectors.mapping(QueryParamFeature::getSubFeatureParam, Collectors.toSet())));
        // Every entry contributes its flag, grouped by featureName. A name whose entries all agree
        // yields a single-element set.
        featureIgnoreClassMap = securedFeaturesList.stream()
                .collect(Collectors.groupingBy(QueryParamFeature::getFeatureName,
                        Collectors.mapping(QueryParamFeature::shouldIgnoreFeatureClass, Collectors.toSet())));
    }

    /**
     * Every caller shares this one instance. Its maps are not changed after construction.
     */
    public static QueryParamSecuredFeatures getInstance() {
        // The field is final and assigned during class initialization, which the JVM runs once per
        // class loader before any thread can read it. Every call therefore returns the same fully
        // built object without any locking here.
        return INSTANCE;
    }

    /**
     * An exact lookup of the given string in featureKeyMap, with no trimming or case folding. The
     * key should come from getFeatureKeyFromQueryParams on the same request, so it is built by the
     * same QueryParamFeature.computeFeatureKey routine whose output the map was keyed by.
     */
    @Override
    public boolean isFeatureSecured(String featureKey) {
        return featureKeyMap.containsKey(featureKey);
    }

    /**
     * Takes a ready feature key, not the request, so the caller must compute the key from the same
     * queryParams map it passes here. Otherwise the mandatory list checked would belong to a
     * different feature than the parameters being tested. allMatch stops at the first parameter
     * that is absent or empty.
     */
    @Override
    public boolean containsAllMandatoryParams(String featureKey, Map<String, String> queryParams) {
        // An unknown key returns false without touching queryParams. A parameter that is present
        // but empty counts as missing. For example, pyActivity=ReloadSection is accepted, but
        // pyActivity= is not.
        return isFeatureSecured(featureKey) && featureKeyMap.get(featureKey).getMandatoryParams().stream()
                .allMatch(s -> queryParams.containsKey(s) && !queryParams.get(s).isEmpty());
    }

    /**
     * Exposes the parsed entries to tests only; nothing in the request lookups calls it.
     */
    @VisibleForTesting
    List<QueryParamFeature> getAllSecuredFeatures() {
        // The wrapper throws UnsupportedOperationException on any change, so tests cannot alter
        // the list. The list from Arrays.asList underneath is fixed-size as well.
        return Collections.unmodifiableList(securedFeaturesList);
    }

    /**
     * Builds the key for a request from two inputs: the pyActivity value and, when the name parsed
     * from it has a registered sub-feature parameter, that parameter's value. No other query
     * parameter affects the key. The three other request-based methods here all start by calling
     * this one, so any change to how the key is derived changes all of them together.
     */
    @Override
    public String getFeatureKeyFromQueryParams(Map<String, String> aQueryParams) {
        // The name is the text after the first dot. A value with no dot, such as
        // pyActivity=ReloadSection, is used whole as the name, and its class below is "".
        String featureName = getFeatureName(aQueryParams.get("pyActivity"));
        // The class is the text before the first dot, for example "Work-" from Work-.DoSave. It is
        // always passed to computeFeatureKey together with the name's ignore-class flag, which
        // decides how the class is used.
        String featureClass = getFeatureClass(aQueryParams.get("pyActivity"));
        // Null when the name has no registered sub-feature. The next line then asks the map for a
        // null key.
        String subFeatureParam = getSubFeatureParam(featureName);
        // The value of the sub-feature parameter. For listAction=SORT with
        // pyActivity=@baseclass.pzDoListAction, this is SORT once the name resolves to the
        // listAction parameter. When the request omits the parameter, the value is null and
        // computeFeatureKey receives a null sub-feature name.
        String subFeatureName = aQueryParams.get(subFeatureParam);
        // The ignore-class flag is looked up by the bare name, so every entry sharing a name must
        // use the same flag for keys to match.
        return QueryParamFeature.computeFeatureKey(shouldIgnoreClassForFeature(featureName), featureName, featureClass, subFeatureParam, subFeatureName);
    }

    /**
     * Same as the feature key but without any sub-feature part, so all actions of one activity
     * normalize to the same value.
     */
    @Override
    public String getNormalizedFeatureNameFromQueryParams(Map<String, String> aQueryParams) {
        // Parses pyActivity exactly as getFeatureKeyFromQueryParams does, so the two methods agree
        // on the class and the name.
        String featureName = getFeatureName(aQueryParams.get("pyActivity"));
        String featureClass = getFeatureClass(aQueryParams.get("pyActivity"));
        // Both sub-feature arguments are null, so the result depends only on pyActivity and the
        // ignore-class flag. doUIAction requests with action=openAssignment and with action=logOff
        // therefore produce the same string here, even though their feature keys differ.
        return QueryParamFeature.computeFeatureKey(shouldIgnoreClassForFeature(featureName), featureName, featureClass, null, null);
    }

    /**
     * The name passed in is the one parsed from pyActivity, so a match depends on
     * featureSubFeatureMap using the same form of the name. Set iteration order is not specified,
     * so the rule of one sub-feature parameter per name is what makes the result stable.
     */
    private String getSubFeatureParam(String featureName) {
        // A name is expected to use a single sub-feature parameter; only the first one in the set
        // is used.
        return featureSubFeatureMap.getOrDefault(featureName, Collections.emptySet()).stream().findFirst().orElse(null);
    }

    /**
     * contains(true) autoboxes to Boolean.TRUE, which equals every true flag stored in the set, so
     * one entry with the flag set is enough. The empty default set makes unregistered names return
     * false.
     */
    private boolean shouldIgnoreClassForFeature(String featureName) {
        // Names that are not registered default to false, which keeps the class in the key.
        // A name with any entry that ignores the class ignores it for every lookup.
        return featureIgnoreClassMap.getOrDefault(featureName, Collections.emptySet()).contains(true);
    }

    /**
     * Returns the text before the first dot: "Rule-File-Binary.ShowImageBrowser" gives
     * "Rule-File-Binary". Null, blank, dot-free, or dot-terminated values such as "Work-." all
     * give "".
     */
    private String getFeatureClass(String featureQueryParamValue) {
        // A value ending in a dot, such as "Work-.", is treated as having no class, and
        // getFeatureName then returns the whole string as the name. A null or blank value also
        // skips the split and falls through to "".
        if (StringUtils.isNotBlank(featureQueryParamValue) && !featureQueryParamValue.endsWith(".")) {
            // Without a dot there is no class part, so "ReloadSection" falls through to the empty
            // result below.
            if (featureQueryParamValue.contains(".")) {
                // indexOf finds the first dot, so "a.b.c" gives "a". getFeatureName splits at the
                // same dot and returns "b.c".
                return featureQueryParamValue.substring(0, featureQueryParamValue.indexOf("."));
            }
        }
        // Returns "" rather than null in every case that skips the split, so computeFeatureKey
        // always receives a non-null class.
        return "";
    }

    /**
     * Returns the text after the first dot, so "Work-.DoSave" gives "DoSave" and "a.b.c" gives
     * "b.c". Values without a dot, or ending in one, come back unchanged; null stays null.
     */
    private String getFeatureName(String featureQueryParamValue) {
        // Uses the same guard as getFeatureClass, so for any value the two methods either split at
        // the same dot or both leave it unsplit.
        if (StringUtils.isNotBlank(featureQueryParamValue) && !featureQueryParamValue.endsWith(".")) {
            if (featureQueryParamValue.contains(".")) {
                // The +1 skips the dot itself. Values ending in a dot were excluded above, so the
                // dot is never the last character and the result is never empty; "a..b" gives
                // ".b".
                return featureQueryParamValue.substring(featureQueryParamValue.indexOf(".") + 1);
            }
        }
        // Blank values such as a single space also come back as they are, untrimmed, and miss both
        // name maps unless a feature is registered under exactly that string.
        return featureQueryParamValue;
    }

    /**
     * Recomputes the feature key from the request itself, so the caller passes the query
     * parameters rather than a key, and the result always matches what
     * getFeatureKeyFromQueryParams would produce.
     */
    @Override
    public boolean isRequestorScopedFeature(Map<String, String> aQueryParams) {
        String featureKey = getFeatureKeyFromQueryParams(aQueryParams);
        // Putting "REQUESTOR" first lets equals handle a null scope without throwing. Any other
        // scope value is not requestor-scoped. The JSON gives scope REQUESTOR to the doUIAction
        // entries and none to the pzDoListAction entries.
        return featureKeyMap.containsKey(featureKey) && "REQUESTOR".equals(featureKeyMap.get(featureKey).getScope());
    }

    /**
     * Builds a diagnostic string of name:value pairs separated by single spaces. For a known
     * feature it lists that feature's mandatory parameters followed by eventSrcSection. For an
     * unknown feature it reports only the computed key under the label pyActivity.
     */
    @Override
    public String getAllMandatoryParams(Map<String, String> aQueryParams) {
        // Computed the same way as in isRequestorScopedFeature, so the message describes the entry
        // that the other checks used for the same request.
        String featureKey = getFeatureKeyFromQueryParams(aQueryParams);
        // The label is pyActivity even though the value shown is the computed key, which may
        // differ from the raw pyActivity parameter once the class, flag and sub-feature are
        // applied.
        if (!featureKeyMap.containsKey(featureKey)) {
            // For an unknown feature, only the computed key is reported, or <MISSING> when it is
            // blank, for example "pyActivity:<MISSING>".
            return "pyActivity" + ":" + (StringUtils.isBlank(featureKey) ? MISSING : featureKey);
        }
        // Starts empty and grows by one "name:value " pair per mandatory parameter; the single
        // trim at the end removes only the final space.
        String message = "";
        // Parameters are printed in the order getMandatoryParams returns them. For a request that
        // resolves to the pzGetMenu entry, with pyActivity=pzGetMenu, no navName and
        // eventSrcSection=X, the result is "pyActivity:pzGetMenu navName:<MISSING>
        // eventSrcSection:X".
        for (String paramName : featureKeyMap.get(featureKey).getMandatoryParams()) {
            // Present but empty values are printed as empty, not as <MISSING>, so "navName:" means
            // the parameter was sent blank.
            message += paramName + ":" + aQueryParams.getOrDefault(paramName, MISSING) + " ";
        }
        // Added after the loop for every known feature. This makes eventSrcSection the last pair
        // in every such message, whether or not the request sent it.
        message += EVENT_SRC_SECTION + ":" + aQueryParams.getOrDefault(EVENT_SRC_SECTION, MISSING) + " ";
        // Removes the trailing separator added after the last pair.
        return message.trim();
    }
}
