/*
 * Keeps an in-memory index of REST service rules so request URIs can be matched to a service
 * method. One instance, created lazily through the holder class, chooses a cache implementation
 * from the restservice/cachetype setting and records whether the data layer is multi-tenant.
 * initCache reads all Rule-Service-REST rows via native SQL and passes each to addToCache, which
 * groups rules under a key made of an optional tenant hash, package, class, and either the method
 * (rules without a version) or the first resource-path segment. Each group is a URLTemplateNode
 * tree updated through URLTemplateNodeUtils, and lookups rebuild the same key from the request
 * URI.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.integration.engine.internal.services.http.cache.RESTServiceCache;
import com.lanritec.belvarex.integration.engine.internal.services.http.cache.impl.RESTServiceCacheFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.integration.service.ServiceRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RESTServiceCacheProvider
{
  private static final String FILTERLABEL = "A";
  private static final String FILTEROPERATOR = " AND ";
  private static final String RESOURCEPATH = "pyResourcePath";
  /**
   * A tenant id equal to this is handled like no tenant: keys get no tenant prefix and URIs are
   * parsed without a tenant segment.
   */
  private static final Object SHARED_TENANT = "shared";
  private static final String HASH = "#";
  private static final String SLASH = "/";
  private static final LogHelper oLog = new LogHelper(RESTServiceCacheProvider.class);

  /**
   * Static, yet assigned by the constructor; the static helpers that read it are reached only
   * through instance methods, so it is set by then.
   */
  private static boolean mTEnvironment = false;
  /**
   * Maps lookup keys to the root URLTemplateNode of each rule group.
   */
  private RESTServiceCache cache;

  /* Restricting instantiation */
  RESTServiceCacheProvider()
  {
    Settings settings = PREngineProvider.getExec().getSettings();

    // Defaults to LOCAL; trimming and upper-casing make " local " select the same implementation.
    String cacheType = settings.getSetting("restservice/cachetype", "LOCAL").trim().toUpperCase();

    cache = RESTServiceCacheFactory.getRESTServiceCache(cacheType);

    mTEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();
  }

  /**
   * Holder idiom: class initialisation builds the instance once, on the first getInstance call.
   */
  static class InstanceHolder
  {
    static final RESTServiceCacheProvider INSTANCE = new RESTServiceCacheProvider();
  }

  public static RESTServiceCacheProvider getInstance()
  {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A DatabaseException is logged at debug level only and leaves the cache as it was; otherwise
   * every returned row is converted and added.
   */
  public void initCache(IPRThread prthread)
  {
    List<StringMap> servicesLst = null;

    try
    {
      servicesLst = getDataInstance("Rule-Service-REST", populateColumnList(), prthread);
    }
    catch (DatabaseException e)
    {
      oLog.debug("Unable to retrieve REST Services records");
    }

    if ((servicesLst != null) && (!servicesLst.isEmpty()))
    {

      for (StringMap result : servicesLst)
      {
        addToCache(toServiceRuleInfo(result));
      }
    }

  }

  /**
   * Fetches or creates the root node for the rule's lookup key, merges the resource key, instance
   * key and method into it, then writes the root back with add, also when it came from the cache.
   */
  public void addToCache(ServiceRuleInfo restServiceInfo)
  {
    if (restServiceInfo == null)
    {
      return;
    }

    boolean isLegacy = false;
    URLTemplateNode urlTempObj = null;

    String instanceKey = restServiceInfo.getPzInsKey();
    String cusMethod = restServiceInfo.getServiceMethod();
    String rscPath = restServiceInfo.getResourcePath();
    rscPath = rscPath == null ? "" : rscPath;// Treat a missing resource path as empty

    String serviceRuleVersion = restServiceInfo.getRuleVersion();

    // For a legacy rule with method GET and path "orders/{id}" this gives "GET/orders/{id}"; a
    // versioned rule keeps its path unchanged.
    String resourceKey = getResourcePath(cusMethod, rscPath, serviceRuleVersion);

    String serviceLookUpKey = constructServiceLookUpKey(restServiceInfo);

    urlTempObj = this.cache.get(serviceLookUpKey);

    if (urlTempObj == null)
    {
      urlTempObj = new URLTemplateNode(serviceLookUpKey);
    }

    isLegacy = isLegacyService(serviceRuleVersion);

    URLTemplateNodeUtils.updateNode(urlTempObj, resourceKey, instanceKey, isLegacy, cusMethod);

    this.cache.add(serviceLookUpKey, urlTempObj);

  }

  /**
   * A null or empty version marks a legacy rule, which changes both the lookup key and the
   * resource key format.
   */
  private static boolean isLegacyService(String serviceRuleVersion)
  {
    return StringUtils.isEmpty(serviceRuleVersion);
  }

  /**
   * Builds the same keys as addToCache but leaves the cache unchanged; when no group exists yet,
   * an empty node is searched, so the result comes from URLTemplateNodeUtils on that empty tree.
   */
  public Set<String> checkDuplicateServiceRule(ServiceRuleInfo restServiceInfo)
  {
    String serviceLookUpKey = constructServiceLookUpKey(restServiceInfo);
    String cusMethod = restServiceInfo.getServiceMethod();
    String rscPath = restServiceInfo.getResourcePath();
    rscPath = rscPath == null ? "" : rscPath;

    URLTemplateNode urlTempObj = this.cache.get(serviceLookUpKey);

    String serviceRuleVersion = restServiceInfo.getRuleVersion();

    if (urlTempObj == null)
    {
      urlTempObj = new URLTemplateNode(serviceLookUpKey);
    }

    String resourceKey = getResourcePath(cusMethod, rscPath, serviceRuleVersion);

    return URLTemplateNodeUtils.findMatchingResource(urlTempObj, resourceKey, true);

  }

  /**
   * Legacy examples with method GET: path "" gives "GET", "orders" gives "GET/orders", and
   * "/orders" also gives "GET/orders".
   */
  private String getResourcePath(String cusMethod, String rscPath, String serviceRuleVersion)
  {
    boolean isLegacy = false;
    isLegacy = isLegacyService(serviceRuleVersion);

    if (isLegacy)
    {
      if (!rscPath.isEmpty() && !rscPath.startsWith(SLASH))
      {
        rscPath = SLASH + rscPath;
      }

      rscPath = cusMethod + rscPath;
    }

    return rscPath;
  }

  /**
   * Removes the rule's instance key under its method; the whole group is dropped once its root has
   * no children, otherwise the updated root is written back.
   */
  public void removeFromCache(ServiceRuleInfo restServiceInfo)
  {
    if (restServiceInfo == null)
    {
      return;
    }

    String serviceLookUpKey = constructServiceLookUpKey(restServiceInfo);

    URLTemplateNode rootNode = cache.get(serviceLookUpKey);

    if (rootNode != null)
    {

      URLTemplateNodeUtils.deleteRuleFromCache(rootNode, restServiceInfo.getServiceMethod(), restServiceInfo.getPzInsKey());

      if (rootNode.getChildren() != null && rootNode.getChildren().isEmpty())
      {
        cache.remove(serviceLookUpKey);
      }
      else
      {
        cache.add(serviceLookUpKey, rootNode);
      }

    }

  }

  /**
   * pzTenantId is projected only in a multi-tenant system, so rows are keyed by tenant only there.
   */
  private static List<String> populateColumnList()
  {
    List<String> colList = new ArrayList<String>(8);

    colList.add("pzInsKey");

    colList.add("pyCusMethod");
    colList.add("pyCusClass");
    colList.add("pyCusPackage");
    colList.add(RESOURCEPATH);
    colList.add("pyServiceRuleVersion");

    if (mTEnvironment)
    {
      colList.add("pzTenantId");
    }

    return colList;
  }

  /**
   * True when findBestMatchingResource returns a non-empty method for the lower-cased path.
   */
  public boolean isValidEndpoint(String tenantName, String resourcePath)
  {
    String cusMethods = findBestMatchingResource(tenantName, resourcePath.toLowerCase());
    return StringUtils.isNotEmpty(cusMethods);
  }

  /*
   * Getting the instance of the class specified
   */
  private static List<StringMap> getDataInstance(String className, List<String> properties, IPRThread prthread) throws DatabaseException
  {

    if (oLog.isDebugEnabled())
      oLog.debug("Retrieving record for class name : " + className);

    // Record-level security is turned off for this query, and tenant qualification too in a
    // multi-tenant system.
    NativeSQLBuilder sqlBuilder = (NativeSQLBuilder) ((PegaDatabase) prthread.getDatabase()).getNativeSQLBuilder();
    sqlBuilder.setSecurityEnabled(false);
    sqlBuilder.setMaxRecords(0);

    if (mTEnvironment)
    {
      sqlBuilder.setTenantQualification(false);
    }

    List<ProjectionField> projectionsList = new ArrayList<ProjectionField>();

    for (String columns : properties)
    {
      projectionsList.add(NativeSQL.field(FILTERLABEL, columns, columns));
    }

    Map<String, String> propMap = new HashMap<String, String>();
    propMap.put("pxObjClass", "Rule-Service-REST");

    // The map has one entry, so this yields a single filter labelled "A0" and filter logic "A0".
    Filter filter[] = new Filter[propMap.size()];
    StringBuilder filterLogic = new StringBuilder();
    getFilterObject(propMap, filter, filterLogic);

    sqlBuilder.select(projectionsList.toArray(new ProjectionField[0]));

    sqlBuilder.from(className, FILTERLABEL).where(filter).filterLogic(filterLogic.toString());

    return PREngineProvider.getData().executeNativeSQL(sqlBuilder, prthread);

  }

  /**
   * Fills filter[i] with labels A0, A1 and so on, joined by " AND "; two entries give "A0 AND A1".
   * The array must hold at least propMap.size() elements.
   */
  private static void getFilterObject(Map<String, String> propMap, Filter filter[], StringBuilder filterLogic)
  {
    int index = 0;
    if (propMap != null)
    {
      for (Map.Entry<String, String> prop : propMap.entrySet())
      {
        filter[index] = NativeSQL.filter(FILTERLABEL + index, prop.getKey(), OperatorType.EQ, prop.getValue(), true);

        if (index != 0)
        {
          filterLogic.append(FILTEROPERATOR);
        }

        filterLogic.append(FILTERLABEL + index);
        index++;
      }
    }

  }

  /**
   * Examples, single-tenant: package party, class org, versioned path "v1/items/{id}" gives
   * "party#org#v1"; a legacy rule with method GET gives "party#org#GET". In a multi-tenant system
   * tenant t1 adds the prefix "t1#".
   */
  private static String constructServiceLookUpKey(ServiceRuleInfo restServiceInfo)
  {
    String tenantID = restServiceInfo.getTenantID();
    String tenantName = getTenantName(tenantID);

    String cusMethod = restServiceInfo.getServiceMethod();
    String cusClass = restServiceInfo.getServiceClass();
    String cusPackage = restServiceInfo.getServicePackage();
    String resourcePath = restServiceInfo.getResourcePath();

    String serviceRuleVersion = restServiceInfo.getRuleVersion();
    boolean isLegacy = false;
    isLegacy = isLegacyService(serviceRuleVersion);

    String serviceLookUpKey = tenantName + cusPackage + HASH + cusClass + HASH + (isLegacy ? cusMethod : resourcePath.split(SLASH, 2)[0]);

    return serviceLookUpKey;
  }

  /**
   * In a multi-tenant system an empty id is replaced by the current thread's requestor tenant
   * hash, and PRRuntimeException is thrown when there is no current thread; shared, empty or
   * single-tenant cases give "".
   */
  private static String getTenantName(String tenantID)
  {
    if (mTEnvironment)
    {
      if (StringUtils.isEmpty(tenantID))
      {
        PRThread prThread = ThreadContainer.get();
        if (prThread == null)
          throw new PRRuntimeException("No current processing thread, unable to satisfy this request.");
        tenantID = ((IPRRequestor) prThread.getRequestor()).getTenantIDHash();
      }

      if (!StringUtils.isEmpty(tenantID) && !SHARED_TENANT.equals(tenantID))
        return tenantID + HASH;
    }
    return "";
  }

  /**
   * Copies the projected columns into ServiceRuleInfo in its constructor order.
   */
  private static ServiceRuleInfo toServiceRuleInfo(StringMap result)
  {
    String instanceKey = result.getString("pzInsKey");

    String rscPath = result.getString(RESOURCEPATH);
    String cusMethod = result.getString("pyCusMethod");
    String cusClass = result.getString("pyCusClass");
    String cusPackage = result.getString("pyCusPackage");

    String serviceRuleVersion = result.getString("pyServiceRuleVersion");

    String tenantId = result.getString("pzTenantId");

    return new ServiceRuleInfo(tenantId, cusPackage, cusClass, cusMethod, rscPath, instanceKey, serviceRuleVersion);
  }

  /**
   * Trace without a tenant: "party/org/get/orders/5" becomes "/party/org/get/orders/5", tokens
   * give package party, class org, method get, and the third slash at index 10 leaves resource
   * "get/orders/5" under key "party#org#get". With a tenant, every position shifts by one segment.
   * Fewer than three segments after the optional tenant segment throw
   * ArrayIndexOutOfBoundsException.
   */
  public String findBestMatchingResource(String tenantID, String runTimeServiceURI)
  {
    int start_index = 1;
    if (!StringUtils.isEmpty(tenantID) && tenantID.length() > 0 && !SHARED_TENANT.equals(tenantID))
    {
      start_index = 2; // Skip the tenant segment
    }

    runTimeServiceURI = runTimeServiceURI.toLowerCase();
    if (!runTimeServiceURI.startsWith(SLASH))
    {
      runTimeServiceURI = SLASH + runTimeServiceURI;
    }

    String[] cacheTokens = runTimeServiceURI.split(SLASH); // url: /Party/Organization/GET
    String cusPackage = cacheTokens[start_index];
    String cusClass = cacheTokens[start_index + 1];
    String cusMethod = cacheTokens[start_index + 2];

    String resource = runTimeServiceURI.substring(StringUtils.ordinalIndexOf(runTimeServiceURI, SLASH, start_index + 2) + 1);// Including
                                                                                                                             // root
    // resource name

    String key = cusPackage + HASH + cusClass + HASH + cusMethod;
    String tenantName = getTenantName(tenantID);

    String tenantKey = tenantName + key;

    // The tenant-qualified group is tried first; in a multi-tenant system an empty result is
    // retried against the key without a tenant prefix.
    String serviceMethod = URLTemplateNodeUtils.findBestMatchingResource(this.cache.get(tenantKey), resource, false);

    if (!StringUtils.isNotEmpty(serviceMethod) && mTEnvironment)
    {
      return URLTemplateNodeUtils.findBestMatchingResource(this.cache.get(key), resource, false);
    }
    return serviceMethod;
  }

  /**
   * Parses the URI as findBestMatchingResource does, but only checks that a group exists for the
   * key, not that any resource in it matches.
   */
  public boolean isValidKeyInCache(String tenantID, String runTimeServiceURI)
  {
    int start_index = 1;
    if (!StringUtils.isEmpty(tenantID) && tenantID.length() > 0 && !SHARED_TENANT.equals(tenantID))
      start_index = 2;
    runTimeServiceURI = runTimeServiceURI.toLowerCase();
    if (!runTimeServiceURI.startsWith(SLASH))
      runTimeServiceURI = SLASH + runTimeServiceURI;
    String cacheTokens[] = runTimeServiceURI.split(SLASH);
    String cusPackage = cacheTokens[start_index];
    String cusClass = cacheTokens[start_index + 1];
    String cusMethod = cacheTokens[start_index + 2];

    // Check cache with tenant
    String key = cusPackage.concat(HASH).concat(cusClass).concat(HASH).concat(cusMethod);
    String tenantName = getTenantName(tenantID);
    String tenantKey = tenantName + key;
    URLTemplateNode node = this.cache.get(tenantKey);
    if (node != null)
      return true;

    // Fall back to the key without tenant
    if (mTEnvironment)
    {
      URLTemplateNode sharedNode = this.cache.get(key);
      return sharedNode != null;
    }
    return false;
  }
}
