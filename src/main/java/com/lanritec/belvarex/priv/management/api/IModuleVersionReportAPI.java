/*
 * Declares calls that generate, download and clean up module version reports and that load classes
 * by pattern, with an enum that maps operations to privileges. generateModuleVersionReport returns
 * a ClipboardPage, and downloadModuleVersionReport fetches a report by file name as bytes. Every
 * constant needs the class administrator privilege, and every constant except manageModules adds
 * the cluster observer privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IModuleVersionReportAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IModuleVersionReportAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public ClipboardPage generateModuleVersionReport(String fileType);
    
    public PegaManagementBytesResult downloadModuleVersionReport(String fileName);
    
    /**
     * The include-comments flag is a String, not a boolean, so this signature does not fix its
     * accepted values.
     */
    public ClipboardPage loadClass(String sPattern, String sIncludeComments);
    
    /**
     * purgeTimeHrs is a plain int, so zero or negative values pass the signature; unlike the other
     * calls, this method has no same-named constant in ModuleMgmt.
     */
    public void cleanFilesOlderThan(String workPath, int purgeTimeHrs) ;
    
    public enum ModuleMgmt implements SystemOperation
    {
        manageModules("pzClassAdministrator"),
        generateModuleVersionReport("pzClassAdministrator", "pzClusterObserver"),
        downloadModuleVersionReport("pzClassAdministrator", "pzClusterObserver"),
        loadClass("pzClassAdministrator", "pzClusterObserver");
        
        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String MODULE_ADMIN_PRIVILEGE = "pzClassAdministrator";  
        
        ModuleMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }

        ModuleMgmt(String sPrivilegeName, String sClusterPrivilege) {
            mPrivilegeName = sPrivilegeName ;
            mClusterPrivilegeName = sClusterPrivilege ; 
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
