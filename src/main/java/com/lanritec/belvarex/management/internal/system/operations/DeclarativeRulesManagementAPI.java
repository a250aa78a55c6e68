/*
 * Runs the declarative rules cache operations, each one gated by access checks before any work.
 * Summary and clear target one node, checking both access and node id. Clearing every node checks
 * access alone. Listing caches reads this node's engine directly and runs no job. The detail
 * methods first resolve a cache key from a "name:version" ruleset, answering INVALIDINPUT when
 * none matches, then run the job on the current node through executeDetail. All cluster work goes
 * through the validate and execute helpers of AbstractOperationsAPI, with JSON result handlers
 * building the responses.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DeclarativeRulesClassCacheDetailJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleDetailsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RulesetCacheDetailJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DeclarativeRulesJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IDeclarativeRulesManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The declarative rules cache operations: the summary of a node's cache and clearing it (on one
 * node or all), the caches of this node by ruleset list (filtered by a search string), and the
 * detail of this node's cache of a ruleset list ("name:version"), of a class in it, or of a rule.
 */
public class DeclarativeRulesManagementAPI extends AbstractOperationsAPI implements IDeclarativeRulesManagementAPI
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    static final String CACHES = "caches";
    static final String NO_CACHE = "No declarative rules cache for ruleset %s:%s";

    public DeclarativeRulesManagementAPI(ClusterRemoteExecutor aExecutor, String aCurrentNodeId)
    {
        super(aExecutor, aCurrentNodeId);
    }

    @Override
    public PegaManagementStringResult getSummary(String nodeID)
    {
        // The summary uses the general DeclarativeRulesJob with an empty NoInput. The operation is
        // set before validation because access is checked against this job info.
        JobInformation<SystemOperationsJobInput, JSONObject> jobInfo = new JobInformation<>(DeclarativeRulesJob.class, new NoInput());
        jobInfo.setOperation(DeclarativeRulesMgmt.getSummary);
        Optional<PegaManagementStringResult> validation = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo, nodeID);
        if (validation.isPresent())
        {
            return validation.get();
        }
        return executeOnNode(jobInfo, nodeID, new JSONObjectResultHandler("Fetched declarative rules cache summary of node " + StringUtils.crossScriptingFilter(nodeID),
                "Failed to get the declarative rules cache summary of node " + StringUtils.crossScriptingFilter(nodeID)));
    }

    @Override
    public PegaManagementStringResult clear(String nodeID)
    {
        // Clearing uses the nested Clear job class rather than the general job, so it carries its
        // own job behaviour.
        JobInformation<NoInput, JSONObject> jobInfo = new JobInformation<>(DeclarativeRulesJob.Clear.class, new NoInput());
        jobInfo.setOperation(DeclarativeRulesMgmt.clear);
        Optional<PegaManagementStringResult> validation = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo, nodeID);
        if (validation.isPresent())
        {
            return validation.get();
        }
        return executeOnNode(jobInfo, nodeID, new JSONObjectResultHandler("Cleared the declarative rules cache of node " + StringUtils.crossScriptingFilter(nodeID),
                "Failed to clear the declarative rules cache of node " + StringUtils.crossScriptingFilter(nodeID)));
    }

    @Override
    public PegaManagementStringResult clearOnAllNodes()
    {
        JobInformation<NoInput, JSONObject> jobInfo = new JobInformation<>(DeclarativeRulesJob.Clear.class, new NoInput());
        jobInfo.setOperation(DeclarativeRulesMgmt.clearOnAllNodes);
        // There is no node id here, so only the access privilege is validated.
        Optional<PegaManagementStringResult> validation = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
        if (validation.isPresent())
        {
            return validation.get();
        }
        // No self link is given, so the multi-node handler receives null in place of links.
        return executeOnAllNodes(jobInfo, new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), null));
    }

    @Override
    @SuppressWarnings("unchecked")
    public PegaManagementStringResult listCaches(String searchString)
    {
        PegaManagementStringResult result = new PegaManagementStringResult();
        // No job runs here, so access is checked directly against the operation. A refused caller
        // gets FORBIDDEN with the generic error message.
        if (!haveAccess(DeclarativeRulesMgmt.listCaches))
        {
            result.setStatus(Status.FORBIDDEN);
            result.setMessage(getErrorJSONMessage(ERROR_MESSAGE, Status.FORBIDDEN.getHttpStatus()));
            return result;
        }
        JSONArray caches = new JSONArray();
        // The caches come from the local engine, so the list describes only the node serving the
        // request.
        for (CacheSummary summary : PREngineProvider.getExec().getDescribeUtils().listCaches())
        {
            // A blank or null search keeps every cache. Otherwise a cache is kept when its ruleset
            // list or its cache key contains the search, ignoring case; for example "myrules"
            // matches a list holding "MyRules:01-01".
            if (StringUtils.isBlank(searchString) || contains(summary.getRuleSetList(), searchString) || contains(summary.getCacheKey(), searchString))
            {
                JSONObject cache = new JSONObject();
                cache.put("cacheKey", summary.getCacheKey());
                cache.put("ruleSetList", summary.getRuleSetList());
                cache.put("classesContained", summary.getClassesContainedCount());
                cache.put("tenantName", summary.getTenantName());
                caches.add(cache);
            }
        }
        JSONObject data = new JSONObject();
        data.put(CACHES, caches);
        result.setStatus(Status.SUCCESS);
        // The result is the string form of {"caches":[...]}. A search that matches nothing still
        // returns SUCCESS with an empty array.
        result.setResult(data.toJSONString());
        return result;
    }

    @Override
    public PegaManagementStringResult getRulesetCacheDetail(String rulesetName, String rulesetVersion)
    {
        // The key lookup runs before executeDetail checks access, so an unknown ruleset yields
        // INVALIDINPUT whatever the caller's privileges.
        String cacheKey = findCacheKey(rulesetName, rulesetVersion);
        if (cacheKey == null)
        {
            return notFound(String.format(NO_CACHE, rulesetName, rulesetVersion));
        }
        return executeDetail(new RulesetCacheDetailJobInput(cacheKey), DeclarativeRulesMgmt.getRulesetCacheDetail);
    }

    @Override
    public PegaManagementStringResult getClassCacheDetail(String rulesetName, String rulesetVersion, String className)
    {
        String cacheKey = findCacheKey(rulesetName, rulesetVersion);
        if (cacheKey == null)
        {
            return notFound(String.format(NO_CACHE, rulesetName, rulesetVersion));
        }
        return executeDetail(new DeclarativeRulesClassCacheDetailJobInput(cacheKey, className), DeclarativeRulesMgmt.getClassCacheDetail);
    }

    /**
     * The declarative cache holds its rules by their instance keys: the rule is named by the
     * second argument, its key; the ruleset only scopes the request.
     */
    @Override
    public PegaManagementStringResult getRuleDetail(String rulesetName, String className)
    {
        // Unlike the two methods above, no cache key is looked up, so this method never returns
        // the not-found result.
        return executeDetail(new RuleDetailsJobInput(className), DeclarativeRulesMgmt.getRuleDetail);
    }

    private PegaManagementStringResult executeDetail(SystemOperationsJobInput aInput, DeclarativeRulesMgmt aOperation)
    {
        JobInformation<SystemOperationsJobInput, JSONObject> jobInfo = new JobInformation<>(DeclarativeRulesJob.class, aInput);
        jobInfo.setOperation(aOperation);
        // Only access is validated. The node is fixed to the current one because the cache key was
        // found among this node's caches.
        Optional<PegaManagementStringResult> validation = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
        if (validation.isPresent())
        {
            return validation.get();
        }
        // Both messages embed the string form of the job input.
        return executeOnNode(jobInfo, getCurrentNodeID(), new JSONObjectResultHandler("Fetched " + aInput, "Failed to fetch " + aInput));
    }

    /**
     * The cache of this node whose ruleset list holds the ruleset version "name:version".
     */
    private static String findCacheKey(String aRulesetName, String aRulesetVersion)
    {
        // For example "MyRules" and "01-01-01" give "MyRules:01-01-01". The test is a
        // case-sensitive substring match, lists that are null are skipped, and the first matching
        // cache in listing order wins.
        String rulesetVersion = aRulesetName + ":" + aRulesetVersion;
        for (CacheSummary summary : PREngineProvider.getExec().getDescribeUtils().listCaches())
        {
            if (summary.getRuleSetList() != null && summary.getRuleSetList().contains(rulesetVersion))
            {
                return summary.getCacheKey();
            }
        }
        return null;
    }

    private PegaManagementStringResult notFound(String aMessage)
    {
        PegaManagementStringResult result = new PegaManagementStringResult();
        result.setStatus(Status.INVALIDINPUT);
        // The message is filtered because it embeds the ruleset name and version supplied by the
        // caller.
        result.setMessage(getErrorJSONMessage(StringUtils.crossScriptingFilter(aMessage), Status.INVALIDINPUT.getHttpStatus()));
        return result;
    }

    private static boolean contains(String aValue, String aSearch)
    {
        // A null value never matches. The search must be non-null, which holds here because
        // listCaches calls this only after a blank search has already been accepted.
        return aValue != null && aValue.toLowerCase().contains(aSearch.toLowerCase());
    }
}
