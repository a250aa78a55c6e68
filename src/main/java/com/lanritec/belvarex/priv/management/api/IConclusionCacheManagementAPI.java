/*
 * Declares conclusion cache management calls and the enum that gives the privileges each call
 * requires. It also declares a Source enum that turns a free-form name into MEMORY or DATABASE.
 * The summary and clear calls return string results and the report returns bytes, each taking its
 * options as Strings. Every constant except manageConclusionCache also names a cluster privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import org.apache.commons.lang3.StringUtils;

public interface IConclusionCacheManagementAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IConclusionCacheManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    public PegaManagementStringResult getSummary(String sType);
    
    /**
     * sTruncateCount arrives as a String, so this signature does no numeric parsing or bounds
     * check.
     */
    public PegaManagementBytesResult getConclusionReport(String sType, String sTruncateCount, String flags);

    public PegaManagementStringResult clearByType(String sType, String sClearOption, String sClearValue);

    public PegaManagementStringResult clearAllTypes(String sClearOption, String sClearValue);
    
    /*
     * These are the actions for which we will block based on Java system operation privileges
     */
    public enum ConclusionCacheMgmt implements SystemOperation
    {
        manageConclusionCache("pzCacheObserver"), 
        getSummary("pzCacheObserver", "pzClusterObserver"), 
        getConclusionReport("pzCacheObserver", "pzClusterObserver"),
        clearByType("pzCacheAdministrator", "pzClusterAdministrator"),
        clearAllTypes("pzCacheAdministrator", "pzClusterAdministrator");

        String mPrivilegeName;
        String mClusterPrivilegeName;
        
        private static final String CACHE_ADMIN_PRIVILEGE = "pzCacheAdministrator";
        private static final String CACHE_OBSERVER_PRIVILEGE = "pzCacheObserver";

        /**
         * Leaves the cluster privilege null; only manageConclusionCache uses this constructor.
         */
        ConclusionCacheMgmt(String sPrivilegeName) {
            mPrivilegeName = sPrivilegeName;
            mClusterPrivilegeName = null ; 
        }
        
        ConclusionCacheMgmt(String sPrivilegeName, String sClusterPrivilege) {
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
    
    public enum Source
    {
        MEMORY, DATABASE;

        /**
         * Trims and upper-cases the name before matching constant names exactly. For example, "
         * memory " yields MEMORY, while null or blank input becomes "" and yields an absent
         * Optional instead of throwing.
         */
        public static Optional<Source> lookup(String sSourceName)
        {
            sSourceName = StringUtils.trimToEmpty(sSourceName).toUpperCase();
            // Guava's Enums.getIfPresent returns Optional.absent() for a name that matches no
            // constant, such as "DISK", so callers must check isPresent() before get().
            return Enums.getIfPresent(Source.class, sSourceName);
        }
    }
}
