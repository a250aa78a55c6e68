/*
 * Looks up this node's state for one listener and opens the listener's instance from the database
 * by its class and instance name. It then copies the service package, class and method onto a
 * fresh page and adds a key built through getServiceRuleClass. When the state or the instance is
 * missing, it returns early with a message on the page instead of throwing.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ListenerIdJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Finds the service rule that a listener running on this node hands its requests to, so that the
 * service can be traced: the listener's instance names the service by package, class and method,
 * the three parts of a service rule's key. The page carries those and the service rule's
 * pzInsKey, or a message when the listener or its instance is not found.
 */
public class FetchServiceForListenerOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final String LISTENER_CLASS_PREFIX = "Data-Admin-Connect-";
    private static final String LISTENER_CLASS_SUFFIX = "Listener";
    private static final String SERVICE_RULE_CLASS_PREFIX = "Rule-Service-";

    /**
     * Supplies only the listener id; it is set once by the constructor.
     */
    private final ListenerIdJobInput mJobInput;

    public FetchServiceForListenerOnLocalNodeCommand(ListenerIdJobInput aJobInput)
    {
        mJobInput = aJobInput;
    }

    @Override
    public ClipboardPage executeCommand()
    {
        ClipboardPage resultPage = ClipboardPageFactory.acquire();
        String listenerId = mJobInput.getListenerId();
        // The state is looked up on this node only; null means the listener is not running here.
        ListenerState listenerState = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager().getListenerState(listenerId);
        if (listenerState == null)
        {
            resultPage.addMessage(String.format("Listener %s is not running on node %s", listenerId, CURRENT_NODE_ID));
            return resultPage;
        }
        String listenerClass = listenerState.getListenerClass();
        ClipboardPage listenerPage;
        try
        {
            // The instance key is the listener class and the instance name, both uppercased and
            // joined by a space. A DatabaseException is logged and then treated like a missing
            // instance, so the caller still gets a page back.
            listenerPage = ThreadContainer.get().getDatabase().open(listenerClass.toUpperCase() + " " + listenerState.getListenerInsName().toUpperCase(), false);
        }
        catch (DatabaseException e)
        {
            oLog.error(e.getMessage());
            listenerPage = null;
        }
        if (listenerPage == null)
        {
            resultPage.addMessage(String.format("Instance of listener %s not found", listenerState.getListenerInsName()));
            return resultPage;
        }
        String servicePackage = listenerPage.getString("pyServicePackage");
        String serviceClass = listenerPage.getString("pyServiceClass");
        String serviceMethod = listenerPage.getString("pyServiceMethod");
        resultPage.putString("pyServicePackage", servicePackage);
        resultPage.putString("pyServiceClass", serviceClass);
        resultPage.putString("pyServiceMethod", serviceMethod);
        // The whole key is uppercased after joining. For listener class
        // Data-Admin-Connect-FileListener with package Pkg, class Cls and method Run, the key is
        // "RULE-SERVICE-FILE PKG CLS RUN".
        resultPage.putString("pzInsKey", (getServiceRuleClass(listenerClass) + " " + servicePackage + " " + serviceClass + " " + serviceMethod).toUpperCase());
        return resultPage;
    }

    /**
     * Data-Admin-Connect-FileListener serves Rule-Service-File, EmailListener Rule-Service-Email,
     * JMSListener Rule-Service-JMS, MQListener Rule-Service-MQ.
     */
    static String getServiceRuleClass(String aListenerClass)
    {
        // Each affix is removed only where it is present, so a class without them keeps its full
        // name: "Custom" becomes "Rule-Service-Custom".
        String type = aListenerClass;
        if (type.startsWith(LISTENER_CLASS_PREFIX))
        {
            type = type.substring(LISTENER_CLASS_PREFIX.length());
        }
        if (type.endsWith(LISTENER_CLASS_SUFFIX))
        {
            type = type.substring(0, type.length() - LISTENER_CLASS_SUFFIX.length());
        }
        return SERVICE_RULE_CLASS_PREFIX + type;
    }
}
