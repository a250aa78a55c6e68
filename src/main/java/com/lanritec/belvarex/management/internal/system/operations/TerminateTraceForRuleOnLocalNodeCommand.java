/*
 * Looks up the rule watch for the job input's pzInsKey in the monitor's tracer rule watch rack and
 * removes it by its client requestor id. The result page is empty on success, or carries one
 * message: NO_TRACE_MESSAGE when no watch exists, or TERMINATION_FAILED_MESSAGE when removal
 * returns false. The two static helpers are package-visible and shared with the cluster-wide
 * command.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateTraceJobInput;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Ends the tracing of a rule (a service, by its pzInsKey) on this node: the rule watch and the
 * tracer sessions of the client that started it.
 */
public class TerminateTraceForRuleOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Both templates take the pzInsKey, then the node id; key K on node N gives: No trace is
     * running for "K" on node N.
     */
    static final String NO_TRACE_MESSAGE = "No trace is running for \"%s\" on node %s";
    static final String TERMINATION_FAILED_MESSAGE = "Failed to terminate the trace for \"%s\" on node %s";

    private final TerminateTraceJobInput mJobInput;

    public TerminateTraceForRuleOnLocalNodeCommand(TerminateTraceJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        String pzInsKey = mJobInput.getPzInsKey();
        TracerRuleWatch ruleWatch = getRuleWatchRack().getRuleWatchForRule(pzInsKey);
        if (ruleWatch == null)
        {
            resultPage.addMessage(String.format(NO_TRACE_MESSAGE, pzInsKey, CURRENT_NODE_ID));
        }
        else if (!terminate(ruleWatch))
        {
            resultPage.addMessage(String.format(TERMINATION_FAILED_MESSAGE, pzInsKey, CURRENT_NODE_ID));
        }
        return resultPage;
    }

    /**
     * The rack is fetched from the engine provider on every call, so the lookup and the removal
     * each ask for it separately.
     */
    static TracerRuleWatchRack getRuleWatchRack()
    {
        return PREngineProvider.getMon().getTracerRuleWatchRack();
    }

    /**
     * The watch is removed through its client, which also ends that client's tracer sessions.
     */
    static boolean terminate(TracerRuleWatch aRuleWatch)
    {
        // Returns whatever removeWatchByClient reports; the callers add TERMINATION_FAILED_MESSAGE
        // when it is false.
        return getRuleWatchRack().removeWatchByClient(aRuleWatch.getClientRequestorId());
    }
}
