/*
 * Builds the command that gathers one report per cluster node into a single page. Each run sends
 * the report job to all nodes through a new ClusterManagementRemoteStub over the executor held by
 * the factory. It then appends each successful node's text in node-id order and collects the ids
 * of the nodes that failed into one message on the page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IModuleVersionReportAPI.ModuleMgmt;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The module version reports of every node of the cluster, one after the other by node id; the
 * nodes that did not answer are named in a message of the page.
 */
public class MVRClusterCommandFactory implements MVRCommandFactory
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final ClusterRemoteExecutor mExecutor;

    public MVRClusterCommandFactory(ClusterRemoteExecutor aExecutor)
    {
        mExecutor = aExecutor;
    }

    @Override
    public MVRCommand getGenerateMVRCommand()
    {
        // All the work is inside the lambda, so each executeCommand call asks the nodes again and
        // nothing is cached between calls.
        return () -> {
            JobInformation<NoInput, String> jobInfo = new JobInformation<>(MVRLocalNodeCommandFactory.GenerateMVRJob.class, new NoInput());
            jobInfo.setOperation(ModuleMgmt.generateModuleVersionReport);
            Map<String, ResultFromOneNode<String>> results = new ClusterManagementRemoteStub(mExecutor).executeOnAllNodes(jobInfo);
            StringBuilder contents = new StringBuilder();
            List<String> failedNodes = new ArrayList<>();
            // Copying into a TreeMap orders the nodes by the string order of their ids, so
            // "node10" comes before "node2".
            for (Map.Entry<String, ResultFromOneNode<String>> result : new TreeMap<>(results).entrySet())
            {
                if (result.getValue().isOperationSuccess())
                {
                    // Each report ends with a newline, which keeps the next node's "Node:" header
                    // on a line of its own.
                    contents.append(result.getValue().getResultObject()).append('\n');
                }
                else
                {
                    failedNodes.add(result.getKey());
                }
            }
            ClipboardPage page = MVRLocalNodeCommandFactory.createPage(contents.toString());
            if (!failedNodes.isEmpty())
            {
                // Failed ids are joined with ", ", so failed nodes b and d give "...node(s): b,
                // d"; the page still holds the reports that did arrive.
                page.addMessage(MVRCommand.FETCH_FAILED_MESSAGE + String.join(", ", failedNodes));
            }
            return page;
        };
    }
}
