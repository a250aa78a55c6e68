/*
 * Caches enabled auth service pages read from the database in two concurrent maps. One map is
 * keyed by tenant-qualified alias and the other by tenant-qualified pyName, and both hold the same
 * page objects. A lookup by alias or by name checks its own map first. On a miss it reloads every
 * enabled auth service for that tenant under the instance lock, falling back to the "Platform
 * Authentication" record when none is enabled. put fills both maps together, and remove,
 * noteChange, pulseChange and clear take entries out of both. Keys get a "tenant:" prefix only in
 * multi-tenant environments, through getCacheKey.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.google.common.collect.Iterables;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * This is the actual implementation of loading authservice instances from DB
 * For each tenant, it will have their own auth service instances
 */
public class AuthServiceCache<K,V extends ClipboardPage> implements IAuthServiceCache<K,V> {

    static final LogHelper oLog = new LogHelper(AuthServiceCache.class);
    private static final String VERSION = ModuleVersion.register("$Id: AuthServiceCache.java  $");
    /**
     * Keys starting with this prefix make get return null at once, with no map lookup and no
     * database load.
     */
    static final String PUSH_SERVLET_PREFIX = "!@";

    /**
     * Keyed by the tenant-qualified alias string from getCacheKey, cast to K; size, get and
     * getAllAuthServices read only this map.
     */
    private Map<K,V> mAuthServiceAliasCache = (Map)new ConcurrentHashMap();
    /**
     * Keyed by the tenant-qualified pyName of each page and filled only by put, so it holds the
     * same page objects as the alias map.
     */
    private Map<K,V> mAuthServiceNameCache = (Map)new ConcurrentHashMap();

    /**
     * Loads with tenant "shared" in multi-tenant environments and "" otherwise, where getCacheKey
     * ignores the tenant; a null thread makes the load borrow one.
     */
    @Override
    public AuthServiceCache<K,V> initialize(PRThread prThread) {
        oLog.debug("Initializing AuthCache cache");
        loadAuthServiceInstancesInCache(prThread, isMultiTenantEnvironment() ? "shared" : "");
        return this;
    }

    /**
     * Synchronized on the instance, which is the lock get, put, remove and clear also take, so a
     * reload never interleaves with their updates; the call from get's synchronized block
     * re-enters it. With no thread given, a BROWSER requestor thread for the tenant is borrowed
     * and handed back in the finally block.
     */
    private synchronized void loadAuthServiceInstancesInCache(PRThread prThread, String tenantID){
        boolean isBorrowedThread= false;
        ClipboardPage authServiceListPage = null;
        try {
            if (prThread == null) {
                String argument = PRRequestor.RequestorType.BROWSER + ";;" + tenantID;
                prThread = PREngineProvider.getSession().borrowThread(argument);
                isBorrowedThread = true;
            }
            // Temporary list page whose first prepared value, "true", is bound into the query
            // below as pyPreparedValues(1).
            authServiceListPage = prThread.createPage("Code-Pega-List", "authServicePage");
            authServiceListPage.putString("pyObjClass", "Data-Admin-AuthService");
            authServiceListPage.putString("pyMaxRecords", "0");
            authServiceListPage.getProperty(".pyPreparedValues").add("true");

            String sql;
            try {
                sql = "select pzPvStream as \"pzPvStream\" from {CLASS:Data-Admin-AuthService} where pyEnableAuthService = {authServicePage.pyPreparedValues(1)}";
                // A DatabaseException is rethrown unchecked, and the finally block still removes
                // the page and returns any borrowed thread.
                prThread.getDatabase().executeRDB(sql, authServiceListPage);
            } catch (DatabaseException ex) {
                throw new PRRuntimeException(" Unable to fetch authservice instances from DB", ex);
            }

            // for now if the result set return empty, then we should store the "Platform Authentication" auth service in cache
            if(authServiceListPage == null)
                return;

            ClipboardProperty resultsProperty = authServiceListPage.getProperty("pxResults");
            // When no service is enabled, the prepared value is dropped and replaced so "Platform
            // Authentication" becomes value 1, and the record with that pyName is queried instead.
            if(resultsProperty.size() <= 0) {
                try {
                    authServiceListPage.getProperty(".pyPreparedValues").removeFromClipboard();
                    authServiceListPage.getProperty(".pyPreparedValues").add("Platform Authentication");
                    sql = "select pzPvStream as \"pzPvStream\" from {CLASS:Data-Admin-AuthService} where pyName = {authServicePage.pyPreparedValues(1)}";
                    prThread.getDatabase().executeRDB(sql, authServiceListPage);
                } catch (DatabaseException ex) {
                    throw new PRRuntimeException(" Unable to fetch authservice instances from DB", ex);
                }
            }

            // Read again after the possible second query; if both queries found nothing, only an
            // error is logged and the maps stay unchanged.
            resultsProperty = authServiceListPage.getProperty("pxResults");
            if(resultsProperty.size() > 0) {
                // Load all authService instances in cache
                for (int i = 1; i <= resultsProperty.size(); i++) {
                    ClipboardPage authServicePage = resultsProperty.getPageValue(i);
                    // Each page is stored under its pyAuthServiceAlias for the given tenant; put
                    // also indexes it by pyName.
                    put((K) authServicePage.getString("pyAuthServiceAlias"), tenantID, (V) authServicePage);
                }
            }
            else
                oLog.error("No auth service enabled and there is no 'Platform Authentication' auth service");
        } finally {
            if (authServiceListPage != null)
                authServiceListPage.removeFromClipboard();
            if (isBorrowedThread)
                PREngineProvider.getSession().returnThread(prThread);
        }
    }

    /**
     * Both change callbacks ignore the keys and empty the whole cache, so the next lookup reloads
     * from the database.
     */
    @Override
    public void noteChange(StringMap keys, IPRThread prThread) {
        oLog.debug("Note change callback for authservice cache..");
        clear(prThread);
    }

    @Override
    public void pulseChange(StringMap keys, IPRThread prThread) {
        oLog.debug("Pulse change callback for authservice cache..");
        clear(prThread);
    }

    @Override
    public int size() {
        int size = mAuthServiceAliasCache.size();
        if(oLog.isDebugEnabled()){
            oLog.debug("Present size of authservice cache : " + size);
        }
        return size;
    }

    /**
     * This method will return the authservice instance based on the key ID.
     *
     * @param key
     * @return
     */

    @Override
    public V get(K key, String tenantID) {
        if(oLog.isDebugEnabled()) {
            oLog.debug("Trying to fetch key " + key + " in authservice cache.");
        }

        if(key == null){
            return null;
        }

        if(key.toString().startsWith(PUSH_SERVLET_PREFIX)) {
            if(oLog.isDebugEnabled()) {
                oLog.debug("Returning null for key " + key);
            }
            return null;
        }

        String tenantQualifiedKey = getCacheKey(key.toString(), tenantID);
        // Double-checked: the unlocked check lets hits skip the lock, and the locked check stops
        // waiting threads from reloading what another thread just loaded. A key still missing
        // after the reload returns null, and each later lookup of it queries the database again.
        if(!containsKey(tenantQualifiedKey)){
            synchronized(this){
                if(!containsKey(tenantQualifiedKey)){
                    if(oLog.isDebugEnabled()) {
                        oLog.debug("Entry with key " + key + " not found in authservice cache.");
                    }
                    // The caller's thread is used when present; a null one makes the load borrow a
                    // thread.
                    loadAuthServiceInstancesInCache(ThreadContainer.get(), tenantID);
                }
            }
        }
        return mAuthServiceAliasCache.get(tenantQualifiedKey);
    }

    @Override
    public V getByAuthServiceName(String authServiceName, String tenantID) {

        if(oLog.isDebugEnabled()) {
            oLog.debug("Trying to fetch key " + authServiceName + " in authservice name cache.");
        }

        // Blank names return null without loading, while get rejects only null keys and the
        // push-servlet prefix.
        if(StringUtils.isBlank(authServiceName)){
            oLog.debug("null authServiceName. so returning null ");
            return null;
        }

        String tenantQualifiedKey = getCacheKey(authServiceName, tenantID);
        // Same double-checked reload as get, but against the name map; the reload fills the whole
        // tenant, not just this name.
        if(!mAuthServiceNameCache.containsKey(tenantQualifiedKey)){
            synchronized(this){
                if(!mAuthServiceNameCache.containsKey(tenantQualifiedKey)){
                    if(oLog.isDebugEnabled()) {
                        oLog.debug("Entry with key " + authServiceName + " not found in authservice cache.");
                    }
                    loadAuthServiceInstancesInCache(ThreadContainer.get(), tenantID);
                }
            }
        }
        return mAuthServiceNameCache.get(tenantQualifiedKey);
    }

    /**
     * This method will add the authservice instance to the cache against the auth alias
     * @param key
     * @param data
     */
    @Override
    public void put(K key, String tenantID, V data) {
        // The alias is cast to String, so keys must be Strings here; the name key comes from the
        // page's pyName.
        String tenantQualifiedAliasKey = getCacheKey((String) key, tenantID);
        String tenantQualifiedNamedKey = getCacheKey(data.getString("pyName"), tenantID);
        // getCacheKey returns null only outside multi-tenant mode with a null key, so only then is
        // nothing stored; the lock keeps both writes paired against remove and clear.
        if(tenantQualifiedAliasKey != null){
            synchronized(this){
                mAuthServiceAliasCache.put((K) tenantQualifiedAliasKey, data);
                mAuthServiceNameCache.put((K) tenantQualifiedNamedKey, data);
            }
        }
    }

    /**
     * This method is used to remove the entry from authservice alias and name cache
     * So it will check for all cache entries corresponding to the key across tenants and remove them
     * @param cacheKey
     */
    @Override
    public void remove(K cacheKey){

        //Removing all cache keys corresponding to that key across all tenants
        Iterable<K> aliasKeys = Iterables.filter(new HashSet(mAuthServiceAliasCache.keySet()), aliasKey ->
                            ((String)aliasKey).endsWith((String)cacheKey));
        // Keys are matched by suffix over a copied key set, so "sso" removes both "shared:sso" and
        // "t1:sso"; the copy keeps the lazy filter off the live map while entries are removed.
        Iterator<K> aliasIter = aliasKeys.iterator();
        K curAliasKey;

        //both maps are updated together under the same lock
        synchronized(this){
            String authServiceName = "";
            while(aliasIter.hasNext()) {
                curAliasKey = aliasIter.next();
                // Only the pyName of the last matched alias is kept, and name-map entries ending
                // with it are removed for every tenant.
                authServiceName = mAuthServiceAliasCache.get(curAliasKey).getString("pyName");
                mAuthServiceAliasCache.remove(curAliasKey);
            }
            String authServiceNameToRemove = authServiceName;
            List<K> matchingAuthServiceNameKeys = mAuthServiceNameCache.keySet().stream()
                    .filter(key -> key.toString().endsWith(authServiceNameToRemove))
                    .collect(Collectors.toList());
            matchingAuthServiceNameKeys.forEach(key -> {
                ClipboardPage page = mAuthServiceNameCache.remove(key);
            });
        }
    }

    /**
     * In a multi-tenant environment keyID "sso" gives "shared:sso" with a blank tenantID and
     * "t1:sso" with "t1"; otherwise "sso" is returned unchanged.
     */
    public static String getCacheKey(String keyID, String tenantID){
        return isMultiTenantEnvironment() ? (StringUtils.isBlank(tenantID) ? "shared" : tenantID) + ":" + keyID : keyID;
    }

    public static boolean isMultiTenantEnvironment()
    {
        return PREngineProvider.getData().isMultiTenantEnvironment();
    }

    /**
     * Goes through get, so a missing key triggers a database reload before answering.
     */
    @Override
    public boolean containsKey(K key, String tenantID) {
        oLog.debug("Trying to fetch key " + key + " in authservice cache.");
        return get(key, tenantID) != null;
    }

    /**
     * Checks the alias map with a key already qualified by getCacheKey, without loading.
     */
    public boolean containsKey(String key){
        return mAuthServiceAliasCache != null && mAuthServiceAliasCache.containsKey(key);
    }


    /**
     * With a non-null thread, the declarative page D_pzGetAuthServicesList is also removed, and
     * the requestor's authentication schemes are reloaded when that object exists.
     */
    @Override
    public synchronized void clear(IPRThread prThread) {
        mAuthServiceAliasCache.clear();
        mAuthServiceNameCache.clear();
        if(prThread != null){
            prThread.removeDeclarativePage("D_pzGetAuthServicesList");
        }
        if (prThread != null && prThread.getRequestor() != null && prThread.getRequestor().getAuthentication() != null ){
            oLog.debug("Removing registered authentication schemes");
            prThread.getRequestor().getAuthentication().forceSchemeReload();
        }
    }

    /**
     * Returns only what is cached and never loads; outside multi-tenant mode every entry is copied
     * and the requestor is not consulted.
     */
    @Override
    public List<V> getAllAuthServices(IPRRequestor requestor) {
        if(!isMultiTenantEnvironment()) {
            return new ArrayList(mAuthServiceAliasCache.values());
        }

        // Entries are filtered by tenant prefix including the ":" separator, so a longer tenant
        // name that begins with this one, for example "t10" for "t1", does not match.
        String tenantId = StringUtils.isBlank(requestor.getTenantName()) ? "shared" : requestor.getTenantName();
        return mAuthServiceAliasCache.entrySet()
                .stream()
                .filter(e -> e.getKey().toString().startsWith(tenantId + ":"))
                .map(e -> e.getValue())
                .collect(Collectors.toList());
    }

}
