/*
 * Declares a single thread dump call that returns bytes for an instance key, guarded by one enum
 * constant that needs the system info observer privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IDiagnosticsAPI
{
    
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IDiagnosticsAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public PegaManagementBytesResult getThreadDump(String instanceKey);

    public enum DiagnosticMgmt implements SystemOperation
    {
        getThreadDump("pzSystemInfoObserver");        

        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String SYSINFO_OBSERVER = "pzSystemInfoObserver";

        /**
         * The only constructor stores its argument as the privilege name and always leaves the
         * cluster privilege null, so getClusterPrivilegeName returns null for getThreadDump.
         */
        DiagnosticMgmt(String headerName) {
            mPrivilegeName = headerName;
            mClusterPrivilegeName = null ; 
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
