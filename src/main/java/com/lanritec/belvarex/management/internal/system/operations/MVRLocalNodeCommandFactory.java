/*
 * Builds the report for the node it runs on and shares that logic with the other factories.
 * generateReport makes the text and createPage wraps any text in a report page. GenerateMVRJob is
 * the job the remote and cluster factories send, and it calls generateReport on the node that runs
 * it.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * The module version report of this node: the modules registered with their versions, headed by
 * the node's id.
 */
public class MVRLocalNodeCommandFactory implements MVRCommandFactory
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    @Override
    public MVRCommand getGenerateMVRCommand()
    {
        // The report is made anew on each executeCommand call.
        return () -> createPage(generateReport());
    }

    /**
     * The report text of the node this runs on.
     */
    static String generateReport()
    {
        // The node container of the current session is cast to IPRNode to read its unique id.
        String nodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
        // A node with id "a1" gives "Node: a1" on the first line, followed by the module report.
        return "Node: " + nodeId + "\n" + ModuleVersion.report();
    }

    static ClipboardPage createPage(String aContents)
    {
        ClipboardPage page = ClipboardPageFactory.acquire();
        // Setting the object class makes the page one of the report class declared in MVRCommand.
        page.putString("pxObjClass", MVRCommand.MVR_CLASS);
        page.putString(MVRCommand.CONTENTS, aContents);
        return page;
    }

    /**
     * The job that makes the report on another node.
     */
    public static class GenerateMVRJob extends AbstractSystemOperationsJob<NoInput, String>
    {
        @Override
        public String invokeOperation(NoInput aJobInput)
        {
            return generateReport();
        }
    }
}
