/*
 * Resolves a service rule key to the requestor that serves the rule's service package, and returns
 * that requestor's ruleset list page serialized to bytes. invokeOperation is the job entry point.
 * getRulesets chains the lookups: package name from the key, then requestor from the current
 * session, then the ruleset list from the requestor management object.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.api.PegaRequestorManagementImpl;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorIdJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

public class RulesetListOfServiceRuleJob
        extends AbstractSystemOperationsJob<RequestorIdJobInput, byte[]>
{
    private static final String VERSION = ModuleVersion.register("$Id: RulesetListOfServiceRuleJob.java 0 2021-04-24 06:45:54Z - $");

    private static final LogHelper oLog = new LogHelper(RulesetListOfServiceRuleJob.class);

    PegaRequestorManagementImpl requestorManagement = new PegaRequestorManagementImpl();

    @Override
    public byte[] invokeOperation(RequestorIdJobInput aJobInput)
    {
        // The input's requestor id is used as a service rule key, not as the target requestor id.
        ClipboardPage ruleSetListPage = getRulesets(aJobInput.getRequestorId());
        return RequestorManagementUtils.getByteStreamOfClipboardPage(ruleSetListPage);
    }

    /**
     * Fetches the ruleset list for a service rule
     *
     * @param aWatchInsKey key of the service rule whose service package requestor is looked up
     * @return ruleset list page of the requestor serving the service package
     */
    public ClipboardPage getRulesets(String aWatchInsKey)
    {
        String servicePackageName = getServicePackageName(aWatchInsKey);
        // The current session maps the package name to the id of the requestor serving it.
        String targetRequestorId = PREngineProvider.getSession().getRequestorInfoForPackage(servicePackageName);
        return requestorManagement.fetchRuleSetListForServiceRule(targetRequestorId);
    }

    private String getServicePackageName(String aServiceRuleKey)
    {
        String servicePackageName = null;
        StringMap serviceRuleKeys = null;
        try
        {
            // The rule key is split into named key parts, and the service package name is read
            // from the pyCusPackage entry.
            serviceRuleKeys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aServiceRuleKey);
            servicePackageName = serviceRuleKeys.getString("pyCusPackage");
        } catch (Exception e)
        {
            throw new PRRuntimeException(String.format("Could not parse service package name from service rule key '%s'", aServiceRuleKey), e);
        }

        // A key with no pyCusPackage entry passes on whatever getString returns instead of
        // throwing.
        return servicePackageName;
    }
}
