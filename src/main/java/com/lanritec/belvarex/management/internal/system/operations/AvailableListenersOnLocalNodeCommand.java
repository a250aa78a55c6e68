/*
 * Builds a clipboard page listing service listeners that are not blocked, optionally only those
 * enabled on this node. executeCommand calls getAvailableListenersList, which gets identifier
 * strings of the form Class:Name.Server(JavaClass) from getAvailableListeners. It parses each
 * string back into fields with getListenerDataMap and adds a ListenerInfo page to pxResults.
 * getAvailableListeners walks the service types, applies the JMS and MQ poller settings, and hands
 * each listener class to getListForClass for filtering. The flag set in the constructor controls
 * both the node filter and whether pyNodeId is set on each result.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts all listeners that are not blocked, optionally only those enabled on the local node.
 *
 */
public class AvailableListenersOnLocalNodeCommand implements ListenerCommand {
    private static final String VERSION = ModuleVersion.register("$Id$");
	private static final LogHelper oLog = new LogHelper(AvailableListenersOnLocalNodeCommand.class);

    /** Determines whether only blocked listeners are skipped (false) or also those not enabled on this node (true). */
    private boolean checkIfLstnrEnabled;
    
    /**
     * Default constructor.
     */
    public AvailableListenersOnLocalNodeCommand() {/*intentionally empty*/}
    

    /**
     * 
     * @param checkIfLstnrEnabled determines whether only blocked listeners are skipped (false) or also those not enabled on this node (true).
     */
    public AvailableListenersOnLocalNodeCommand(boolean checkIfLstnrEnabled) {
        this.checkIfLstnrEnabled = checkIfLstnrEnabled;
    }

    @Override
    public ClipboardPage executeCommand() {
    	return getAvailableListenersList();
    }
    
    
    /**
     * Listener data is carried between steps as identifier strings, so each one is encoded by
     * getListForClass and decoded again here before its fields reach the result page.
     */
    private ClipboardPage getAvailableListenersList() { 
        ClipboardPage availableListenersPage = ListenerManagementUtil.createBasePageListOfListenerClass();
        ClipboardProperty listenerListResults = availableListenersPage.getProperty("pxResults");
        
        // The tenant id passed on depends on isMTEnv, so the tenant filtering in getListForClass
        // applies only in a multi-tenant environment.
        List availlist = AvailableListenersOnLocalNodeCommand.getAvailableListeners(ListenerManagementUtil.getTenantId(isMTEnv), checkIfLstnrEnabled);
        int initialSize = availlist.size();
        for(int i=0; i<initialSize; i++) {
            ClipboardPage listTempPage = ClipboardPageFactory.acquire();
            listTempPage.getProperty("pxObjClass").setValue("Data-SystemOperations-ListenerManagement-ListenerInfo");
            String listenerId = (String)availlist.get(i);
            // Only the first ')' is used when parsing, so a tenant suffix such as "[T]" added in
            // multi-tenant mode is dropped and never reaches the result page.
            HashMap<String, String> listenerData = AvailableListenersOnLocalNodeCommand.getListenerDataMap(listenerId);

            listTempPage.putString("pyListenerName", listenerData.get("pyListenerName"));
            String listenerClass = listenerData.get("pyListenerClass");
            listTempPage.putString("pyListenerClass", listenerClass);
            listTempPage.putString("pyServerName", listenerData.get("pyServerName"));
            listTempPage.putString("pyListenerJavaClass", listenerData.get("pyListenerJavaClass"));
            listTempPage.putString("pyListenerClassLabel", ListenerManagementUtil.getLabelForClass(listenerClass));
            // With the node filter on, every entry is known to be enabled here, so the current
            // node id can be stamped on each result; without it no node is claimed.
            if (checkIfLstnrEnabled) listTempPage.putString("pyNodeId", ListenerCommand.CURRENT_NODE_ID);
            listenerListResults.add(listTempPage);    		
        }
        return availableListenersPage;
    }
    
    
    /**
     * getAvailableListeners - Return a list of all listeners that are not blocked.
     * 
     * @return A list of strings containing listener info of the form:
     * 
     * ClassName:ListenerName.ServerName(JavaClass)
     * 
     */
    public static List getAvailableListeners(String aTenantName) {
        
        // Uses false for the node flag, so only blocked listeners are excluded.
        return AvailableListenersOnLocalNodeCommand.getAvailableListeners(aTenantName, false);
    }

    public static List getAvailableListeners(String aTenantName, boolean checkIfLstnrEnabled) {

        String thisNode = PREngineProvider.getSession().getThisNode();
        List availableListenerList = new ArrayList();
        PRThread prThread = ThreadContainer.get();
        
        // Without a thread context no service types can be browsed, and an empty list is returned.
        if (prThread != null)
        {
            ClipboardProperty serviceTypes = 
                ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).browseServiceTypes(prThread);
            int svcTypeCount = 0;
            // A null result from browseServiceTypes leaves the count at 0, so the loop below does
            // not run.
            if(serviceTypes != null)
            {
                svcTypeCount = serviceTypes.size();
            }

            String listenerClass = null;
            String javaClassName = null;
            
            // Indexing runs from 1 to size inclusive, matching the 1-based page access used by
            // getPageValue.
            for(int i=1;i<=svcTypeCount;i++)
            {
                ClipboardPage thePage = serviceTypes.getPageValue(i);
                listenerClass = thePage.getString("pyListenerClass");
                    
                // Service types without a listener class have no listeners to list and are
                // skipped.
                if (listenerClass.length() != 0)
                {
                    javaClassName = thePage.getString("pyListenerJavaClass");
                    
                    if (javaClassName.endsWith("JMSListener"))
                    {
                    	if (ListenerCommand.isInEtier()) {
                    		boolean usePollers = 
                    			PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initjms/pollers", false);
                    	
        					if (usePollers)
                    		{
                    			ArrayList list = 
                    				getListForClass(prThread,listenerClass,javaClassName,thisNode,aTenantName,checkIfLstnrEnabled);
                    			availableListenerList.addAll(list);
                    		}
                            listenerClass = "Data-Admin-Connect-JMSMDBListener";
                    	}
                    }
                    
                    if (javaClassName.endsWith("MQListener"))
                    {
                    	if (ListenerCommand.isInEtier()) {
                    		boolean usePollers = 
                    			PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initMQ/pollers", false);
                    	
        					// For MQ in the E-tier with pollers disabled, the whole type is
        					// skipped. Outside the E-tier, MQ listeners are always listed.
        					if (!usePollers) continue;
                    	}
                    }
                    
                    ArrayList list = getListForClass(prThread,listenerClass,javaClassName,thisNode,aTenantName,checkIfLstnrEnabled);
                    availableListenerList.addAll(list);
                }
            }
        }
        return availableListenerList;
    }
    
    private static ArrayList getListForClass(PRThread aThread, String aListenerClass ,String aJavaClassName, String aNode, String aTenantName, boolean checkIfLstnrEnabled)
    {
        ArrayList returnList = new ArrayList();
        String thisNode = PREngineProvider.getSession().getThisNode();
          
          List<ClipboardPage> list =                                    
              (
        		  (PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).
        		  browseListeners(aListenerClass,aThread
          );
          
          Iterator iter = list.iterator();
          while(iter.hasNext())
          {
              String listenerName = null;
              String serverName = null;
              String tenantName = null;
              ClipboardPage listenerPage = (ClipboardPage)iter.next();
              listenerName = listenerPage.getString("pyListenerName");
              serverName = listenerPage.getString("pyServerName");
              
              // The tenant name is resolved before the blocked and enabled checks, but it is only
              // used when building a multi-tenant entry.
              if (isMTEnv)
              {
                  String tenantID = ((ClipboardPageAPI)listenerPage).getTenantId();
                  // A listener page without a tenant id is looked up under the "shared" key. If no
                  // info is found, tenantName stays null.
                  ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantID ==  null ? "shared" : tenantID);
                  if (tenantInfo != null) tenantName = tenantInfo.getTenantName();
              }
              
              // Blocked listeners are excluded in every mode. The enabled check below applies only
              // when the flag is set, and it tests pyListenerNodes against this node.
              if (((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).isListenerBlocked(listenerPage)) continue;
              
              if (checkIfLstnrEnabled && !((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).isListenerEnabled(listenerPage.getProperty("pyListenerNodes"),thisNode)) continue;

              // For example, class C, name L, server S and Java class J give "C:L.S(J)".
              // getListenerDataMap depends on this exact layout.
              String theListener = aListenerClass + ":" + listenerName + "." + serverName + "(" + aJavaClassName +")";             
              if (isMTEnv)
              {
                  // In multi-tenant mode, a listener is added only if processing is allowed for
                  // the requested tenant, and its tenant is appended, as in "C:L.S(J)[T]".
                  if (ListenerManagementUtil.isListenerProcessingAllowed(aTenantName, tenantName))
                  {
                      theListener += "[" + tenantName +"]";
                      returnList.add(theListener);
                  }
              } else returnList.add(theListener);   
              
          }
      return returnList;
    }
    
    /**
     * The identifier is split at the first ':', first '.', first '(' and first ')'. For
     * "C:L.S(J)[T]" this gives class C, name L, server S and Java class J. A '.' inside the
     * listener name would move part of the name into the server field.
     */
    public static HashMap<String, String> getListenerDataMap(String aListenerID) {
    	HashMap<String, String> listenerData = new HashMap<String, String>();
    	try {
			int cPos = aListenerID.indexOf(":");
			int dPos = aListenerID.indexOf(".");
			int spPos = aListenerID.indexOf("(");
			int epPos = aListenerID.indexOf(")");

			// All four substrings are taken before any put. If a delimiter is missing or out of
			// order, substring throws, and the map is returned empty.
			String listenerClass = aListenerID.substring(0, cPos);
			String listenerName = aListenerID.substring(cPos + 1, dPos);
			String serverName = aListenerID.substring(dPos + 1, spPos);
			String listenerJavaClass = aListenerID.substring(spPos + 1, epPos);

			listenerData.put("pyListenerClass", listenerClass);
			listenerData.put("pyListenerName", listenerName);
			listenerData.put("pyServerName", serverName);
			listenerData.put("pyListenerJavaClass", listenerJavaClass);
    	} catch(Exception e) {
    		// Parse failures are only logged at debug level, so callers must cope with an empty
    		// map rather than an exception.
    		oLog.debug(e.getMessage());
    	}
    	
    	return listenerData;
    }
}
