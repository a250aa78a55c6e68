/*
 * Caches CORS configuration per tenant and turns it into response headers for cross-origin
 * requests. Endpoint rows map a trimmed, upper-cased path pattern to an ordered list of policy
 * names, and policy rows become CORSPolicy objects keyed by upper-cased purpose. Both are loaded
 * from the database into nested maps by buildCacheForTenant before any lookup. Changes arrive
 * either through updateCache, which patches the cached maps directly, or through reloadCache,
 * which evicts entries and queues instance keys that the next buildCacheForTenant re-queries one
 * row at a time. A change for the shared tenant drops every other tenant's map, so each of those
 * reloads fully on next access.
 */
package com.lanritec.belvarex.exec.internal.cors;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.CORSPolicyCache;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class implemented CORSPolicyCache interface and provide way to interact with CORS cache
 *
 *
 */

public class CORSPolicyCacheImpl implements CORSPolicyCache
{

  /**
   * Tenant name to upper-cased pyPurpose to the policy built from that row; an absent or empty
   * inner map makes buildCacheForTenant reload all policies for the tenant.
   */
  private Map<String, Map<String, CORSPolicy>> tenantPolicyNamePolicyObjectMap;

  /**
   * Tenant name to endpoint pattern (slashes trimmed, upper-cased) to the mapped policy names in
   * configured order; that order decides which policy is tried first.
   */
  private Map<String, Map<String, List<String>>> tenantCorsEndPointPoliciesMap;

  /**
   * Per tenant, pzInsKey values of endpoint rows queued by reloadCache for a single-row re-query;
   * buildCacheForTenant consumes and removes them.
   */
  private Map<String, List<String>> tenantEndPointKeys;

  /**
   * Per tenant, pzInsKey values of policy rows queued by reloadCache, consumed the same way as
   * tenantEndPointKeys.
   */
  private Map<String, List<String>> policyKeys;

  /**
   * Singleton instance, assigned only inside getInstance.
   */
  private static CORSPolicyCacheImpl corsCache = null;

  private static final LogHelper oLog = new LogHelper(CORSPolicyCacheImpl.class);

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Property names read from query result pages and from change keys.
   */
  private static final String PXRESULTS = "pxResults";
  private static final String PZINSKEY = "pzInsKey";
  private static final String PYENDPOINT = "pyEndpoint";
  private static final String PYPURPOSE = "pyPurpose";

  private CORSPolicyCacheImpl() throws InstantiationException
  {
    // Guards against a second construction; getInstance catches this exception and only logs it.
    if (corsCache != null)
    {
      throw new InstantiationException("Instance already exists");
    }
    // Concurrent maps let request threads read while other threads patch entries.
    tenantPolicyNamePolicyObjectMap = new ConcurrentHashMap<>();
    tenantCorsEndPointPoliciesMap = new ConcurrentHashMap<>();
    tenantEndPointKeys = new ConcurrentHashMap<>();
    policyKeys = new ConcurrentHashMap<>();
  }

  /**
   * Method for lazy initialization of CORSPolicyCacheImpl instance.
   *
   * @return CORSPolicyCacheImpl instance
   */
  public static CORSPolicyCacheImpl getInstance() {
    // Double-checked: the unlocked test skips the lock once the instance exists, and the test
    // inside the lock stops two threads from both constructing. If construction throws, the error
    // is logged and null is returned.
    if (corsCache == null) {
      synchronized (CORSPolicyCacheImpl.class) {
        if (corsCache == null) {
          try {
            corsCache = new CORSPolicyCacheImpl();
          } catch (InstantiationException instExcep) {
            oLog.error(instExcep);
          }
        }
      }
    }
    return corsCache;
  }

  /**
   * @param oThread thread object
   * @param tenantName which tenant cache to update
   */
  @Override
  public void initializeCache(PRThread oThread, String tenantName) {
    // Endpoints load before policies; both pass a null key, so each replaces the tenant's map with
    // a fresh full load.
    populateCorsEndPointsCache(oThread, tenantName, null);

    populateCorsPolicyCache(oThread, tenantName, null);
  }

  /**
   * @param cbPage clipboard page
   * @param className class of the changed instance
   * @param tenantName tenant whose cache is updated
   */
  @Override
  public void updateCache(ClipboardPage cbPage, String tenantName, String className, boolean isDeleted) {
    // Changes apply only when the tenant's map is already cached; otherwise nothing happens and
    // the first buildCacheForTenant loads current rows from the database. Class names compare
    // case-insensitively.
    if(className.equalsIgnoreCase("Data-Admin-Security-CORSEndpoint") && tenantCorsEndPointPoliciesMap.containsKey(tenantName)){
      handleCorsEndPointChanges(cbPage, tenantName, isDeleted);
    }
    else if(className.equalsIgnoreCase("Data-Admin-Security-CORSPolicy") && tenantPolicyNamePolicyObjectMap.containsKey(tenantName)){
      handleCorsPolicyChanges(cbPage, tenantName, isDeleted);
    }
  }

	/**
	 * @param oThread thread object
	 * @param tenantName tenant whose cache is reloaded
	 * @param aKeys keys of the changed instance
	 */
  @Override
  public synchronized void reloadCache(PRThread oThread, String tenantName, StringMap aKeys){
    // Synchronized on the instance like buildCacheForTenant, so a key cannot be queued while that
    // method iterates and clears the queue.
    String type = aKeys.getString("pxObjClass");
    // A missing wasdelete value yields false, so the row is treated as changed and its key is
    // queued.
    boolean isDelete = Boolean.valueOf(aKeys.getString("wasdelete"));
      if("Data-Admin-Security-CORSEndpoint".equalsIgnoreCase(type)){
        // Endpoint keys are stored trimmed and upper-cased, so this key is built the same way from
        // pyEndpoint.
        String key = getTrimmedResourcePath(aKeys.getString(PYENDPOINT)).toUpperCase();
        if("shared".equalsIgnoreCase(tenantName)){
          // For the shared tenant, drop the cached maps of all other tenants and keep only the shared one.
          Map<String, List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
          tenantCorsEndPointPoliciesMap.clear();
          if(null != map){
            map.remove(key);
            tenantCorsEndPointPoliciesMap.put(tenantName, map);
          }
        }
        else{
          // if any tenant doesn't have any mapping and no records found for this tenant, then map for this tenant might not be existing.
          if(null != tenantCorsEndPointPoliciesMap.get(tenantName)){
            tenantCorsEndPointPoliciesMap.get(tenantName).remove(key);
          }
        }
        // For a change, the evicted entry comes back later: the pzInsKey is queued and the next
        // buildCacheForTenant re-queries that single row into the tenant's map. A delete is only
        // evicted.
        if(!isDelete){
          List<String> keylist = tenantEndPointKeys.get(tenantName);
          if(null == keylist){
            keylist = new CopyOnWriteArrayList<>();
          }
          keylist.add(aKeys.getString(PZINSKEY));
          tenantEndPointKeys.put(tenantName, keylist);
        }
      }
      else if("Data-Admin-Security-CORSPolicy".equalsIgnoreCase(type)){
        // Keyed by the untrimmed upper-cased pyPurpose, the same key populateCorsPolicyCache uses.
        String key = aKeys.getString(PYPURPOSE).toUpperCase();
        // As with endpoints, the shared tenant keeps only its own policy map and every other
        // tenant reloads fully on next access.
        if("shared".equalsIgnoreCase(tenantName)){
          Map<String, CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.remove(key);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }else{
            // if any tenant doesn't have any policy and no records found for this tenant, then map for this tenant might not be existing.
          if(null != tenantPolicyNamePolicyObjectMap.get(tenantName)){
            tenantPolicyNamePolicyObjectMap.get(tenantName).remove(key);
          }
        }
        // Same queueing as for endpoints, using policyKeys.
        if(!isDelete){
          List<String> keylist = policyKeys.get(tenantName);
          if(null == keylist){
            keylist = new LinkedList<>();
          }
          keylist.add(aKeys.getString(PZINSKEY));
          policyKeys.put(tenantName, keylist);
        }
      }
    }

  /**
   * Builds the CORS response headers from the policy that applies to the request.
   *
   * @param tenantName tenant of the request
   * @param resourcePath requested resource path
   * @return map of response header names to values, empty if no policy applies
   */
  @Override
  public Map<String, String> getCorsResponseHeader(String tenantName, String resourcePath, String origin, String method, boolean isPreflight, List<String> requestHeaders) {

    oLog.debug("Inside getCorsResponseHeader() method");
    oLog.debug("origin: "+origin+" tenantName: "+tenantName+" resourcePath: "+resourcePath+" method: "+method);
    Map<String, String> corsResponseHeaders = new HashMap<String, String>();
    CORSPolicy policyInfo = null;
    String applicablePolicy = null;
    //Remove trailing and leading slash(/) from resourcePath
    String resPath = getTrimmedResourcePath(resourcePath).toUpperCase();
    // Initialize cache if it doesn't exist
    buildCacheForTenant(tenantName);

    // The lookup uses the trimmed, upper-cased path, e.g. "/api/v1/" becomes "API/V1".
    policyInfo = getApplicablePolicy(tenantName, resPath, origin, method, isPreflight, requestHeaders);
    if(policyInfo != null) {
      applicablePolicy = policyInfo.getPolicyName();
      oLog.debug("Applicable policy: "+applicablePolicy);
    }

    if (null != policyInfo) {
      // Preflight responses carry the allowed methods, allowed headers and an optional max age;
      // actual requests get only Access-Control-Expose-Headers, and only when the policy lists
      // some.
      if (isPreflight) {
        // Add Access-Control-Allow-Methods response header
        corsResponseHeaders.put("Access-Control-Allow-Methods", policyInfo.getAllowedMethods());

        // A max age of zero or less omits the header.
        if (policyInfo.getMaxAge() > 0) {
          // add Access-Control-Max-Age response header
          corsResponseHeaders.put("Access-Control-Max-Age", Integer.toString(policyInfo.getMaxAge()));
        }
        // add Access-Control-Allow-Headers response header
        corsResponseHeaders.put("Access-Control-Allow-Headers", policyInfo.getAllowedHeaders());
      }else if (!policyInfo.getExposedHeaders().isEmpty()) {
        corsResponseHeaders.put("Access-Control-Expose-Headers", policyInfo.getExposedHeaders());
      }
      // add Access-Control-Allow-Origin response header
      corsResponseHeaders.put("Access-Control-Allow-Origin", origin);
      // add Access-Control-Allow-Credentials response header
      if(policyInfo.isAllowCredentials()){
        // Added only when credentials are allowed, so its value is always "true".
        corsResponseHeaders.put("Access-Control-Allow-Credentials", Boolean.toString(policyInfo.isAllowCredentials()));
      }

    }
    // An empty map means no policy applied, so no CORS headers are added.
    return corsResponseHeaders;
  }

  /**
   * Picks the endpoint pattern that best matches resPath, then returns the first of its mapped
   * policies that accepts the origin and method and reports no additional request headers. Only
   * the single best endpoint's policies are considered; if none passes, null is returned.
   */
  private CORSPolicy getApplicablePolicy(String tenantName, String resPath, String origin, String method, boolean isPreflight, List<String> requestHeaders) {
    List<String> policyList = new LinkedList<>();
    Map<Integer,String> filteredMap = new TreeMap<>();
    Map<String, List<String>> endPointMap = tenantCorsEndPointPoliciesMap.get(tenantName);
    oLog.debug("endPointMap: "+endPointMap);
    CORSPolicy policyInfo = null;
    // Equals resPath length plus three; subtracting each pattern's first '*' position gives a
    // score that is smaller when the literal prefix before the first wildcard is longer.
    int length = ( "^" + resPath + ".*").length();
    
    for (Map.Entry<String, List<String>> entry : endPointMap.entrySet())
    {
      // Each stored pattern becomes an anchored regex: '*' becomes '.*', a '{...}' span becomes
      // '.*' (greedy, so from the first '{' to the last '}'), and a trailing '.*' is appended so
      // deeper paths also match.
      String key="^" + entry.getKey().replaceAll("\\*", ".*");
      key = key.replaceAll("\\{.*\\}", ".*");
      if (!key.endsWith("*")) {
        key+=".*";
      }
      if (resPath.matches(key))
      {
        int idx = length - (key.indexOf('*'));
        filteredMap.put(idx, entry.getKey());
      }
    }
    Iterator<Map.Entry<Integer, String>> iterator = filteredMap.entrySet().iterator();
    // The TreeMap iterates scores in ascending order, so only its first entry, the most specific
    // pattern, is used; in the example above the exact path wins.
    if(iterator.hasNext())
    {
     Map.Entry<Integer, String> entry = iterator.next();
     policyList.addAll(endPointMap.get(entry.getValue()));
    }

    oLog.debug("policyList: "+ policyList);
    List<String> errList = new LinkedList<>();
    for (String policy : policyList) {
      // Policy names are looked up upper-cased because both cache loaders key policies by
      // upper-cased pyPurpose. Mapped names are trimmed, and a name with no cached policy is
      // skipped.
      CORSPolicy corsPolicy = tenantPolicyNamePolicyObjectMap.get(tenantName).get(policy.trim().toUpperCase());
      if(null == corsPolicy){
        continue;
      }
      try{
        // Policies are tried in mapped order and the first that passes all three checks wins; a
        // PRRuntimeException from a check records its message and moves on to the next policy.
        if( corsPolicy.doesHaveMatchedOrigin(origin) && corsPolicy.doesHaveMatchedMethod(method) && !corsPolicy.doesHaveAdditionalHeader(requestHeaders) ){
          policyInfo = corsPolicy;
          break;
        }
      }catch(PRRuntimeException ex){
        errList.add(ex.getMessage());
      }
    }
    // Collected errors are logged instead of the generic blocked message, which appears only when
    // no check threw and no policy matched.
    if(!errList.isEmpty()){
      errList.stream().forEach(errorMsg -> oLog.error(errorMsg));
    }else{
      if(null == policyInfo){
        oLog.error("Cross Origin Request Blocked: valid policy is not found.");
      }
    }
    return policyInfo;
  }

  /* *
   * @return True if provided resource path is configured as a Cors enabled in CORS endpoint page list
   */
  @Override
  public boolean isCorsSupported(String tenantName, String endPoint) {
    boolean isSupported = false;
    String key;
    // A blank endpoint returns false without loading the cache.
    if (!StringUtils.isBlank(endPoint))
    {
      // Loads the tenant's cache first so the map lookup below finds an entry.
      buildCacheForTenant(tenantName);
      Iterator<Map.Entry<String, List<String>>> iterator = tenantCorsEndPointPoliciesMap.get(tenantName).entrySet().iterator();
      while(iterator.hasNext())
      {
        Map.Entry<String, List<String>> entry = iterator.next();
        // Same pattern-to-regex conversion as getApplicablePolicy, but any match suffices; the
        // endpoint is matched exactly as passed, without the slash trimming and upper-casing
        // applied in getCorsResponseHeader.
        key = "^" + entry.getKey().replaceAll("\\*", ".*");
        key = key.replaceAll("\\{.*\\}", ".*");
        if (!key.endsWith("*")) {
          key+=".*";
        }
        if (endPoint.matches(key))
        {
          isSupported=true;
          break;
        }
      }

    }
    return isSupported;
  }

  /**
   * Builds a policy from a CORSPolicy row: the comma lists for headers, exposed headers and
   * methods are split here without trimming, and each page in the pyAllowedOrigins list
   * contributes its pyOrigin. A missing origins list adds no origins.
   */
  private CORSPolicy getPopulatedInstance(ClipboardPage page) {
    CORSPolicy policy = new CORSPolicy();

    policy.setPolicyName(page.getString(PYPURPOSE));
    policy.setMaxAge(page.getInteger("pyMaxAge"));
    policy.setAllowCredentials(page.getBoolean("pyAllowCredentials"));
    String[] allowedvalues = page.getString("pyAllowHeaders").split(",");
    policy.addAllowedHeaders(allowedvalues);
    allowedvalues = page.getString("pyExposeHeaders").split(",");
    policy.addExposedHeaders(allowedvalues);
    allowedvalues = page.getString("pyAllowedMethods").split(",");
    policy.addAllowedMethods(allowedvalues);

    ClipboardProperty allowedOrginList = page.getProperty("pyAllowedOrigins");
    if(null != allowedOrginList){
      Iterator<ClipboardProperty> originiter = allowedOrginList.iterator();
      while(originiter.hasNext()){
        ClipboardPage originPage = originiter.next().getPageValue();
        policy.addAllowedOrigins(originPage.getString("pyOrigin"));
      }
    }
    return policy;
  }

  /**
   * Loads endpoint rows into the tenant's map. With a null pzInsKey all rows go into a new map
   * that replaces the current one; with a key the query is narrowed to that row and merged into
   * the existing map, so other endpoints stay. The map is stored even if the query failed, and an
   * empty map makes buildCacheForTenant try a full load again next time.
   */
  private void populateCorsEndPointsCache(PRThread oThread, String tenantName, String pzInsKey) {
    ClipboardPage cPage = null;
    StringBuilder sb = null;
    Map<String, List<String>> endPointMap = new ConcurrentHashMap<>();
    try
    {
      cPage = oThread.createPage("Code-Pega-List", "endPointMapping");
      cPage.putString(".pyMaxRecords", "0");
      sb = new StringBuilder();
      // Values are bound through pyPreparedValues placeholders rather than concatenated into the
      // SQL text.
      sb.append("SELECT pzPVStream AS \"pzPVStream\" from {CLASS: Data-Admin-Security-CORSEndpoint}  WHERE  pxObjClass = ");
      sb.append("{endPointMapping.pyPreparedValues(1)}");
      cPage.putString(".pyPreparedValues(1)", "Data-Admin-Security-CORSEndpoint");

      if (null != pzInsKey)
      {
        endPointMap = tenantCorsEndPointPoliciesMap.get(tenantName);
        sb.append("AND pzInsKey =");
        sb.append("{endPointMapping.pyPreparedValues(2)}");
        cPage.putString(".pyPreparedValues(2)", pzInsKey);
      }
      // Results land in the pxResults page list of cPage, read below.
      oThread.getDatabase().executeRDB(sb.toString(), cPage);
    }
    catch(Exception ex){
      oLog.error(ex);
    }
    if(cPage != null)
    {
      ClipboardProperty endPointMappings = cPage.getProperty(PXRESULTS);
      if (null != endPointMappings)
      {
        Iterator<ClipboardProperty> resultsiter = endPointMappings.iterator();
        while (resultsiter.hasNext())
        {
          ClipboardPage page = resultsiter.next().getPageValue();
          String key = getTrimmedResourcePath(page.getString(PYENDPOINT)).toUpperCase();
          // Each mapped policy name is kept exactly as split on ',', without trimming; spaces
          // around commas are trimmed only at lookup.
          String[] policyNames = page.getString("pyMappedPolicies").split(",");
          List<String> policyList = new LinkedList<>();
          policyList.addAll(Arrays.asList(policyNames));
          endPointMap.put(key, policyList);
        }
      }
      // The temporary list page is removed from the clipboard once its rows are copied.
      cPage.removeFromClipboard();
    }
    tenantCorsEndPointPoliciesMap.put(tenantName, endPointMap);
  }

  /**
   * Same load-or-merge flow as populateCorsEndPointsCache, for policy rows keyed by upper-cased
   * pyPurpose; a row whose purpose is already in the map replaces the older policy.
   */
  private void populateCorsPolicyCache(PRThread oThread, String tenantName, String pzInsKey)
  {
    ClipboardPage cPage = null;
    StringBuilder sb = null;
    Map<String, CORSPolicy> policyMap = new ConcurrentHashMap<>();
    try
    {
      cPage = oThread.createPage("Code-Pega-List", "policyInfo");
      cPage.putString(".pyMaxRecords", "0");

      sb = new StringBuilder();
      sb.append("SELECT pzPVStream AS \"pzPVStream\" from {CLASS: Data-Admin-Security-CORSPolicy}  WHERE  pxObjClass =");
      sb.append("{policyInfo.pyPreparedValues(1)}");
      cPage.putString(".pyPreparedValues(1)", "Data-Admin-Security-CORSPolicy");

      if (null != pzInsKey)
      {
        policyMap = tenantPolicyNamePolicyObjectMap.get(tenantName);
        sb.append("AND pzInsKey =");
        sb.append("{policyInfo.pyPreparedValues(2)}");
        cPage.putString(".pyPreparedValues(2)", pzInsKey);
      }
      oThread.getDatabase().executeRDB(sb.toString(), cPage);
    }
    catch (Exception ex) {
      oLog.error(ex);
    }
    if (cPage != null)
    {
      ClipboardProperty policies = cPage.getProperty(PXRESULTS);
      if (null != policies)
      {
        Iterator<ClipboardProperty> resultsiter = policies.iterator();
        while (resultsiter.hasNext())
        {
          ClipboardPage page = resultsiter.next().getPageValue();
          CORSPolicy policy = getPopulatedInstance(page);
          String key = page.getString(PYPURPOSE).toUpperCase();
          policyMap.put(key, policy);
        }
      }
      cPage.removeFromClipboard();
    }
    tenantPolicyNamePolicyObjectMap.put(tenantName, policyMap);
  }

  /**
   * Strips every leading and trailing slash, so "//api/v1/" becomes "api/v1" and "/" becomes an
   * empty string; inner slashes are kept.
   */
  private String getTrimmedResourcePath(String resPath)
  {
    String path=resPath;
    //Remove leading slash(/) from resourcePath
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    //Remove trailing slash(/) from resourcePath
    while (path.endsWith("/")) {
      path = path.substring(0,path.length()-1);
    }
    return path;
  }

  /**
   * Applies a changed or deleted endpoint row directly. Each branch locks the outer map so the
   * shared-tenant remove, clear and put run as one step with respect to other holders of that
   * lock. For other tenants only an already cached map is patched.
   */
  private void handleCorsEndPointChanges(ClipboardPage cbPage, String tenantName, boolean isDeleted) {
    
      String key = getTrimmedResourcePath(cbPage.getString(PYENDPOINT)).toUpperCase();

      if (isDeleted) {
        if("shared".equalsIgnoreCase(tenantName)){
          synchronized (tenantCorsEndPointPoliciesMap) {
            Map<String , List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
            map.remove(key);
            tenantCorsEndPointPoliciesMap.clear();
            tenantCorsEndPointPoliciesMap.put(tenantName, map);
          }
        }else{
          synchronized (tenantCorsEndPointPoliciesMap) {
            if(null != tenantCorsEndPointPoliciesMap.get(tenantName)){
              tenantCorsEndPointPoliciesMap.get(tenantName).remove(key);
            }
          }
        }
      } else{
        // A saved row replaces the pattern's whole policy list, split on ',' without trimming as
        // in the loader.
        String[] policyNames = cbPage.getString("pyMappedPolicies").split(",");
        List<String> policyList = new LinkedList<>();
        policyList.addAll(Arrays.asList(policyNames));
        if("shared".equalsIgnoreCase(tenantName)){
          synchronized (tenantCorsEndPointPoliciesMap) {
            Map<String , List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
            map.put(key, policyList);
            tenantCorsEndPointPoliciesMap.clear();
            tenantCorsEndPointPoliciesMap.put(tenantName, map);
          }
        }else{
          synchronized (tenantCorsEndPointPoliciesMap) {
            if(null != tenantCorsEndPointPoliciesMap.get(tenantName)){
              tenantCorsEndPointPoliciesMap.get(tenantName).put(key, policyList);
            }
          }
        }
    }
  }

  /**
   * Policy counterpart of handleCorsEndPointChanges, with the same locking and shared-tenant
   * handling.
   */
  private void handleCorsPolicyChanges(ClipboardPage cbPage, String tenantName, boolean isDeleted) {
    String key= cbPage.getString(PYPURPOSE).toUpperCase();

    if(isDeleted)
    {
      if("shared".equalsIgnoreCase(tenantName)){
        synchronized (tenantPolicyNamePolicyObjectMap) {
          Map<String , CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.remove(key);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }
      }else{
        synchronized (tenantPolicyNamePolicyObjectMap) {
          if(null != tenantPolicyNamePolicyObjectMap.get(tenantName)){
            // Deleting a policy for a non-shared tenant drops that tenant's entire policy map, so
            // the next buildCacheForTenant reloads every policy for it from the database.
            tenantPolicyNamePolicyObjectMap.remove(tenantName);
          }
        }
      }
    }else{
      // A saved policy is rebuilt from the page and replaces any cached one with the same
      // upper-cased purpose.
      CORSPolicy policy=getPopulatedInstance(cbPage);
      if("shared".equalsIgnoreCase(tenantName)){
        synchronized (tenantPolicyNamePolicyObjectMap) {
          Map<String , CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.put(key, policy);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }
      }else{
        synchronized (tenantPolicyNamePolicyObjectMap) {
          if(null != tenantPolicyNamePolicyObjectMap.get(tenantName)){
            tenantPolicyNamePolicyObjectMap.get(tenantName).put(key, policy);
          }
        }
      }
    }

  }

  /**
   * Brings a tenant's cache up to date before lookups: a full load when a map is absent or empty,
   * then single-row re-queries for keys queued by reloadCache, after which the queues are cleared.
   * Any exception is logged and swallowed, leaving whatever was cached.
   */
  private synchronized void buildCacheForTenant(String tenantName) {
    PRThread thread = null;
    PRThread threadborrowed = null;
    try{
      // Uses the caller's own PRThread when there is one; only a thread borrowed here is handed
      // back in the finally block.
      thread = ThreadContainer.get();
      if (thread == null)
      {
          threadborrowed = getThread(tenantName);
          thread = threadborrowed;
      }
      if(null==tenantCorsEndPointPoliciesMap.get(tenantName) || tenantCorsEndPointPoliciesMap.get(tenantName).isEmpty()){
        populateCorsEndPointsCache(thread, tenantName, null);
        // A full load already includes the queued endpoint rows, so their keys are discarded
        // before the per-key pass.
        tenantEndPointKeys.remove(tenantName);
      }
      if (null != tenantEndPointKeys.get(tenantName))
      {
        for (String key : tenantEndPointKeys.get(tenantName))
        {
          populateCorsEndPointsCache(thread, tenantName, key);
        }
      }
      tenantEndPointKeys.remove(tenantName);


      if(null==tenantPolicyNamePolicyObjectMap.get(tenantName) ||  tenantPolicyNamePolicyObjectMap.get(tenantName).isEmpty()){
        populateCorsPolicyCache(thread, tenantName, null);
      }
      // Queued policy keys are not discarded after a full load, so those rows are queried again
      // one by one and put again.
      if (null != policyKeys.get(tenantName))
      {
        for (String key : policyKeys.get(tenantName))
        {
          populateCorsPolicyCache(thread, tenantName, key);
        }
      }
      policyKeys.remove(tenantName);
    }catch (Exception ex) {
      oLog.error("error in updating CORS cache" , ex);
    }finally{
      returnThread(threadborrowed);
    }
  
  }

  /**
   * Borrows a browser-type requestor thread for the tenant from the engine session; the caller
   * must hand it back through returnThread.
   */
  private PRThread getThread(String tenantName){
    String argument = PRRequestor.RequestorType.BROWSER+";;"+tenantName;
    return PREngineProvider.getSession().borrowThread(argument);
  }

  private void returnThread(PRThread borrowedThread){
    // A null argument means no thread was borrowed, so nothing is returned to the session.
    if(null != borrowedThread){
      PREngineProvider.getSession().returnThread(borrowedThread);
    }
  }
}
