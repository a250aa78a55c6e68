/*
 * Builds the command that fetches the report from the single node chosen at construction. Each run
 * sends the local factory's report job to that node through a new ClusterManagementRemoteStub and
 * wraps the returned text in a report page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IModuleVersionReportAPI.ModuleMgmt;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

/**
 * The module version report of one other node, made there by the report job.
 */
public class MVRRemoteNodeCommandFactory implements MVRCommandFactory
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final String mNodeId;
    private final ClusterRemoteExecutor mExecutor;

    public MVRRemoteNodeCommandFactory(String aNodeId, ClusterRemoteExecutor aExecutor)
    {
        mNodeId = aNodeId;
        mExecutor = aExecutor;
    }

    @Override
    public MVRCommand getGenerateMVRCommand()
    {
        return () -> {
            JobInformation<NoInput, String> jobInfo = new JobInformation<>(MVRLocalNodeCommandFactory.GenerateMVRJob.class, new NoInput());
            jobInfo.setOperation(ModuleMgmt.generateModuleVersionReport);
            // Unlike the cluster command, a failure here is not noted on a page but thrown.
            ResultFromOneNode<String> result = new ClusterManagementRemoteStub(mExecutor).executeOnOneNode(mNodeId, jobInfo);
            if (!result.isOperationSuccess())
            {
                // The message ends with the one node id, for example "...node(s): n3".
                throw new PRRuntimeException(MVRCommand.FETCH_FAILED_MESSAGE + mNodeId);
            }
            // The page comes from the same createPage as the local report, so both commands give
            // pages of the same class and property.
            return MVRLocalNodeCommandFactory.createPage(result.getResultObject());
        };
    }
}
