package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.util.Iterator;

/**
 * This class is used to fetch the details of all the listeners running on the local node.
 */
public class RunningListenersOnLocalNodeCommand implements ListenerCommand
{

    private static final String VERSION = ModuleVersion.register("$Id$");

    static private final LogHelper oLog = new LogHelper(RunningListenersOnLocalNodeCommand.class);

    /**
     * Fetches listener state details of listeners of this local node using method getRunningListenersList() of this class
     * and returns them as a page list
     */
    @Override
    public ClipboardPage executeCommand()
    {
        return getRunningListenersList();
    }

    /**
     * Retrieves the running listeners information from all the filtered listener IDs (accessible listeners)
     * and returns a page with the listener running details
     * @return page whose pxResults holds one page per running listener
     */
    private ClipboardPage getRunningListenersList()
    {
        ClipboardPage runningListenersPage = ListenerManagementUtil.createBasePageListOfListenerClass();

        ClipboardProperty listenerListResults = runningListenersPage.getProperty("pxResults");
        // The listener state manager is asked for IDs once, and each state is then looked up by
        // ID, so a null or empty ID array gives a page with an empty pxResults.
        String stateIDs[] = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()). getListenerStateManager().getListenerStateIDs();

        if((stateIDs != null) && (stateIDs.length > 0))
        {
            // The tenant ID is resolved once and reused to filter every listener against its
            // tenant name.
            String tenantId = ListenerManagementUtil.getTenantId(isMTEnv);
            for(int idx = 0; idx < stateIDs.length; idx++)
            {
                ListenerState listenerState = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager().getListenerState(stateIDs[idx]);
                // Listeners the current tenant may not process are skipped rather than added to
                // the list.
                if(listenerState != null && ListenerManagementUtil.isListenerProcessingAllowed(tenantId, listenerState.getListenerTenantName()))
                {

                    // Initialize the listener page for UI display:
                    ClipboardPage pageToAppendToRunningListeners = getListenerPageToAddToPageList(listenerState);

                    listenerListResults.add(pageToAppendToRunningListeners);
                }
            }
        }
        return runningListenersPage;
    }

    /**
     * Builds the page of the given listener
     */
    private ClipboardPage getListenerPageToAddToPageList(ListenerState aListenerState)
    {
        return putPropertiesinResultPage(aListenerState);
    }

    /**
     * Method used to define listener properties to be displayed in the listener
     * page
     */
    private ClipboardPage putPropertiesinResultPage(ListenerState aListenerState)
    {
        ClipboardPage listTempPage = ClipboardPageFactory.acquire();
        String tenantName = aListenerState.getListenerTenantName();

        // set the class of the listener page
        listTempPage.getProperty("pxObjClass").setValue("Data-SystemOperations-ListenerManagement-ListenerInfo");
        // pyTenantName is set only in a multi-tenant environment and only when the listener has a
        // tenant name.
        if(isMTEnv&& tenantName != null)
        {
            listTempPage.putString("pyTenantName", tenantName);
        }
        listTempPage.putString("pyListenerID", aListenerState.getListenerStateId());
        listTempPage.putString("pyListenerName", getDisplayName(aListenerState));
        listTempPage.putString("pyListenerInsName", aListenerState.getListenerInsName());

        String status = aListenerState.getCurrentStateAsString();
        listTempPage.putString("pyStatus", status);

        // This assumes a non-empty status and keeps the first character as is while lower-casing
        // the rest, e.g. "RUNNING" becomes "Running".
        String displayStatus = status.charAt(0) + status.substring(1).toLowerCase();
        listTempPage.putString("pyDisplayStatus", displayStatus);

        String listenerClass = aListenerState.getListenerClass();
        listTempPage.putString("pyListenerClass", listenerClass);
        listTempPage.putString("pyListenerClassLabel", ListenerManagementUtil.getLabelForClass(listenerClass));
        listTempPage.putString("pyListenerJavaClass", aListenerState.getListenerJavaClass());

        listTempPage.getProperty("pyTimeStarted").setValue(aListenerState.getTimeStarted());

        // Last Access:
        listTempPage.getProperty("pyLastAccess").setValue(aListenerState.getAccessTime());

        // Last Error:
        listTempPage.getProperty("pyLastError").setValue(aListenerState.getErrorTime());

        // Last Request:
        listTempPage.getProperty("pyLastRequest").setValue(aListenerState.getRequestTime());
        listTempPage.putString("pyRequestCount", String.valueOf(aListenerState.getRequestCount()));

        // Pending Requests:
        listTempPage.putString("pyPendingRequestCount", String.valueOf(aListenerState.getPendingRequestCount()));

        listTempPage.putString("pyProcessedRequestCount", String.valueOf(aListenerState.getProcessedRequestCount()));

        listTempPage.putString("pyRequestProcessingTimeTotal", String.valueOf(aListenerState.getRequestProcessingTimeTotal()));

        listTempPage.putString("pyRecentRequestProcessingTimeAvg", String.valueOf(aListenerState.getRecentRequestProcessingTimeAvg()));

        listTempPage.putString("pyErrorCount", String.valueOf(aListenerState.getErrorCount()));

        // node the listener runs on
        listTempPage.putString("pyNodeId", oNode.getNodeUniqueID());

        // not selected by default
        listTempPage.putString("pyIsSelected", "false");

        return listTempPage;
    }

    /**
     * Get the listener display name
     */
    private String getDisplayName(ListenerState aListenerState)
    {
        String serverName = aListenerState.getServerName();
        String displayName = aListenerState.getListenerName();

        // A non-empty server name is prefixed with a dot, e.g. server "srv" and listener "L1" give
        // "srv.L1", and this assumes getServerName does not return null.
        if(serverName.length() > 0)
        {
            displayName = serverName + '.' + displayName;
        }

        return displayName;
    }

    /**
     * This method is used to create a page list of pages with the properties of the Running Listeners set
     */
    static ClipboardPage createRunningListenersPageListFromRemoteNodeResults
            (ResultFromOneNode<byte[]> aResultFromNode, ClipboardPage aRunningListenersPage)
    {
        ClipboardPageAPI tempPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();

        //
        // Form clipboard page from stream form that was retrieved by calling this method on remote node
        //
        try
        {
            tempPage.adoptStreamForm(aResultFromNode.getResultObject());
        }
        catch(InvalidStreamError e)
        {
            oLog.error(e.getMessage());
        }

        ClipboardProperty listenersListProperty = aRunningListenersPage.getProperty("pxResults");
        ClipboardProperty nextProp = tempPage.getProperty("pxResults");

        if(nextProp != null)
        {
            // copy each listener page of the remote node results
            for(Iterator iter = nextProp.iterator(); iter.hasNext();)
            {
                listenersListProperty.add(iter.next());
            }
        }

        return aRunningListenersPage;
    }

}
