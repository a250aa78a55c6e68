/*
 * Stops each listener named in the job input one at a time and gathers the failures into a map.
 * The map has the same shape the other listener commands get back from the manager, so
 * getDetailedErrorMessagePerListener can build the page's message from it. A listener that stops
 * leaves no entry.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopAndRestartListenerJobInput;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stops the given listeners of this node, by listener id; the page carries the error of each listener that did not stop.
 */
public class StopListenersOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final StopAndRestartListenerJobInput mJobInput;

    public StopListenersOnLocalNodeCommand(StopAndRestartListenerJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        ListenerStateManager stateManager = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager();
        // Stays empty when every stop answer is the empty string.
        Map<String, String> results = new HashMap<>();
        for (String listenerId : mJobInput.getListOfListeners())
        {
            // An empty answer means the listener was stopped; any other text is its error.
            String result = stateManager.stopListener(listenerId);
            // Because the literal comes first, a null answer counts as a failure and is stored
            // under the listener id instead of throwing.
            if (!"".equals(result))
            {
                // The overall failure text is stored under the shared OPERATION_ERROR_MESSAGE key
                // once per failing listener, and each later put overwrites it; with three failures
                // the map holds that key once plus three listener entries.
                results.put(ListenerStateManager.OPERATION_ERROR_MESSAGE, STOP_OPERATION_FAILED_MESSAGE);
                results.put(listenerId, result);
            }
        }
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        getDetailedErrorMessagePerListener(results).ifPresent(resultPage::addMessage);
        return resultPage;
    }
}
