/*
 * Starts one listener through the integration engine's listener state manager and returns a new
 * clipboard page that carries a message only when one is built from the manager's answer. The
 * listener class, name, server name and Java class all come from the job input given at
 * construction.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StartListenerJobInput;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a listener on this node; the page carries the error of each listener that did not start.
 */
public class StartListenerOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final StartListenerJobInput mJobInput;

    public StartListenerOnLocalNodeCommand(StartListenerJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        // The cast requires the integration engine to be a PRIntegrationEngineProvider; any other
        // type throws ClassCastException here.
        ListenerStateManager stateManager = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager();
        // The current thread's context goes with the job input values, and the returned map is
        // passed unchanged to getDetailedErrorMessagePerListener.
        Map<String, String> results = stateManager.startListener(ThreadContainer.get(), mJobInput.getListenerClass(),
                mJobInput.getListenerName(), mJobInput.getServerName(), mJobInput.getListenerJavaClass());
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        // A message is added only when getDetailedErrorMessagePerListener yields one; otherwise
        // the page comes back empty.
        getDetailedErrorMessagePerListener(results).ifPresent(resultPage::addMessage);
        return resultPage;
    }
}
