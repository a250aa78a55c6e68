/*
 * Keeps a per-tenant, in-memory index from lowercased keys to application info, built from rows
 * that the loader fetches from the database. loadResultsIntoMap is the one path that fills it:
 * each row goes under its tenant into two maps, one keyed by the alias configured on the
 * application and one keyed by an identifier derived from the application name, and conflicts are
 * logged before the row is inserted. getAliasInfo reads both maps and prefers configured aliases.
 * invalidateAppAliasEntry drops one application's entries for a tenant and refills them from a
 * fresh query. Both map levels are concurrent, so lookups can run while entries are being
 * replaced.
 */
package com.lanritec.platform.web.application;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/*
 * This class takes care of prerequisites for the functioning of alias URL's.
 * 1. Caching of applications list with their aliases per tenant.
 * 2. Getting the Application for which the request has to be routed.
 */

public class AppAliasCacheImpl implements AppAliasCache
{
    /* The VERSION of the module */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String SPACE = " ";
    /**
     * Application names made only of letters, digits, dots and underscores keep their text as the
     * derived identifier; any other name is Base64-encoded first.
     */
    private static final String APPNAME_REGEX_PATTERN = "[._A-Za-z0-9]*";
    /**
     * Stripped from the identifier after any encoding, so dots, underscores and the Base64
     * characters '+', '/' and '=' never appear in a derived key.
     */
    private static final String NON_ALPHANUMERIC_REGEX_PATTERN = "[^A-Za-z0-9]";

    @VisibleForTesting
    private             LogHelper oLog                                     = new LogHelper(AppAliasCacheImpl.class);
    private    final PRSessionProviderForModules prSessionProvider;

    private AppAliasCacheLoader loader;
    /**
     * Maps lowercased tenant name to lowercased configured URL alias to info; only rows with a
     * non-blank alias land here.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AppAliasInfo>> allTenantsAliasWithAppInfoWithAliasDefined;
    /**
     * Maps lowercased tenant name to the identifier derived from the application name to info;
     * every row whose tenant resolves lands here.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AppAliasInfo>> allTenantsAliasWithAppInfoWithAliasAbsent;

    @Inject
    public AppAliasCacheImpl(AppAliasCacheLoader loader, PRSessionProviderForModules prSessionProvider)
    {
        this.loader = loader;
        this.prSessionProvider = prSessionProvider;
        // Both maps start empty, so every lookup returns an empty Optional until loadApplications
        // or an invalidation has loaded rows for that tenant.
        this.allTenantsAliasWithAppInfoWithAliasDefined = new ConcurrentHashMap<>();
        this.allTenantsAliasWithAppInfoWithAliasAbsent = new ConcurrentHashMap<>();
    }

    /**
     * loads all applications and aliases into the map cache of different tenants
     */
    @Override
    public void loadApplications() {
        // Adds to the current maps without clearing them, so a second call replaces existing keys
        // in place but keeps any key whose row is gone.
        loadResultsIntoMap(loader.fetchAppsWithAliases());

    }

    private void loadResultsIntoMap(List<ClipboardPageAPI> results)
    {
        results.forEach(result -> {
            // Rows whose tenant hash has no entry in the tenant cache are skipped without a log
            // message.
            Optional<ITenantInformation> tenantInfo = getTenantNameFromHash(result);
            tenantInfo.ifPresent(info ->
                                 {
                                     // Tenant, application name and alias are lowercased so that
                                     // lookups are case-insensitive; the derived identifier is
                                     // built from the lowercased name.
                                     String tenantId = info.getTenantName().toLowerCase();
                                     String applicationName = result.getString("pyProductName").toLowerCase();
                                     boolean isConstellationApp = Boolean.parseBoolean(result.getString("pyIsConstellationApp"));
                                     boolean isDxAPIAllowed     = Boolean.parseBoolean(result.getString("pxUseDXAPI"));
                                     String appAlias = result.getString("pyProductAlias").toLowerCase();
                                     String appAliasDerivedFromApplicationName = sanitizeAppNameToAlias(applicationName);

                                     // Both inner maps are created together on a tenant's first
                                     // row, which getAliasInfo relies on when it treats a missing
                                     // one as an unknown tenant.
                                     allTenantsAliasWithAppInfoWithAliasDefined.computeIfAbsent(tenantId, key -> new ConcurrentHashMap<>());
                                     allTenantsAliasWithAppInfoWithAliasAbsent.computeIfAbsent(tenantId, key -> new ConcurrentHashMap<>());

                                     ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasDefined = allTenantsAliasWithAppInfoWithAliasDefined.get(tenantId);
                                     ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasAbsent = allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantId);

                                     // Runs before this row is inserted, so it compares against
                                     // rows loaded earlier, including earlier versions of the same
                                     // application.
                                     warnIfSameAliasDefinedForAnotherApp(appCacheWithAliasDefined, appCacheWithAliasAbsent, applicationName, appAlias, appAliasDerivedFromApplicationName);

                                     // When the key already exists, for example from another
                                     // version of the same application, the entry is replaced with
                                     // this row's data but the DX API flag is ORed, so one version
                                     // with pxUseDXAPI true keeps it true; computeIfAbsent then
                                     // fires only for new keys.
                                     appCacheWithAliasAbsent.computeIfPresent(appAliasDerivedFromApplicationName, (alias, existinAliasInfo) -> new AppAliasInfoImpl(applicationName, appAliasDerivedFromApplicationName, isConstellationApp, isDxAPIAllowed || existinAliasInfo.isDxAPIAllowed())); // used for updating the flag to enable PyUseDXAPI
                                     appCacheWithAliasAbsent.computeIfAbsent(appAliasDerivedFromApplicationName, (alias) -> new AppAliasInfoImpl(applicationName, appAliasDerivedFromApplicationName, isConstellationApp, isDxAPIAllowed));

                                     // Blank aliases are not indexed, so such an application is
                                     // reachable only through its derived identifier.
                                     if (StringUtils.isNotBlank(appAlias))
                                     {
                                         appCacheWithAliasDefined.computeIfPresent(appAlias, (alias, existinAliasInfo) -> new AppAliasInfoImpl(applicationName, appAlias, isConstellationApp, isDxAPIAllowed || existinAliasInfo.isDxAPIAllowed())); // used for updating the flag to enable PyUseDXAPI
                                         appCacheWithAliasDefined.computeIfAbsent(appAlias, (alias) -> new AppAliasInfoImpl(applicationName, appAlias, isConstellationApp, isDxAPIAllowed));
                                     }
                                 });
        });
        if (oLog.isTraceEnabled())
        {
            oLog.trace("All entries in alias vs app mapping with aliases defined: %s", allTenantsAliasWithAppInfoWithAliasDefined);
            oLog.trace("All entries in alias vs app mapping with aliases derived: %s", allTenantsAliasWithAppInfoWithAliasAbsent);
        }
    }

    /**
     * Only logs, and the caller inserts regardless, so on a clash the later row replaces the
     * earlier entry under that key. The first and third checks warn without comparing application
     * names; the second and fourth warn only when the names differ, ignoring case.
     */
    private void warnIfSameAliasDefinedForAnotherApp(ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasDefined,
                                                     ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasAbsent, String applicationName,
                                                     String appAlias, String appAliasDerivedFromApplicationName)
    {
        if (appCacheWithAliasDefined.containsKey(appAliasDerivedFromApplicationName))
        {
            AppAliasInfo existingAliasMapInfo = appCacheWithAliasDefined.get(appAliasDerivedFromApplicationName);
            oLog.warnForced("The app identifier '%s' of application '%s' conflicts with URL alias '%s' of another application '%s'.", appAliasDerivedFromApplicationName, applicationName, existingAliasMapInfo.getAliasName(), existingAliasMapInfo.getApplicationName());
        }
        if (appCacheWithAliasAbsent.containsKey(appAliasDerivedFromApplicationName))
        {
            AppAliasInfo existingAliasMapInfo = appCacheWithAliasAbsent.get(appAliasDerivedFromApplicationName);
            if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName()))
            {
                oLog.warnForced("The app identifier '%s' of application '%s' conflicts with app identifier '%s' of another application '%s'.", appAliasDerivedFromApplicationName, applicationName, existingAliasMapInfo.getAliasName(), existingAliasMapInfo.getApplicationName());
            }
        }
        if (!appAlias.isEmpty())
        {
            if (appCacheWithAliasAbsent.containsKey(appAlias))
            {
                AppAliasInfo existingAliasMapInfo = appCacheWithAliasAbsent.get(appAlias);
                oLog.warnForced("The URL alias '%s' of application '%s' conflicts with app identifier '%s' of another application '%s'.", appAlias, applicationName, existingAliasMapInfo.getAliasName(), existingAliasMapInfo.getApplicationName());
            }
            if (appCacheWithAliasDefined.containsKey(appAlias))
            {
                AppAliasInfo existingAliasMapInfo = appCacheWithAliasDefined.get(appAlias);
                if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName()))
                {
                    oLog.warnForced("The URL alias '%s' of application '%s' conflicts with URL alias '%s' of another application '%s'.", appAlias, applicationName, existingAliasMapInfo.getAliasName(), existingAliasMapInfo.getApplicationName());
                }
            }
        }
    }

    private Optional<ITenantInformation> getTenantNameFromHash(ClipboardPageAPI result)
    {
        // A blank tenant id on the row is looked up as the 'shared' hash, and an unknown hash
        // yields an empty Optional instead of null.
        String tenantHash = StringUtils.isBlank(result.getTenantId()) ? "shared" : result.getTenantId();
        ITenantInformation tenantInformation = prSessionProvider.getTenantInformationCache().getInfoFromHash(tenantHash);
        return Optional.ofNullable(tenantInformation);
    }

    /**
     * Sanitizes the application name to alphanumeric-only value which is then used as its alias.
     *
     * @param applicationName The application name
     * @return The sanitized alias name for the given application name.
     */
    private String sanitizeAppNameToAlias(String applicationName)
    {
        // Example: 'my.app_1' matches and becomes 'myapp1'. 'my app' does not match, so it becomes
        // 'bXkgYXBw' and keeps that mixed case, which is why getAliasInfo also tries the key
        // without lowercasing it.
        if (!applicationName.matches(APPNAME_REGEX_PATTERN))
        {
            applicationName = Base64.getEncoder().encodeToString(applicationName.getBytes(StandardCharsets.UTF_8));
        }

        return applicationName.replaceAll(NON_ALPHANUMERIC_REGEX_PATTERN, "");
    }

    /**
     * Returns the instance of Alias Info configured in the cache based on the alias name or application name if the alias
     * information exists, an empty Optional otherwise.
     * @param aliasOrAppName
     */
    @Override
    public Optional<AppAliasInfo> getAliasInfo(String tenantName, String aliasOrAppName)
    {
        // Matched lowercased because keys were stored from the lowercased tenant name; tenantName
        // must not be null.
        String tenantNameLowercase = tenantName.toLowerCase();
        if (StringUtils.isBlank(aliasOrAppName)
            || allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase) == null
            || allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase) == null)
        {
            return Optional.empty();
        }
        // Lookup order is the configured alias lowercased, then the derived identifier lowercased,
        // then the derived identifier as given, which is the only way to reach a mixed-case Base64
        // identifier. The first non-null hit wins, although orElse evaluates all three gets.
        return
                Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase).get(aliasOrAppName.toLowerCase())).map(Optional::ofNullable).
                                orElse(Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).get(aliasOrAppName.toLowerCase())))
                                .map(Optional::ofNullable).
                                        orElse(Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).get(aliasOrAppName)));

    }

    @Override
    public void invalidateAppAliasEntry(String tenantName, String pzKey)
    {
        // Format expected for example: "RULE-APPLICATION MyApp 01.01.01"
        String tenantNameLowercase = tenantName.toLowerCase();
        // The key needs at least two space-separated tokens or the array access throws. For
        // 'RULE-APPLICATION MyApp 01.01.01' the name is 'MyApp': it is kept as written for the
        // query and lowercased to match cached names.
        String appNameInUppercase = pzKey.split(SPACE)[1];
        String appNameInLowercase = pzKey.split(SPACE)[1].toLowerCase();
        oLog.debug("Invalidating entry for tenant %s, InsKey %s, application name %s", tenantName, pzKey, appNameInLowercase);
        // Removes every configured and derived key that points at this application in this tenant,
        // across all its versions, before the reload.
        if (allTenantsAliasWithAppInfoWithAliasDefined.containsKey(tenantNameLowercase)) {
            allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase).entrySet().removeIf(entry -> entry.getValue().getApplicationName().equals(appNameInLowercase));
        }
        if (allTenantsAliasWithAppInfoWithAliasAbsent.containsKey(tenantNameLowercase)) {
            allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).entrySet().removeIf(entry -> entry.getValue().getApplicationName().equals(appNameInLowercase));
        }
        // Fetches rows for every version of the application, and each reloaded row is filed under
        // the tenant it resolves to, not necessarily tenantName.
        List<ClipboardPageAPI> results = loader.fetchAppAliasWithAppName(appNameInUppercase);
        oLog.debug("Invalidating entry for tenant %s, InsKey %s, application name %s, reload results size %s", tenantName, pzKey, appNameInLowercase, results.size());

        loadResultsIntoMap(results);

    }
}
