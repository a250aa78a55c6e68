/*
 * Caches, per tenant, the CORS endpoint-to-policy mappings and the CORS policy records read from
 * the database, and turns them into CORS response headers for a request. Two maps are shared by
 * the methods: endpoint path to policy names, and policy name to CORSPolicy, both keyed by tenant
 * and with upper-cased inner keys. Lookups first call buildCacheForTenant, which loads a tenant's
 * maps when they are missing or empty and then re-reads each record key queued by reloadCache.
 * updateCache edits cached entries in place from a saved page, while reloadCache drops the entry
 * and queues the record for the next lookup. A change for the shared tenant also clears every
 * other tenant's entries in the affected map, so those are rebuilt on their next lookup.
 */
package com.lanritec.belvarex.exec.internal.cors;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.CORSPolicyCache;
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

/**
 * Singleton reached through getInstance; the maps are ConcurrentHashMaps, but multi-step edits
 * also lock the map object itself so that remove, clear and put happen as one step.
 */
public class CORSPolicyCacheImpl implements CORSPolicyCache
{
  public static final String VERSION = ModuleVersion.register("$Id: CORSPolicyCacheImpl.java 0 2019-10-10 14:58:59Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  /**
   * Tenant name to a map of endpoint path (slashes trimmed, upper-cased) to the policy names
   * mapped to it, in their stored order.
   */
  private Map<String, Map<String, List<String>>> tenantCorsEndPointPoliciesMap;
  /**
   * Tenant name to a map of upper-cased policy name (pyPurpose) to the CORSPolicy built from that
   * record.
   */
  private Map<String, Map<String, CORSPolicy>> tenantPolicyNamePolicyObjectMap;
  /**
   * Tenant name to the pzInsKeys of endpoint records that reloadCache reported as saved;
   * buildCacheForTenant re-reads each one and then clears the list. Duplicate keys are kept.
   */
  private Map<String, List<String>> tenantEndPointKeys;
  /**
   * Tenant name to the pzInsKeys of saved policy records, queued and replayed the same way as
   * tenantEndPointKeys.
   */
  private Map<String, List<String>> policyKeys;
  private static CORSPolicyCacheImpl corsCache = null;
  private static final LogHelper oLog = new LogHelper(CORSPolicyCacheImpl.class);
  private static final String PXRESULTS = "pxResults";
  private static final String PZINSKEY = "pzInsKey";
  private static final String PYENDPOINT = "pyEndpoint";
  private static final String PYPURPOSE = "pyPurpose";

  private CORSPolicyCacheImpl()
    throws InstantiationException
  {
    // A second construction fails; getInstance catches and logs the exception, and corsCache keeps
    // its value.
    if (corsCache != null)
    {
      throw new InstantiationException("Instance already exists");
    }
    tenantPolicyNamePolicyObjectMap = new ConcurrentHashMap<String, Map<String, CORSPolicy>>();
    tenantCorsEndPointPoliciesMap = new ConcurrentHashMap<String, Map<String, List<String>>>();
    tenantEndPointKeys = new ConcurrentHashMap<String, List<String>>();
    policyKeys = new ConcurrentHashMap<String, List<String>>();
  }

  public static CORSPolicyCacheImpl getInstance()
  {
    // Checked once without the lock for the fast path and again inside it, so two racing callers
    // create only one instance.
    if (corsCache == null)
    {
      synchronized (CORSPolicyCacheImpl.class)
      {
        if (corsCache == null)
        {
          try
          {
            corsCache = new CORSPolicyCacheImpl();
          }
          catch (InstantiationException instExcep)
          {
            oLog.error(instExcep);
          }
        }
      }
    }
    return corsCache;
  }

  /**
   * Loads the CORS related cache when application is started.
   * 
   * @param thread
   * @param tenantName
   */
  public void initializeCache(PRThread thread, String tenantName)
  {
    // Both maps are loaded in full, with no record key, and replace any maps already held for the
    // tenant.
    populateCorsEndPointsCache(thread, tenantName, null);
    populateCorsPolicyCache(thread, tenantName, null);
  }

  /**
   * Updates the cache when a CORS endpoint or CORS policy record is changed.
   * 
   * @param cbPage
   * @param tenantName
   * @param className
   * @param delete
   */
  public void updateCache(ClipboardPage cbPage, String tenantName, String className, boolean delete)
  {
    // Changes for a tenant whose maps were never loaded are ignored, because the full load on its
    // first lookup reads the record anyway. The class name is compared case-insensitively.
    if (className.equalsIgnoreCase("Data-Admin-Security-CORSEndpoint") && tenantCorsEndPointPoliciesMap.containsKey(tenantName))
    {
      handleCorsEndPointChanges(cbPage, tenantName, delete);
    }
    else if (className.equalsIgnoreCase("Data-Admin-Security-CORSPolicy") && tenantPolicyNamePolicyObjectMap.containsKey(tenantName))
    {
      handleCorsPolicyChanges(cbPage, tenantName, delete);
    }
  }

  @Override
  public void reloadCache(PRThread thread, String tenantName, StringMap aKeys)
  {
    String type = aKeys.getString("pxObjClass");
    // Boolean.valueOf yields true only for "true" in any case; a missing or other value counts as
    // a save.
    boolean isDelete = Boolean.valueOf(aKeys.getString("wasdelete"));
    if ("Data-Admin-Security-CORSEndpoint".equalsIgnoreCase(type))
    {
      // The key is normalised the same way as in populateCorsEndPointsCache, so "/api/v1/" removes
      // the entry stored as "API/V1".
      String key = getTrimmedResourcePath(aKeys.getString(PYENDPOINT)).toUpperCase();
      if ("shared".equalsIgnoreCase(tenantName))
      {
        // For the shared tenant, every other tenant's endpoint map is dropped, so each is fully
        // reloaded on its next lookup; the shared map is put back without the changed entry, and
        // nothing is put back if it was absent.
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          Map<String, List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
          tenantCorsEndPointPoliciesMap.clear();
          if (null != map)
          {
            map.remove(key);
            tenantCorsEndPointPoliciesMap.put(tenantName, map);
          }
        }
      }
      else
      {
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          if (null != tenantCorsEndPointPoliciesMap.get(tenantName))
          {
            tenantCorsEndPointPoliciesMap.get(tenantName).remove(key);
          }
        }
      }
      // On a save the record key is queued instead of being read now; buildCacheForTenant later
      // re-queries that one record and merges it into the cached map. A delete needs only the
      // removal above.
      if (!isDelete)
      {
        synchronized (tenantEndPointKeys)
        {
          List<String> keylist = tenantEndPointKeys.get(tenantName);
          if (null == keylist)
          {
            keylist = new LinkedList<String>();
          }
          keylist.add(aKeys.getString(PZINSKEY));
          tenantEndPointKeys.put(tenantName, keylist);
        }
      }
    }
    else if ("Data-Admin-Security-CORSPolicy".equalsIgnoreCase(type))
    {
      // Policies are keyed by upper-cased pyPurpose without slash trimming, as in
      // populateCorsPolicyCache.
      String key = aKeys.getString(PYPURPOSE).toUpperCase();
      if ("shared".equalsIgnoreCase(tenantName))
      {
        // As for endpoints, a shared-tenant change clears the other tenants' policy maps and keeps
        // the shared map minus this entry.
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          Map<String, CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.remove(key);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }
      }
      else
      {
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          if (null != tenantPolicyNamePolicyObjectMap.get(tenantName))
          {
            tenantPolicyNamePolicyObjectMap.get(tenantName).remove(key);
          }
        }
      }

      // A saved policy record is queued for buildCacheForTenant to re-read, the same way as a
      // saved endpoint record.
      if (!isDelete)
      {
        synchronized (policyKeys)
        {
          List<String> keylist = policyKeys.get(tenantName);
          if (null == keylist)
          {
            keylist = new LinkedList<String>();
          }
          keylist.add(aKeys.getString(PZINSKEY));
          policyKeys.put(tenantName, keylist);
        }
      }
    }
  }

  /**
   * Checks the CORS headers and returns the headers values while creating Response.
   * 
   * @param tenantName
   * @param resourcePath
   * @param origin
   * @param method
   * @param preflight
   * @param reqHeaders
   * @return Map<String, String>
   */
  public Map<String, String> getCorsResponseHeader(String tenantName, String resourcePath, String origin, String method, boolean preflight,
      List<String> reqHeaders)
  {
    String applicablePolicy;
    oLog.debug("Inside getCorsResponseHeader() method");
    oLog.debug("origin: " + origin + " tenantName: " + tenantName + " resourcePath: " + resourcePath + " method: " + method);
    // An empty map is returned when no policy applies, so the caller adds no CORS headers.
    Map<String, String> corsResponseHeaders = new HashMap<String, String>();

    // The path is normalised the same way as cached endpoint keys: "/api/cases/" becomes
    // "API/CASES".
    String resPath = getTrimmedResourcePath(resourcePath).toUpperCase();
    // Loads or refreshes the tenant's maps before the lookup; that method is synchronized, so
    // concurrent requests wait here.
    buildCacheForTenant(tenantName);
    CORSPolicy policyInfo = getApplicablePolicy(tenantName, resPath, origin, method, preflight, reqHeaders);
    if (policyInfo != null)
    {
      applicablePolicy = policyInfo.getPolicyName();
      oLog.debug("Applicable policy: " + applicablePolicy);
    }
    if (null != policyInfo)
    {
      // A preflight answer carries the allowed methods, the allowed headers and a max age (only
      // when it is positive); an actual request only gets exposed headers, and only when the
      // policy has some.
      if (preflight)
      {
        corsResponseHeaders.put("Access-Control-Allow-Methods", policyInfo.getAllowedMethods());
        if (policyInfo.getMaxAge() > 0)
        {
          corsResponseHeaders.put("Access-Control-Max-Age", Integer.toString(policyInfo.getMaxAge()));
        }

        corsResponseHeaders.put("Access-Control-Allow-Headers", policyInfo.getAllowedHeaders());
      }
      else if (!policyInfo.getExposedHeaders().isEmpty())
      {
        corsResponseHeaders.put("Access-Control-Expose-Headers", policyInfo.getExposedHeaders());
      }

      // The request's own origin is echoed back rather than a wildcard.
      corsResponseHeaders.put("Access-Control-Allow-Origin", origin);

      // The credentials header is only sent when the flag is true, so its value is always "true".
      if (policyInfo.isAllowCredentials())
      {
        corsResponseHeaders.put("Access-Control-Allow-Credentials", Boolean.toString(policyInfo.isAllowCredentials()));
      }
    }

    return corsResponseHeaders;
  }

  /**
   * Iterates the End point list and finds the best policy Matched.
   * 
   * @param tenantName
   * @param resPath
   * @param origin
   * @param method
   * @param preflight
   * @param reqHeaders
   * @return CORSPolicy
   */
  private CORSPolicy getApplicablePolicy(String tenantName, String resPath, String origin, String method, boolean preflight, List<String> reqHeaders)
  {
    List<String> policyList = new LinkedList<String>();
    // TreeMap sorts matches by idx in ascending order, so its first entry is the most specific
    // endpoint.
    Map<Integer, String> filteredMap = new TreeMap<Integer, String>();
    Map<String, List<String>> endPointMap = tenantCorsEndPointPoliciesMap.get(tenantName);
    oLog.debug("endPointMap: " + endPointMap);
    CORSPolicy policyInfo = null;
    int idx;
    // length depends only on the request path and is the same for every entry, so idx ranks
    // entries only by where the first '*' falls in their pattern.
    int length = ("^" + resPath + ".*").length();
    for (Map.Entry<String, List<String>> entry : endPointMap.entrySet())
    {
      // Endpoint keys become regexes: each '*' turns into '.*', and everything from the first '{'
      // to the last '}' becomes a single '.*' because that pattern is greedy, so "A/{ID}/B/{X}"
      // becomes "^A/.*".
      String key = "^" + entry.getKey().replaceAll("\\*", ".*");
      key = key.replaceAll("\\{.*\\}", ".*");

      // A key without a trailing wildcard still matches longer paths: "API/CASES" becomes
      // "^API/CASES.*", which matches "API/CASES/42".
      if (!key.endsWith("*"))
      {
        key = key + ".*";
      }

      if (resPath.matches(key))
      {
        // For "API/V1/CASES", length is 15; key "^API/.*" has its first '*' at 6, giving 9, while
        // "^API/V1/CASES.*" has it at 14, giving 1, so the longer literal prefix wins. Two keys
        // with the same idx leave only the later one.
        idx = length - key.indexOf('*');
        filteredMap.put(idx, entry.getKey());
      }
    }

    // Only the first entry, the one with the lowest idx, is used; the loop breaks after one pass.
    for (Iterator<Map.Entry<Integer, String>> iterator = filteredMap.entrySet().iterator(); iterator.hasNext();)
    {
      Map.Entry<Integer, String> entry = iterator.next();
      policyList.addAll(endPointMap.get(entry.getValue()));
      break;
    }
    oLog.debug("policyList: " + policyList);
    // Policies are tried in the order listed on the endpoint; the first for which
    // doesHaveMatchedOrigin and doesHaveMatchedMethod hold and doesHaveAdditionalHeader does not
    // is chosen.
    for (String policy : policyList)
    {
      // Policy names are looked up trimmed and upper-cased because populateCorsPolicyCache and
      // handleCorsPolicyChanges store keys upper-cased; a name with no cached policy is skipped.
      CORSPolicy corsPolicy = tenantPolicyNamePolicyObjectMap.get(tenantName).get(policy.trim().toUpperCase());
      if (null == corsPolicy)
      {
        continue;
      }
      if (corsPolicy.doesHaveMatchedOrigin(origin) && corsPolicy.doesHaveMatchedMethod(method) && !corsPolicy.doesHaveAdditionalHeader(reqHeaders))
      {
        policyInfo = corsPolicy;
        break;
      }
    }

    return policyInfo;
  }

  /**
   * Reports whether any cached endpoint pattern matches endPoint, using the same regex conversion
   * as getApplicablePolicy but without ranking. endPoint is matched as passed, not trimmed or
   * upper-cased, against the upper-cased keys; a blank endPoint returns false without loading the
   * cache.
   */
  public boolean isCorsSupported(String tenantName, String endPoint)
  {
    String key;
    boolean isSupported = false;
    if (!StringUtils.isBlank(endPoint))
    {
      buildCacheForTenant(tenantName);
      for (Map.Entry<String, List<String>> entry : tenantCorsEndPointPoliciesMap.get(tenantName).entrySet())
      {
        key = "^" + entry.getKey().replaceAll("\\*", ".*");
        key = key.replaceAll("\\{.*\\}", ".*");

        if (!key.endsWith("*"))
        {
          key = key + ".*";
        }

        if (endPoint.matches(key))
        {
          isSupported = true;
          break;
        }
      }
    }
    return isSupported;
  }

  /**
   * Builds a CORSPolicy from a policy record page; header and method lists are comma-split as
   * stored, and each allowed origin comes from pyOrigin on one page of the pyAllowedOrigins list.
   */
  private CORSPolicy getPopulatedInstance(ClipboardPage page)
  {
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
    if (null != allowedOrginList)
    {
      for (Iterator<ClipboardProperty> originiter = allowedOrginList.iterator(); originiter.hasNext();)
      {
        ClipboardPage originPage = originiter.next().getPageValue();
        policy.addAllowedOrigins(originPage.getString("pyOrigin"));
      }
    }
    return policy;
  }

  /*
   * This method updates the map with End point, policy names list.
   */
  private void populateCorsEndPointsCache(PRThread thread, String tenantName, String pzInsKey)
  {
    ClipboardPage cPage = null;
    StringBuilder sb = null;
    // With no record key, a fresh map is filled and replaces the tenant's map; with a key, the
    // tenant's existing map is reused so that the single re-read row is merged into it.
    Map<String, List<String>> endPointMap = new ConcurrentHashMap<String, List<String>>();
    try
    {
      cPage = thread.createPage("Code-Pega-List", "endPointMapping");
      cPage.putString(".pyMaxRecords", "0");
      sb = new StringBuilder();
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
      // Results land in the page's pxResults list; a failure is logged, and whatever the page
      // holds is still processed.
      thread.getDatabase().executeRDB(sb.toString(), cPage);
    }
    catch (Exception ex)
    {
      oLog.error(ex);
    }
    if (cPage != null)
    {
      ClipboardProperty endPointMappings = cPage.getProperty(PXRESULTS);
      if (null != endPointMappings)
      {
        for (Iterator<ClipboardProperty> resultsiter = endPointMappings.iterator(); resultsiter.hasNext();)
        {
          ClipboardPage page = resultsiter.next().getPageValue();
          // Rows are keyed like lookups, with slashes trimmed and upper-cased; a later row with
          // the same key replaces an earlier one.
          String key = getTrimmedResourcePath(page.getString(PYENDPOINT)).toUpperCase();
          // Policy names are split on commas without trimming; spaces around names are trimmed
          // only at lookup.
          String[] policyNames = page.getString("pyMappedPolicies").split(",");
          List<String> policyList = new LinkedList<String>();
          policyList.addAll(Arrays.asList(policyNames));
          endPointMap.put(key, policyList);
        }
      }
      // The temporary list page is removed so that it does not stay on the thread's clipboard.
      cPage.removeFromClipboard();
    }
    // The map is stored even when empty, and an empty map makes buildCacheForTenant load it again
    // on the next lookup.
    tenantCorsEndPointPoliciesMap.put(tenantName, endPointMap);
  }

  /*
   * This method updates the map with Policy and CORSPolicy Object.
   */
  private void populateCorsPolicyCache(PRThread thread, String tenantName, String pzInsKey)
  {
    ClipboardPage cPage = null;
    StringBuilder sb = null;
    // Same rule as the endpoint load: a fresh map on a full load, the tenant's existing map when
    // one record key is re-read.
    Map<String, CORSPolicy> policyMap = new ConcurrentHashMap<String, CORSPolicy>();
    try
    {
      cPage = thread.createPage("Code-Pega-List", "policyInfo");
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
      thread.getDatabase().executeRDB(sb.toString(), cPage);
    }
    catch (Exception ex)
    {
      oLog.error(ex);
    }

    if (cPage != null)
    {
      ClipboardProperty policies = cPage.getProperty(PXRESULTS);
      if (null != policies)
      {
        for (Iterator<ClipboardProperty> resultsiter = policies.iterator(); resultsiter.hasNext();)
        {
          ClipboardPage page = resultsiter.next().getPageValue();
          CORSPolicy policy = (getPopulatedInstance(page));
          String key = page.getString(PYPURPOSE).toUpperCase();
          // Keyed by upper-cased pyPurpose; a later row with the same name replaces an earlier
          // one.
          policyMap.put(key, policy);
        }
      }
      cPage.removeFromClipboard();
    }
    // Stored even when empty, which makes the next buildCacheForTenant run a full load again.
    tenantPolicyNamePolicyObjectMap.put(tenantName, policyMap);
  }

  /**
   * Strips every leading and trailing slash, one character per pass: "//api/v1/" gives "api/v1",
   * and "/" gives an empty string.
   */
  private String getTrimmedResourcePath(String resPath)
  {
    String path;
    for (path = resPath; path.startsWith("/"); path = path.substring(1))
    {
      // This is to remove leading slashes "/"
    }

    for (; path.endsWith("/"); path = path.substring(0, path.length() - 1))
    {
      // This is to remove trailing slashes "/"
    }
    return path;
  }

  /**
   * Applies a saved or deleted endpoint page directly to the cached map: a delete removes the key,
   * a save replaces its policy list. For the shared tenant the other tenants' endpoint maps are
   * cleared; for other tenants nothing happens if the tenant map is absent.
   */
  private void handleCorsEndPointChanges(ClipboardPage cbPage, String tenantName, boolean delete)
  {
    String key = getTrimmedResourcePath(cbPage.getString(PYENDPOINT)).toUpperCase();
    if (delete)
    {
      if ("shared".equalsIgnoreCase(tenantName))
      {
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          Map<String, List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
          map.remove(key);
          tenantCorsEndPointPoliciesMap.clear();
          tenantCorsEndPointPoliciesMap.put(tenantName, map);
        }
      }
      else
      {
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          if (null != tenantCorsEndPointPoliciesMap.get(tenantName))
          {
            tenantCorsEndPointPoliciesMap.get(tenantName).remove(key);
          }
        }
      }
    }
    else
    {
      String[] policyNames = cbPage.getString("pyMappedPolicies").split(",");
      List<String> policyList = new LinkedList<String>();
      policyList.addAll(Arrays.asList(policyNames));

      if ("shared".equalsIgnoreCase(tenantName))
      {
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          Map<String, List<String>> map = tenantCorsEndPointPoliciesMap.remove(tenantName);
          map.put(key, policyList);
          tenantCorsEndPointPoliciesMap.clear();
          tenantCorsEndPointPoliciesMap.put(tenantName, map);
        }
      }
      else
      {
        synchronized (tenantCorsEndPointPoliciesMap)
        {
          if (null != tenantCorsEndPointPoliciesMap.get(tenantName))
          {
            tenantCorsEndPointPoliciesMap.get(tenantName).put(key, policyList);
          }
        }
      }
    }
  }

  /**
   * Works like handleCorsEndPointChanges for policy records, except that deleting a policy for a
   * non-shared tenant drops that tenant's whole policy map, so its next lookup reloads every
   * policy.
   */
  private void handleCorsPolicyChanges(ClipboardPage cbPage, String tenantName, boolean delete)
  {
    String key = cbPage.getString(PYPURPOSE).toUpperCase();
    if (delete)
    {
      if ("shared".equalsIgnoreCase(tenantName))
      {
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          Map<String, CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.remove(key);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }
      }
      else
      {
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          if (null != tenantPolicyNamePolicyObjectMap.get(tenantName))
          {
            tenantPolicyNamePolicyObjectMap.remove(tenantName);
          }
        }
      }
    }
    else
    {
      CORSPolicy policy = getPopulatedInstance(cbPage);
      if ("shared".equalsIgnoreCase(tenantName))
      {
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          Map<String, CORSPolicy> map = tenantPolicyNamePolicyObjectMap.remove(tenantName);
          map.put(key, policy);
          tenantPolicyNamePolicyObjectMap.clear();
          tenantPolicyNamePolicyObjectMap.put(tenantName, map);
        }
      }
      else
      {
        synchronized (tenantPolicyNamePolicyObjectMap)
        {
          if (null != tenantPolicyNamePolicyObjectMap.get(tenantName))
          {
            tenantPolicyNamePolicyObjectMap.get(tenantName).put(key, policy);
          }
        }
      }
    }
  }

  /**
   * Runs under the instance lock. It uses the caller's thread from ThreadContainer, or borrows one
   * for the tenant when none is bound.
   */
  private synchronized void buildCacheForTenant(String tenantName)
  {
    PRThread thread = null;
    PRThread threadborrowed = null;
    try
    {
      thread = ThreadContainer.get();
      if (null == thread)
      {
        threadborrowed = getThread(tenantName);
        thread = threadborrowed;
      }

      // A missing or empty map triggers a full load; the queued endpoint keys are then dropped
      // because the full load already read those records.
      if (null == tenantCorsEndPointPoliciesMap.get(tenantName) || tenantCorsEndPointPoliciesMap.get(tenantName).isEmpty())
      {
        populateCorsEndPointsCache(thread, tenantName, null);
        tenantEndPointKeys.remove(tenantName);
      }

      // Each queued key re-reads one record into the existing map; the queue is cleared afterwards
      // either way.
      if (null != tenantEndPointKeys.get(tenantName))
      {
        for (String key : tenantEndPointKeys.get(tenantName))
        {
          populateCorsEndPointsCache(thread, tenantName, key);
        }
      }
      tenantEndPointKeys.remove(tenantName);

      // Queued policy keys are not dropped after a full load, so those records are read once more
      // by the loop below.
      if (null == tenantPolicyNamePolicyObjectMap.get(tenantName) || tenantPolicyNamePolicyObjectMap.get(tenantName).isEmpty())
      {
        populateCorsPolicyCache(thread, tenantName, null);
      }

      if (null != policyKeys.get(tenantName))
      {
        for (String key : policyKeys.get(tenantName))
        {
          populateCorsPolicyCache(thread, tenantName, key);
        }
      }
      policyKeys.remove(tenantName);

    }
    catch (Exception ex)
    {
      oLog.error("error in updating CORS cache", ex);
    }
    finally
    {
      // Only a borrowed thread is handed back; a thread taken from ThreadContainer stays with the
      // caller.
      returnThread(threadborrowed);
    }

  }

  private PRThread getThread(String tenantName)
  {
    // The borrow argument joins the browser requestor type and the tenant name with ";;".
    String argument = PRRequestor.RequestorType.BROWSER + ";;" + tenantName;
    return PREngineProvider.getSession().borrowThread(argument);
  }

  // Returns a borrowed thread to the session
  private void returnThread(PRThread borrowedThread)
  {
    if (null != borrowedThread)
    {
      PREngineProvider.getSession().returnThread(borrowedThread);
    }
  }
}
