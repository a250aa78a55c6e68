/*
 * Declares listener management calls that work on clipboard pages, plus an enum that maps each
 * operation name to a required privilege and, for most, a cluster privilege. Listeners are chosen
 * either by an explicit ClipboardPage list (stopListeners, restartListeners) or by a pzInsKey with
 * an optional type and name. Each call returns its result as a ClipboardPage. Constants built with
 * two strings carry both privileges, and the rest have a null cluster privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IListenerManagementAPI
{

    public static final String VERSION = ModuleVersion.register("$Id: IListenerManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    /**
     * This is the only method here that takes the caller's PRThread and declares the checked
     * DatabaseException, so callers must handle that failure.
     */
    void addListenersForNodeType(PRThread thread, String pzInsKey, ClipboardProperty nodeListeners) throws DatabaseException;
    
    ClipboardPage getAvailableListeners();
    
    ClipboardPage getAvailableListenerTypes();

    ClipboardPage getRunningListeners(String pzInsKey);
    
    ClipboardPage stopListeners(ClipboardPage listenerList);
    
    ClipboardPage stopAllListeners(String pzInsKey);
    
    ClipboardPage stopListenersByType(String pzInsKey, String sListenerType );
    
    /**
     * Host and port are passed as Strings, so this signature does no parsing or range check of the
     * port.
     */
    ClipboardPage startListener(String pzInsKey, String sListenerType, String sListenerName, String sHost, String sPort);
    
    ClipboardPage restartListeners(ClipboardPage listenerList);
    
    ClipboardPage restartListenersByType(String pzInsKey, String sListenerType, String sServiceName);
    
    ClipboardPage restartAllListeners(String pzInsKey);
    
    ClipboardPage getPzInsKeyOfSeviceForListener(String sListenerName, String sListenerType);
    
    ClipboardPage terminateTraceForServiceOnNode(String serviceKey, String serviceName);
    
    ClipboardPage terminateTraceForServiceInCluster(String serviceName);
    
    public enum ListenerMgmt implements SystemOperation
    {
        /**
         * Stop, start and restart constants pair the listener administrator privilege with the
         * cluster administrator privilege, while read constants pair the observer privilege with
         * the cluster observer privilege.
         */
        manageListeners("pzListenerObserver", "pzClusterObserver"),
        addListenersForNodeType("pzListenerObserver"),
        getAvailableListeners("pzListenerObserver", "pzClusterObserver"),
        getAvailableListenerTypes("pzListenerObserver"),
        getRunningListeners("pzListenerObserver", "pzClusterObserver"),
        stopListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        stopAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        stopListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
        startListener("pzListenerAdministrator", "pzClusterAdministrator"),
        restartListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        restartListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
        restartAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
        /**
         * Tracing on a single node carries no cluster privilege, whereas the InCluster constants
         * below add the cluster administrator privilege.
         */
        traceServiceOnNode("pzListenerAdministrator"),
        terminateTraceForServiceOnNode("pzListenerAdministrator"),
        traceServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
        terminateTraceForServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
        getPzInsKeyOfSeviceForListener("pzListenerObserver");
        
        /**
         * This is the required privilege for the operation; it is never null here because every
         * constant passes a literal first argument.
         */
        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String LISTENER_ADMIN_PRIVILEGE = "pzListenerAdministrator";
        private static final String LISTENER_OBSERVER_PRIVILEGE = "pzListenerObserver";
        
        /**
         * Used by constants given one string, so getClusterPrivilegeName returns null for them.
         */
        ListenerMgmt(String sPrivilegeName)
        {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null;
        }
        
        ListenerMgmt(String sPrivilegeName, String sClusterPrivilege)
        {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = sClusterPrivilege;
        }
        
        public String getPrivilegeName()
        {
            return mPrivilegeName;
        }
        
        public String getClusterPrivilegeName()
        {
            return mClusterPrivilegeName;
        }
    }
}
