package com.lanritec.platform.web.application;

import java.util.Optional;

/**
 * The AppAliasCache provides information about applications and corresponding aliases per tenant.
 */
public interface AppAliasCache
{

    /**
     * loads all applications and aliases into the map cache of different tenants
     */
    void loadApplications();

    /**
     * Returns the instance of Alias Info configured in the cache based on the alias name or application name if the alias
     * information exists, an empty Optional otherwise.
     * @param aliasOrAppName
     * @param tenantName tenant id
     */
    Optional<AppAliasInfo> getAliasInfo(String tenantName, String aliasOrAppName);

    /**
     * Invalidates the cache information by refreshing data from the database.
     * 
     * @param tenantName
     *            tenant id
     * @param pzInskey
     *            Format expected for example: "RULE-APPLICATION MyApp 01.01.01"
     */
    void invalidateAppAliasEntry(String tenantName, String pzInskey);
}
