/*
 * Builds a clipboard list of the listener types known on the local node. It starts from the base
 * listener-class page list, asks the integration engine for the service types, and adds a result
 * page for each type that names a listener class. Each page holds the listener class, its label
 * and the listener Java class under the constant names it uses. Without a current thread it
 * returns the base list with no results added.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * Lists the listener types (listener class, its label and Java class) of the service types known
 * on this node.
 */
public class AvailableListenerTypesOnLocalNodeCommand implements ListenerCommand
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    @Override
    public ClipboardPage executeCommand()
    {
        ClipboardPage listenerTypesPage = ListenerManagementUtil.createBasePageListOfListenerClass();
        ClipboardProperty results = listenerTypesPage.getProperty("pxResults");

        PRThread prThread = ThreadContainer.get();
        // Without a thread the service types cannot be browsed, so the base list is returned as it
        // is.
        if (prThread == null)
        {
            return listenerTypesPage;
        }
        ClipboardProperty serviceTypes = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).browseServiceTypes(prThread);
        // A null service type list counts as zero, and the pages are indexed from 1.
        int svcTypeCount = serviceTypes == null ? 0 : serviceTypes.size();
        for (int i = 1; i <= svcTypeCount; i++)
        {
            ClipboardPage serviceType = serviceTypes.getPageValue(i);
            String listenerClass = serviceType.getString("pyListenerClass");
            // Service types without a listener (SOAP, HTTP, ...) are not listener types.
            if (listenerClass.length() == 0)
            {
                continue;
            }
            ClipboardPage typePage = ClipboardPageFactory.acquire();
            // The object class is set through the property, so each added page carries the class
            // named by LISTENER_CLASS_NAME.
            typePage.getProperty("pxObjClass").setValue(LISTENER_CLASS_NAME);
            typePage.putString(REMOTE_LISTENER_CLASS, listenerClass);
            // The label is looked up from the listener class, so a service type with listener
            // class X gives a page holding X, the label for X and the type's pyListenerJavaClass.
            typePage.putString(REMOTE_LISTENER_CLASS_LABEL, ListenerManagementUtil.getLabelForClass(listenerClass));
            typePage.putString(REMOTE_LISTENER_JAVA_CLASS, serviceType.getString("pyListenerJavaClass"));
            results.add(typePage);
        }
        return listenerTypesPage;
    }
}
