/*
 * Returns the property reference report of a node as a file report DTO. For this node it calls
 * PropertyReferenceReportJob.generateReport directly. For any other node it runs that job there
 * through the cluster remote stub and unwraps the report from the returned cache report DTO.
 * Remote failures are rethrown as a checked PRException naming the node.
 */
package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.management.internal.system.operations.ClusterManagementRemoteStub;
import com.lanritec.belvarex.management.internal.system.operations.OperationsException;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.PropertyReferenceReportJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Fetches the property reference report of a node: made here for this node, by the property
 * reference report job on the node for any other.
 */
public class PropertyReferenceReportUtil
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final PropertyReferenceReportUtil INSTANCE = new PropertyReferenceReportUtil();

    public static PropertyReferenceReportUtil getInstance()
    {
        return INSTANCE;
    }

    public PegaFileReportsDTO fetchPropertyReferenceReport(String aNodeId) throws PRException
    {
        // The local case calls the job's static generator directly, skipping the cluster round
        // trip.
        if (RemoteNodeUtil.isCurrentNode(aNodeId))
        {
            return PropertyReferenceReportJob.generateReport();
        }
        try
        {
            // The job runs with no input on the target node; the stub returns its outcome as a
            // cache report DTO.
            CacheReportDTO result = new ClusterManagementRemoteStub(PRModulesProvider.get().getClusterRemoteExecutionAdapter())
                    .executeJobOnNode(PropertyReferenceReportJob.class, new NoInput(), aNodeId);
            // The job's report must be a PegaFileReportsDTO; any other type fails this cast with a
            // ClassCastException.
            return (PegaFileReportsDTO) result.getReport();
        }
        catch (OperationsException e)
        {
            throw new PRException("Unable to fetch the property reference report of node " + aNodeId, e);
        }
    }
}
