/*
 * Backs a session-local data page container with a shared global page cache, keyed by data page
 * name, session id, tenant id and a string form of the parameters. Each lookup tries the local
 * container first. On a miss it fetches the page from the global cache, wraps it in a new instance
 * marked FROM_CACHE and stores that instance locally, so the next lookup is served locally.
 * Removal deletes from both stores and prefers the local result, and clear() writes local
 * instances back into the cache before emptying the local container.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageDefinitionProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pagestore.DataPageGlobalCache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;

public class DeclarativePageInstanceContainerAdaptor
implements DeclarativePageInstanceContainer
{

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final LogHelper oLog = new LogHelper(DeclarativePageInstanceContainerAdaptor.class);

  private final DeclarativePageInstanceContainerImpl localContainer;

  private final DataPageGlobalCache dataPageGlobalCache;
  /**
   * Session id and tenant id are part of every cache key used by get, remove and put below.
   */
  private final String sessionId;
  private final String tenantId;
  private final DataPageDefinitionProvider dpDefProvider;
  /**
   * Pages fetched by getFromCache are re-parented under this object; pages taken by
   * removeFromCache are not.
   */
  private final ClipboardObject parentDir;


  public DeclarativePageInstanceContainerAdaptor(
      DeclarativePageInstanceContainer localContainer,
      DataPageGlobalCache dataPageCache,
      String sessionId,
      String tenantId,
      DataPageDefinitionProvider dpDefProvider,
      ClipboardObject parentDir)
  {
    // The cast makes construction fail with ClassCastException unless the container is a
    // DeclarativePageInstanceContainerImpl; the adaptor needs its getStringRepOfParameterPage and
    // getStrParamToDPINameMap methods.
    this.localContainer = (DeclarativePageInstanceContainerImpl) localContainer;
    this.dataPageGlobalCache = dataPageCache;
    this.sessionId = sessionId;
    this.tenantId = tenantId;
    this.dpDefProvider = dpDefProvider;
    this.parentDir = parentDir;
  }

   @Override
  public String buildDPIName(
      DeclarativePageDefinition aDPDef,
      String aDPNameInDef,
      ParameterPage aParameterPage,
      IPRThread aIPRThread)
   {
    return localContainer.buildDPIName(aDPDef, aDPNameInDef, aParameterPage, aIPRThread);
  }

  @Override
  public DeclarativePageInstance getDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage)
  {
    // First look through local pages
    DeclarativePageInstance dpi = localContainer.getDPI(aDPDef, aDPNameInDef, aParameterPage);
    if (dpi == null) // If local is null look in the cache and if found, set it in local as well
    {
      //we didnt find the DP in local container, look in the global cache for it
      oLog.debug(() -> "local DPI is null for " + aDPNameInDef + "; with params: " + aParameterPage);
      dpi = getFromCache(aDPDef, aDPNameInDef, aParameterPage);
      if (dpi != null)
      {
        // Registering under the instance's own name means a repeat call with the same arguments
        // returns at the local lookup and skips the cache.
        localContainer.putDPI(aDPDef, aDPNameInDef, aParameterPage, dpi, dpi.getName());
      }
    } 
    return dpi;
  }

  /**
   * If found then remove the page from global cache and return it in the form of a different DPI than the one stored in cache
   */
  private DeclarativePageInstance removeFromCache(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage)
  {
    if (skipCache(aDPDef))
    {
      return null;
    }
    
    DeclarativePageInstance dpi = null;
    String strParams  = localContainer.getStringRepOfParameterPage(aDPDef, aParameterPage);
    // The cache key is built the same way as in getFromCache, so a page stored by clear() under
    // the same name and parameter string is the one removed here.
    ClipboardPageAPI dataPage = (ClipboardPageAPI) dataPageGlobalCache.removePage(aDPNameInDef,sessionId,tenantId,strParams);
    if (dataPage != null) {
      oLog.debug(() -> dataPage.getName() + " removed from cache. DPName: " + aDPNameInDef + "; params: " + strParams);
      // The new instance gets the page's stored load time rather than the current time.
      dpi = aDPDef.generatePageInstance(aDPDef.getKey(), dataPage, "FROM_CACHE", null, dataPage.getDeclarePageLoadTime());
    }
      
    return dpi;
  }
  
  private boolean skipCache(DeclarativePageDefinition declarativePageDefinition) {
    // Definitions that refresh once per interaction bypass the cache for both get and remove, so
    // such pages only ever live in the local container.
    boolean skip = declarativePageDefinition.isRefreshOncePerInteraction();
    if (skip) {
      oLog.debug(() -> "Cache skipped for DPDef: "+declarativePageDefinition.getPageName());
    }
    return skip;
  }

  private DeclarativePageInstance getFromCache(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage)
  {
    if (skipCache(aDPDef))
    {
      return null;
    }
    DeclarativePageInstance dpi = null;
    String strParams  = localContainer.getStringRepOfParameterPage(aDPDef, aParameterPage);
    ClipboardPageAPI dataPage = (ClipboardPageAPI) dataPageGlobalCache.getPage(aDPNameInDef,sessionId,tenantId,strParams);

    if (dataPage != null) {
      oLog.debug(() -> dataPage.getName() + " get from cache. DPName: " + aDPNameInDef + "; params: " + strParams);
      dpi = aDPDef.generatePageInstance(aDPDef.getKey(), dataPage, "FROM_CACHE", null, dataPage.getDeclarePageLoadTime());
      // Attaching the cached page to parentDir places it under this container's clipboard parent.
      dataPage.setParent(parentDir);
    }
      
    return dpi;
  }

  @Override
  public DeclarativePageInstance getDPI(String aDPInstanceName)
  {
    // Search local, then search globalcache
    // Needs DP Declaration because implementation uses names ...
    DeclarativePageInstance dpi = localContainer.getDPI(aDPInstanceName);
    
    if (dpi == null)
    {
      DeclarativePageDefinition dpDef = dpDefProvider.getDataPageDefinition(aDPInstanceName);
      if (dpDef != null && !dpDef.hasParameters())  // Note: This method does not have parameters, so skip if it's parameterized
      {
        oLog.debug(() -> "local DPI is null for " + aDPInstanceName);
        // With no parameter page, the cache key uses whatever string getStringRepOfParameterPage
        // returns for null.
        dpi = getFromCache(dpDef, aDPInstanceName, null);
        if (dpi != null)
        {
          localContainer.putDPI(dpDef, aDPInstanceName, null, dpi, dpi.getName());
        }
      }
    }
    return dpi; 
  }

  @Override
  public String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage)
  {
    String dpiName = localContainer.getDPIName(aDPDef, aDPNameInDef, aParameterPage);
    if (dpiName == null) {
      oLog.debug(() -> "local DPI is null for "+ aDPNameInDef + " with params: " + aParameterPage);
      // A cache hit here stores the instance locally as a side effect, so asking for the name also
      // loads the page.
      DeclarativePageInstance dpi = getFromCache(aDPDef, aDPNameInDef, aParameterPage);
      if (dpi != null)
      {
        localContainer.putDPI(aDPDef, aDPNameInDef, aParameterPage, dpi, dpi.getName());
        dpiName = dpi.getName();
      }
    }
    return dpiName;
  }

  @Override
  public Set getAllDPInstanceNames()
  {
    // This and the delegating methods below see only the local container; pages still sitting in
    // the global cache are not counted or listed until a lookup pulls them in.
    return localContainer.getAllDPInstanceNames();
  }

  @Override
  public ParameterPage getDPIParameterPage(String aDPInstanceName)
  {
    return localContainer.getDPIParameterPage(aDPInstanceName);
  }

  @Override
  public void setParamPageForDPName(String aDPInstanceName, ParameterPage aPPage)
  {
    localContainer.setParamPageForDPName(aDPInstanceName, aPPage);
  }

  @Override
  public Set getAllDPInstances()
  {
    return localContainer.getAllDPInstances();
  }

  @Override
  public Map getAllDPInstancesMap()
  {
    return localContainer.getAllDPInstancesMap();
  }

  @Override
  public Set getAllLODPInstanceNames()
  {
    // Load-only data page APIs are not supported and throw on every call.
    throw new IllegalStateException("A DPIAdaptor does not support editable data page apis");
  }

  @Override
  public void putDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, DeclarativePageInstance aDpi, String aDPIName)
  {
    localContainer.putDPI(aDPDef, aDPNameInDef, aParameterPage, aDpi, aDPIName);
  }

  @Override
  public DeclarativePageInstance removeDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, boolean removeNameLookupMapping)
  {
     // The local removal runs first and the cache removal always follows, so a page is dropped
     // from both stores even when the local copy existed.
     DeclarativePageInstance dpiRemoved = localContainer.removeDPI(aDPDef, aDPNameInDef, aParameterPage, removeNameLookupMapping);
     DeclarativePageInstance dpiRemovedFromCache = removeFromCache(aDPDef, aDPNameInDef, aParameterPage);
     oLog.debug(() -> "local dpi removed: " + dpiRemoved + "; dpi removed from cache: " + dpiRemovedFromCache);
     // For example, if local removal returns null but the cache held the page, the freshly
     // generated cache instance is returned.
     return (dpiRemoved != null) ? dpiRemoved : dpiRemovedFromCache;
  }

  @Override
  public DeclarativePageInstance removeDPI(String aDPInstanceName, String aDPNameInDef, boolean removeNameLookupMapping)
  {
    // The definition is looked up by the name in the definition, not by the instance name as in
    // getDPI(String).
    DeclarativePageDefinition dataPageDefinition = dpDefProvider.getDataPageDefinition(aDPNameInDef);
    DeclarativePageInstance dpiRemovedFromCache = null;
    if (dataPageDefinition != null) {
      oLog.debug(() -> "definition found for: " + aDPInstanceName);
      // The parameter page is read here, while the instance is still in the local container and
      // before the local removal below.
      ParameterPage dpiParameterPage = localContainer.getDPIParameterPage(aDPInstanceName);
      
      // A parameterized definition with no known parameter page cannot form a cache key, so only
      // the local copy is removed; an unparameterized one proceeds with null parameters.
      if ((dpiParameterPage != null) ||  !dataPageDefinition.hasParameters()) {
        dpiRemovedFromCache = removeFromCache(dataPageDefinition, aDPNameInDef, dpiParameterPage);
      } 
    }

     DeclarativePageInstance dpiRemoved = localContainer.removeDPI(aDPInstanceName, aDPNameInDef, removeNameLookupMapping);
     // The guard keeps the toString call from running when debug logging is off.
     if (oLog.isDebugEnabled()) {
       String dpiFromCache = (dpiRemovedFromCache != null) ? dpiRemovedFromCache.toString(): "null";
       oLog.debug(() -> "local dpi removed: " + dpiRemoved + "; dpi removed from cache: " + dpiFromCache);
     }
     return (dpiRemoved != null) ? dpiRemoved : dpiRemovedFromCache;
  }

  @Override
  public int estimateDataSize()
  {
    return localContainer.estimateDataSize();
  }

  @Override
  public int size()
  {
    return localContainer.size();
  }

  /**
   * return all page instances back into cache and clear them out
   */
  @Override
  public void clear()
  {
    // first put all the page instances into the cache (unless they are refreshed per interaction)
    Set<DeclarativePageInstance> dpInstances = localContainer.getAllDPInstances();
    // Invert the params-to-name map so each instance's params can be looked up by its name
    Map<String, String> dpiToStrParams = MapUtils.invertMap(localContainer.getStrParamToDPINameMap());
    
    for (DeclarativePageInstance dpInstance : dpInstances)
    {
      // Instances refreshed per interaction are not written back, which matches skipCache keeping
      // their definitions out of the cache.
      if (!dpInstance.isRefreshedPerInteraction())
      {
        // Params is null for an instance whose name has no entry in the inverted map; if two
        // parameter strings map to the same name, only one of them survives the inversion.
        final String params = dpiToStrParams.get(dpInstance.getName());
        // The key uses the definition name with the parameter postfix stripped, matching the
        // aDPNameInDef keys that getFromCache and removeFromCache look up.
        dataPageGlobalCache.putPage(getDefNameFromDecoratedName(dpInstance.getName()), sessionId, tenantId, params, dpInstance.getPage());
        oLog.debug(() -> "putting "+dpInstance.getName() + " , params: " + params + "in cache");
      }
    }
    // The local container is emptied only after every eligible page has been put into the cache.
    localContainer.clear();
  }
  
  public static final String parameterizedDPName_PA = "_pa"; 
  private static final String parameterizedDPNamePZ = "pz";
  /**
   * Matches "_pa", then one or more hex digits or hyphens, then "pz" at the very end of the input;
   * for example "D_Orders_pa3f-2bpz" matches from "_pa3f-2bpz".
   */
  private static final String parameterizedDPNamePostfixRegex = parameterizedDPName_PA + "[0-9A-Fa-f\\-]+" + parameterizedDPNamePZ + "\\z";
  private static final Pattern  parameterizedDPNamePostfixPattern = Pattern.compile(parameterizedDPNamePostfixRegex);

  /**
   * Strips the parameterized postfix from a decorated data page instance name.
   */
  private String getDefNameFromDecoratedName(String aDecoratedName)
  {
    String dpName = aDecoratedName;
    if (aDecoratedName != null)
    {
      // Names not ending in "pz" cannot match the pattern, so they are returned unchanged without
      // running the regex.
      if (!dpName.endsWith(parameterizedDPNamePZ))
      {
        return dpName;
      }
      Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aDecoratedName);
      // find() scans from the left for the first position where the anchored pattern fits, so
      // "D_pa_pa12pz" matches at the second "_pa" and yields "D_pa". A name that ends in "pz" but
      // has no match, and a null name, are returned as given.
      if (matcher.find())
      {
        dpName = aDecoratedName.substring(0, matcher.start());
      }
    }
    return dpName;
  }

  @Override
  public Map passivate()
  {
    // Passivation is not supported and throws on every call, as does activate below.
    throw new IllegalStateException("A DPIAdaptor does not support passivation or activation");
  }

  @Override
  public void activate(Map aPassivatedData)
  {
    throw new IllegalStateException("A DPIAdaptor does not support passivation or activation");
  }

  @Override
  public List<String> flushAllLoadOnlyDPINames(DeclarativePageDefinition aDPDef, String newDPINameInDirToSkip)
  {
    // Load-only data page APIs are not supported and throw on every call.
    throw new IllegalStateException("A DPIAdaptor does not support editable data page apis");
  }

}
