/*
 * Repairs missing checksums for the rows that a ChecksumBatchSelect batch found. For each rule,
 * update switches the requestor into the row's tenant when needed, opens the rule, lets the stream
 * form calculation fill pzChecksum and runs the single UPDATE statement prepared in the
 * constructor. Afterwards it switches the tenant back. Failures are handled per rule, so one bad
 * rule never stops the batch.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;

import java.util.List;

/**
 * Writes the checksums of a batch of rules back to one rule table. Each rule is opened by its
 * handle, its checksum is calculated the way a save calculates it, and the pzChecksum column of
 * its row is updated.
 */
public class ChecksumBatchUpdater
{
    private static final String VERSION = ModuleVersion.register("$Id: ChecksumBatchUpdater.java $"); //$NON-NLS-1$

    /** Name of the page whose properties the update statement binds */
    private static final String UPDATE_PAGE = "ChecksumUpdate"; //$NON-NLS-1$

    private final VirtualTableConfig mConfig;

    /**
     * Built once per table; the checksum is bound as an integer, and the row is matched on
     * pzInsKey alone.
     */
    private final String mUpdateSql;

    /**
     * @param aConfig The configuration for the cache.
     * @param aQualifiedTableName the rule table whose rows are updated
     */
    public ChecksumBatchUpdater(VirtualTableConfig aConfig, String aQualifiedTableName)
    {
        mConfig = aConfig;
        mUpdateSql = "UPDATE " + aQualifiedTableName + " SET pzChecksum = {" + UPDATE_PAGE + ".pzChecksum integer} WHERE pzInsKey = {" + UPDATE_PAGE + ".pzInsKey}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    /**
     * Update the checksum of every rule in the batch. A rule that fails is logged and left as it is.
     */
    public void update(IPRThread aThread, List<ChecksumData> aRules)
    {
        // One parameter page serves the whole batch; each rule overwrites its values before its
        // own update runs.
        ClipboardPage params = aThread.createPage("@baseclass", UPDATE_PAGE); //$NON-NLS-1$
        for (ChecksumData rule : aRules)
        {
            // The tenant is switched before the try, so the finally block knows whether to switch
            // it back; continue still runs finally, so skipped rules restore it too.
            boolean tenantSet = setTenant(aThread, rule);
            try
            {
                ClipboardPage page = aThread.getDatabase().open(rule.mHandle, false);
                if (page == null)
                {
                    ChecksumBatchDriver.oLog.warn("Unable to open " + rule + " to fix its checksum"); //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }
                // Streaming the page with checksum calculation puts the checksum into pzChecksum
                PREngineProvider.getData().getDatabaseUtilsCommon().getStreamFormOfPage(page, true, aThread);
                String checksum = page.getString("pzChecksum"); //$NON-NLS-1$
                // A blank value means the stream form set no checksum; the row is left unchanged
                // instead of being written with an empty value.
                if (StringUtils.isBlank(checksum))
                {
                    ChecksumBatchDriver.oLog.warn("No checksum calculated for " + rule); //$NON-NLS-1$
                    continue;
                }
                params.putString("pzInsKey", rule.mHandle); //$NON-NLS-1$
                // The statement names its table; the rule's class is the class the query is run for
                params.putString("pyObjClass", rule.mInstanceClass); //$NON-NLS-1$
                // Integer.parseInt throws for a non-numeric checksum; the catch below logs it, and
                // the row stays as it was.
                params.getProperty("pzChecksum").setValue(Integer.parseInt(checksum)); //$NON-NLS-1$
                aThread.getDatabase().executeRDB(mUpdateSql, params);
            }
            catch (Exception e)
            {
                ChecksumBatchDriver.oLog.warn("Unable to fix checksum of " + rule, e); //$NON-NLS-1$
            }
            finally
            {
                if (tenantSet)
                {
                    // Only a tenant that setTenant switched is reset, and always to "shared", not
                    // to whatever tenant the requestor had before.
                    aThread.getRequestor().setTenantName("shared"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Under multi-tenancy the rule is opened in the tenant of its row, as the select read it.
     */
    private boolean setTenant(IPRThread aThread, ChecksumData aRule)
    {
        // Without multi-tenancy, without a tenant id on the row, or with a hash the tenant cache
        // does not know, the rule is opened in the requestor's current tenant and nothing is reset
        // afterwards.
        if (!mConfig.isMultiTenantEnabled() || aRule.mTenantId == null)
        {
            return false;
        }
        ITenantInformation info = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(aRule.mTenantId);
        if (info == null || info.getTenantName() == null)
        {
            return false;
        }
        aThread.getRequestor().setTenantName(info.getTenantName());
        return true;
    }
}
