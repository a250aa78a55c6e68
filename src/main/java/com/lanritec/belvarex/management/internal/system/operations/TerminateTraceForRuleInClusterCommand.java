/*
 * Reuses the rule watch rack lookup and the terminate helper of
 * TerminateTraceForRuleOnLocalNodeCommand, so both commands remove a watch the same way. The
 * difference is that a missing watch yields an empty page here, where the local command reports
 * NO_TRACE_MESSAGE.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateTraceJobInput;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This node's part of ending the tracing of a rule in the whole cluster: the rule watch on this
 * node, if the rule is traced here, is removed. A node that does not trace the rule has nothing
 * to end and reports nothing, since a cluster trace need not run on every node.
 */
public class TerminateTraceForRuleInClusterCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final TerminateTraceJobInput mJobInput;

    public TerminateTraceForRuleInClusterCommand(TerminateTraceJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        String pzInsKey = mJobInput.getPzInsKey();
        TracerRuleWatch ruleWatch = TerminateTraceForRuleOnLocalNodeCommand.getRuleWatchRack().getRuleWatchForRule(pzInsKey);
        // A message is added only for a watch that exists and could not be removed; rule K traced
        // here whose removal returns false gives TERMINATION_FAILED_MESSAGE filled with K and
        // CURRENT_NODE_ID.
        if (ruleWatch != null && !TerminateTraceForRuleOnLocalNodeCommand.terminate(ruleWatch))
        {
            resultPage.addMessage(String.format(TerminateTraceForRuleOnLocalNodeCommand.TERMINATION_FAILED_MESSAGE, pzInsKey, CURRENT_NODE_ID));
        }
        return resultPage;
    }
}
