/*
 * Restarts the listeners that match the listener type and Java class from the job input, through
 * the integration engine's listener state manager and limited to the tenant id from
 * ListenerManagementUtil. The outcome map goes to getDetailedErrorMessagePerListener, and a
 * message is added to the returned page only when it yields one.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RestartListenersByTypeJobInput;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Restarts the listeners of one listener type (class) and Java class on this node.
 */
public class RestartListenersByTypeOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Holds the type and class filter, read on each executeCommand, so the same command can run
     * again with the same filter.
     */
    private final RestartListenersByTypeJobInput mJobInput;

    public RestartListenersByTypeOnLocalNodeCommand(RestartListenersByTypeJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        ListenerStateManager stateManager = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager();
        Map<String, String> results = stateManager.restartListenerType(mJobInput.getListenerType(), mJobInput.getListenerClass(),
                ListenerManagementUtil.getTenantId(isMTEnv));
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        // The returned page carries nothing but this optional message.
        getDetailedErrorMessagePerListener(results).ifPresent(resultPage::addMessage);
        return resultPage;
    }
}
