package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for managing declarative pages (data pages) of one thread: their definitions
 * (through the definition cache), their instances (through the thread, its requestor and node)
 * and the names of parameterized instances.
 */
public class DeclarativePageUtilsImpl implements DeclarativePageUtilsAPI {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /** versionString */
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageUtilsImpl.java,v 1.16 2007/05/02 14:01:41 devuser_b Exp $");

  /** logging*/
  private static final LogHelper oLog = new LogHelper(DeclarativePageUtilsImpl.class);

  private final IPRThread mThread;

  /**
   * Constructor for DeclarativePageUtilsImpl.
   */
  public DeclarativePageUtilsImpl(IPRThread aThread)
  {
    mThread=aThread;
  }

  private static DeclarativePageDefinitionCacheImpl getCache()
  {
    return DeclarativePageDefinitionCacheImpl.getCache();
  }

  private static DeclarativePageConstantsImpl getConstants()
  {
    return DeclarativePageConstantsImpl.getInstance();
  }

  /**
   * The definition of a data page named by its definition name, its parameterized instance name
   * or its decorated name; null when there is none.
   */
  private DeclarativePageDefinition getDefinition(String aName)
  {
    if (aName == null || aName.length() == 0)
    {
      return null;
    }
    return mThread.getDataPageDefinitionIfExists(getDefNameIfNameIsDecorated(getDPNameFromParameterizedDPName(aName)));
  }

  /**
   * The scope named in a definition's pyScope: node, requestor and threadfamily by their names
   * (in any case), anything else thread.
   */
  public static DeclarativePageConstantsAPI.Scope getScopeofDP(String aScopeName)
  {
    if ("node".equalsIgnoreCase(aScopeName))
    {
      return DeclarativePageConstantsAPI.Scope.node;
    }
    if ("requestor".equalsIgnoreCase(aScopeName))
    {
      return DeclarativePageConstantsAPI.Scope.requestor;
    }
    if ("threadfamily".equalsIgnoreCase(aScopeName))
    {
      return DeclarativePageConstantsAPI.Scope.threadfamily;
    }
    return DeclarativePageConstantsAPI.Scope.thread;
  }

  /**
   * The required parameters of the definition (the third column of its parameter details is
   * "1" or "true") that are blank on aParameterPage, joined with commas; null when none is
   * missing.
   */
  public String recordMissingRequiredParams(String aPageName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef)
  {
    String[][] details = aDPDef.getParameterDetails();
    if (details == null)
    {
      return null;
    }
    StringBuilder missing = null;
    for (int i = 0; i < details.length; i++)
    {
      String[] detail = details[i];
      if (detail == null || detail[0] == null)
      {
        continue;
      }
      boolean required = "1".equals(detail[2]) || "true".equalsIgnoreCase(detail[2]);
      if (required && (aParameterPage == null || StringUtils.isBlank(aParameterPage.getString(detail[0]))))
      {
        missing = (missing == null) ? new StringBuilder() : missing.append(", ");
        missing.append(detail[0]);
      }
    }
    if (missing != null && oLog.isInfoEnabled())
    {
      oLog.info("Data page " + aPageName + " is missing required parameters: " + missing);
    }
    return missing == null ? null : missing.toString();
  }

  /**
   * Dumps the declarative page definition cache
   */
  public String dump()
  {
    return getCache().dump();
  }

  /**
   * Expire cached declared page definitions.
   * 
   * @param aPageName name of the page.
   */
  public boolean expireDeclarativePageDefinition(String aPageName)
  {
    // When the feature is disabled, nothing is looked up and the result is always false.
    if (!DeclarativePageConstantsAPI.gEnabled)
    {
      return false;
    }

    boolean found = false;
    Object[] keys;
    DeclarativePageDefinitionCacheImpl cache = getCache();
    // Holding the cache's write lock across the copy and the loop keeps other threads from
    // changing the definitions while entries are removed.
    cache.mCacheLock.writeLock().lock();
    try
    {
      // The keys are copied into a pooled array first so entries can be removed from the map
      // during the loop without disturbing an iterator over it.
      keys = ObjectArrayFactory.acquire(cache.mDefinitions.size());
      cache.mDefinitions.keySet().toArray(keys);
      try
      {
        // The pooled array may be longer than the key set, so trailing slots can be null; the null
        // checks skip them.
        for (int i = 0; i < keys.length; i++)
        {
          String key = (String)keys[i];
          if (key != null)
          {
            DeclarativePageDefinition def = cache.mDefinitions.get(key);
            if (def != null && def.getPageName().equals(aPageName))
            {
              // Several definitions may share a page name; each one that allows external
              // expiration is removed and released, and true is returned if any was removed.
              if (((DeclarativePageDefinitionImpl) def).allowExternalExpiration())
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("expireDeclarativePageDefinition: "+"expiring page "+aPageName);
                }
                found = true;
                cache.mDefinitions.remove(key);
                DeclarativePageDefinitionFactory
                .release(def);
              }
              else
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("expireDeclarativePageDefinition: "+"definition does not allow external expiration for page "+aPageName);
                }
              }
            }
          }
        }
      }
      finally
      {
        // The pooled array is returned even if a lookup or release throws.
        ObjectArrayFactory.release(keys);
      }
    }
    finally
    {
      cache.mCacheLock.writeLock().unlock();
    }
    return found;
  }

  public String getDeclarativePageDiagnostics()
  {
    return getCache().dump();
  }

  /**
   * Flushes the named page: the parameterized instance selected by aPageReference (a parameter
   * page) or the page itself. The thread is tried first, then the requestor's directory.
   */
  public boolean flushPage(String aName, Object aPageReference)
  {
    ParameterPage params = (aPageReference instanceof ParameterPage) ? (ParameterPage) aPageReference : null;
    if (params != null ? mThread.removeDeclarativePage(aName, params) : mThread.removeDeclarativePage(aName))
    {
      return true;
    }
    // not on the thread, try the requestor's directory
    return mThread.removeDeclarativePageFromUserDir(aName, params);
  }

  public boolean flushPage(ClipboardPage aPage)
  {
    return mThread.flushDeclarativePage(aPage);
  }

  public boolean deleteDeclarativePageInstance(String aClassName, ParameterPage aParameterPage)
  {
    return flushPage(aClassName, aParameterPage);
  }

  /**
   * Removes every instance of the data page that this thread can see: each name in the thread's,
   * requestor's and node's declarative page names whose definition name is aClassName.
   */
  public boolean deleteAllInstancesOfDeclarativePage(String aClassName)
  {
    boolean removed = false;
    String defName = getDPNameFromParameterizedDPName(aClassName);
    List<String> names = new ArrayList<String>();
    collectInstanceNames(names, mThread.getThreadDeclarativePageNames(), defName);
    collectInstanceNames(names, mThread.getRequestorDeclarativePageNames(), defName);
    collectInstanceNames(names, mThread.getNodeDeclarativePageNames(), defName);
    for (String name : names)
    {
      removed |= flushPage(name, null);
    }
    return removed;
  }

  private void collectInstanceNames(List<String> aTo, Set aNames, String aDefName)
  {
    if (aNames == null)
    {
      return;
    }
    for (Iterator i = aNames.iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      if (aDefName.equals(getDPNameFromParameterizedDPName(name)) && !aTo.contains(name))
      {
        aTo.add(name);
      }
    }
  }

  /**
   * Returns a string map of declarative page information currently managed on the thread
   * @return a StringMap object
   */
  public StringMap getDeclarativePageInformation()
  {
      StringMap sm = new  HashStringMap();
      // add page names from the thread namespace

      Set nameSet = mThread.getThreadDeclarativePageNames();

      // The value for each name is the thread's information on it, as a string.
      for(Iterator i = nameSet.iterator(); i.hasNext();)
      {
	  String name = (String)i.next();
	  StringMap info = mThread.getDeclarativePageInfo(name);
	  sm.putString(name, info == null ? "" : info.toString());
      }
      return sm;
  }

  public boolean isParameterizedDPName(String aClassName)
  {
    return getConstants().isParameterizedDPName(aClassName);
  }

  public String getDPNameFromParameterizedDPName(String aClassName)
  {
    return getConstants().getDPNameFromParameterizedDPName(aClassName);
  }

  /**
   * The parameters of a data page: the entries of its definition's .pyParameters (name, type,
   * whether required and default value), as the definition reads them.
   */
  public List<ClipboardPage> getDeclarePageParameters(String aClassName)
  {
    List<ClipboardPage> params = new ArrayList<ClipboardPage>();
    DeclarativePageDefinition def = getDefinition(aClassName);
    if (def == null)
    {
      return params;
    }
    try
    {
      ClipboardPage rulePage = ((EngineDatabase) mThread.getDatabase()).open(def.getKey(), false);
      ClipboardProperty entries = rulePage == null ? null : rulePage.getIfPresent(".pyParameters");
      if (entries != null)
      {
        for (Iterator i = entries.iterator(); i.hasNext();)
        {
          ClipboardPage entry = ((ClipboardProperty) i.next()).getPageValue();
          if (!StringUtils.isBlank(entry.getStringIfPresent("pyParametersParamName")))
          {
            params.add(entry);
          }
        }
      }
    }
    catch (DatabaseException e)
    {
      oLog.error("Unable to open the definition " + def.getKey() + " of data page " + aClassName, e);
    }
    return params;
  }

  /**
   * The parameters of the data page whose Rule-Declare-Pages instance key is given.
   */
  public List<ClipboardPage> getDataPageParametersUsingInsKey(String aVariableInsKey)
  {
    DeclarativePageDefinition def = getCache().getDefinitionIfPresent(aVariableInsKey);
    if (def == null)
    {
      def = getCache().loadDefinitionByInsKey(mThread, aVariableInsKey);
    }
    return def == null ? new ArrayList<ClipboardPage>() : getDeclarePageParameters(def.getPageName());
  }

  /**
   * The class of a data page's content: the class of its list entries for a list page (page
   * structure 'L'), else the page's class.
   */
  public String getEmbeddedClassOfDeclarePage(String aClassName)
  {
    DeclarativePageDefinition def = getDefinition(aClassName);
    if (def == null)
    {
      return null;
    }
    return 'L' == def.getPageStructure() ? def.getPageListPropClassName() : def.getClassName();
  }

  /**
   * The page list property of a list data page (pxResults), null for a single page.
   */
  public String getPageListPropertyNameOfDP(String aClassName)
  {
    DeclarativePageDefinition def = getDefinition(aClassName);
    if (def == null)
    {
      return null;
    }
    return 'L' == def.getPageStructure() ? "pxResults" : null;
  }

  /**
   * True when every required parameter of the data page has a value on aParameters.
   */
  public boolean validateParameters(String aClassName, ParameterPage aParameters)
  {
    DeclarativePageDefinition def = getDefinition(aClassName);
    return def != null && recordMissingRequiredParams(aClassName, aParameters, def) == null;
  }

  public boolean hasDeclarePageDefinition(String aParameterizedClassName)
  {
    return getDefinition(aParameterizedClassName) != null;
  }

  /**
   * A decorated page name carries the key of its parameters after the hash delimiter
   * ("D_Customer_pzKey_..."): the delimiter follows a data page name.
   */
  public boolean isDecoratedPageName(String aParameterizedClassName)
  {
    if (aParameterizedClassName == null)
    {
      return false;
    }
    int delim = aParameterizedClassName.indexOf(DeclarativePageConstantsAPI.pzHashDelim);
    return delim > 0;
  }

  public String getDefNameFromDecoratedName(String aParameterizedClassName)
  {
    return aParameterizedClassName.substring(0, aParameterizedClassName.indexOf(DeclarativePageConstantsAPI.pzHashDelim));
  }

  public String getDefNameIfNameIsDecorated(String aParameterizedClassName)
  {
    return isDecoratedPageName(aParameterizedClassName) ? getDefNameFromDecoratedName(aParameterizedClassName) : aParameterizedClassName;
  }

  /**
   * The scope of the data page as the ordinal of DeclarativePageConstantsAPI.Scope; -1 when it
   * has no definition.
   */
  public int getDeclarePageScope(String aParameterizedClassName)
  {
    DeclarativePageDefinition def = getDefinition(aParameterizedClassName);
    return def == null ? -1 : def.getScope().ordinal();
  }

  /**
   * Removes a node-scoped data page from this node for the requestor named by aNodeId's owner:
   * the node-level instance is dropped through the thread's directory.
   */
  public boolean removeNodeLevelDP(String aClipboardPageName, String aNodeId)
  {
    DeclarativePageDefinition def = getDefinition(aClipboardPageName);
    if (def == null || def.getScope() != DeclarativePageConstantsAPI.Scope.node)
    {
      return false;
    }
    return mThread.removeDeclarativePage(aClipboardPageName);
  }

  /**
   * Removes the node-scoped instance of aClipboardPageName selected by the parameters on the
   * page named aParamPageName (or, with aObjectAddedAsParam, the instance named by it).
   */
  public boolean removeNodeLevelDP(String aClipboardPageName, String aParamPageName, boolean aObjectAddedAsParam)
  {
    DeclarativePageDefinition def = getDefinition(aClipboardPageName);
    if (def == null || def.getScope() != DeclarativePageConstantsAPI.Scope.node)
    {
      return false;
    }
    if (aObjectAddedAsParam || aParamPageName == null)
    {
      return mThread.removeDeclarativePage(aObjectAddedAsParam ? aParamPageName : aClipboardPageName);
    }
    ClipboardPage paramSource = mThread.getPublicAPI().findPage(aParamPageName);
    if (paramSource == null)
    {
      // No page holds the parameters: the instance is the one of that name.
      return mThread.removeDeclarativePage(aClipboardPageName);
    }
    ParameterPage params = new ParameterPage();
    {
      String[][] details = def.getParameterDetails();
      for (int i = 0; details != null && i < details.length; i++)
      {
        if (details[i] != null && details[i][0] != null)
        {
          params.putString(details[i][0], paramSource.getString(details[i][0]));
        }
      }
    }
    return mThread.removeDeclarativePage(aClipboardPageName, params);
  }

  public boolean isDataPageReadOnly(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def != null && def.getType() == DeclarativePageConstantsAPI.Type.readonly;
  }

  /**
   * Resolves each entry of aQueryParams (parameter name to value) into a new parameter page:
   * "param.X" reads X from aParams, ".Prop" and "Primary.Prop" read from aTransform, a quoted
   * value is taken unquoted, "Page.Prop" reads from the named page, anything else literally. A
   * value that resolves to null leaves the parameter unset. With aInvalidateChildren, the
   * embedded pages of aTransform are not read (only its own values).
   */
  public ParameterPage populateParameterPage(PRThread aThread, StringMap aQueryParams, ParameterPage aParams, ClipboardPage aTransform, boolean aInvalidateChildren)
  {
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
    if (aQueryParams == null)
    {
      return paramPage;
    }
    for (Iterator keys = aQueryParams.keySet().iterator(); keys.hasNext();)
    {
      String paramName = (String) keys.next();
      String paramValue = aQueryParams.getString(paramName);
      String resolved = null;
      if (paramValue.toLowerCase().startsWith("param."))
      {
        resolved = aParams != null ? aParams.getString(paramValue.substring(6)) : "";
      }
      else if ((paramValue.startsWith(".") || paramValue.toLowerCase().startsWith("primary.")) && aTransform != null)
      {
        String propertyName = paramValue.substring(paramValue.indexOf('.'));
        if (!aInvalidateChildren || propertyName.indexOf('.', 1) < 0)
        {
          resolved = aTransform.getStringIfPresent(propertyName);
        }
      }
      else if (paramValue.length() > 1 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"')
      {
        resolved = StringUtils.unquote(paramValue);
      }
      else if (paramValue.indexOf('.') > 0)
      {
        int dot = paramValue.indexOf('.');
        ClipboardPage page = aThread.getPublicAPI().findPage(paramValue.substring(0, dot), true);
        if (page != null)
        {
          resolved = page.getStringIfPresent(paramValue.substring(dot));
        }
      }
      else
      {
        resolved = paramValue;
      }
      if (resolved != null)
      {
        paramPage.put(paramName, resolved);
      }
    }
    return paramPage;
  }

  public String getDataPageLabel(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def == null ? null : def.getLabel();
  }

  public String getDataPageRuleset(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return (def == null || def.getRuleset() == null) ? null : def.getRuleset().toString();
  }

  /**
   * The availability of the definition's rule: "Stale" once the definition has been marked
   * stale, "Available" otherwise; null without a definition.
   */
  public String getDataPageMethodStatus(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def == null ? null : (def.isStale() ? "Stale" : "Available");
  }

  public boolean isDataSet(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def != null && def.isDataSet();
  }

  public boolean isDataPageQueryable(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def != null && def.isQueryable();
  }

  public boolean isDataPageSavable(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def != null && def.isDataPageSavable();
  }

  public ClipboardProperty getDataSetQueryInfo(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def == null ? null : def.getDataSetQueryInfo();
  }

  public boolean isRefreshOncePerInteraction(String aDefinitionName)
  {
    DeclarativePageDefinition def = getDefinition(aDefinitionName);
    return def != null && def.isRefreshOncePerInteraction();
  }

  /**
   * A data page instance is queryable when the definition named by its pxObjClass-independent
   * name (the page's name) is queryable.
   */
  public boolean isDataPageInstanceQueryable(ClipboardPage aPage)
  {
    return aPage != null && isDataPageQueryable(aPage.getName());
  }

  /**
   * The instance of the data page named by a decorated name, looked up with the given parameters.
   */
  public ClipboardPage findDataPageUsingDecoratedNamedPageParams(String aWrapperPageFullName, ParameterPage aParams)
  {
    String defName = getDefNameIfNameIsDecorated(aWrapperPageFullName);
    DeclarativePageDefinition def = getDefinition(defName);
    return mThread.getPageWithDecoratedName(defName, aParams, def);
  }

  public char getDataPageStructure(String aName)
  {
    DeclarativePageDefinition def = getDefinition(aName);
    return def == null ? 0 : def.getPageStructure();
  }

  public void clearCache()
  {
    DeclarativePageDefinitionCacheImpl cache = getCache();
    // synchronize
    cache.mCacheLock.writeLock().lock();
    try
    {
      // clear hash maps
      cache.mDefinitions.clear(); 
      // Both maps are cleared under one lock, so other threads see either both full or both empty.
      cache.mRSLEntries.clear();
    }
    finally
    {
      cache.mCacheLock.writeLock().unlock();
    }
    if(oLog.isInfoEnabled())
    {
      oLog.info("clearCache: clearing declarative page definition cache");
    }
  }

  /**
   * The name of a parameterized instance: the name, "_pa", the hash of the parameter values in
   * hexadecimal (with its sign) and "pz" (parameterizedDPNameFormat).
   */
  public String buildDPNameWithParamDetails(List aParamList, String aName, ParameterPage aParameterPage)
  {
    StringBuilder values = new StringBuilder();
    if (aParamList != null)
    {
      for (Object param : aParamList)
      {
        String value = aParameterPage == null ? "" : aParameterPage.getString((String) param);
        values.append(param).append('=').append(value == null ? "" : value).append(';');
      }
    }
    return String.format(DeclarativePageConstantsAPI.parameterizedDPNameFormat, aName, Integer.toString(values.toString().hashCode(), 16));
  }

  public String buildDPIName(DeclarativePageDefinition aDPDef, String aName, ParameterPage aParameterPage)
  {
    if (aDPDef == null || !aDPDef.hasParameters())
    {
      return appendTenantNameToDPIName(aName);
    }
    return appendTenantNameToDPIName(buildDPNameWithParamDetails(aDPDef.getParameters(), aName, aParameterPage));
  }

  /**
   * In a multi-tenant environment, the instance name carries the tenant after the tenant
   * separator.
   */
  public String appendTenantNameToDPIName(String aName)
  {
    if (!DeclarativePageConstantsAPI.isMTEnv)
    {
      return aName;
    }
    String tenant = mThread.getRequestor().getTenantName();
    return (tenant == null || tenant.length() == 0) ? aName : aName + DeclarativePageConstantsAPI.gTenantKeySeperator + tenant;
  }

  public boolean isTraceEnabled(PRThread aThread, String aName, DeclarativePageDefinition aDPDef)
  {
    PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
    return pega != null && aDPDef != null && pega.isTraceEnabled("Data Pages", aDPDef.getKey());
  }

  /**
   * The label of the data page followed by its parameter values, as shown to users.
   */
  public String getDataPageDisplayName(DeclarativePageDefinition aDPDef, ParameterPage aParameterPage)
  {
    String name = aDPDef.getPageName();
    if (!aDPDef.hasParameters() || aParameterPage == null)
    {
      return name;
    }
    StringBuilder sb = new StringBuilder(name).append('[');
    List params = aDPDef.getParameters();
    for (int i = 0; i < params.size(); i++)
    {
      String param = (String) params.get(i);
      sb.append(i == 0 ? "" : ",").append(param).append(':').append(aParameterPage.getString(param));
    }
    return sb.append(']').toString();
  }

  /**
   * Puts the keys of the rules the data page's definition references into aRuleKeys: the
   * definition's own instance key.
   */
  public void populateRuleReferenceKeysOfDeclarePage(StringMap aRuleKeys, String aName)
  {
    DeclarativePageDefinition def = getDefinition(aName);
    if (def != null)
    {
      aRuleKeys.putString("pzInsKey", def.getKey());
    }
  }

  /**
   * The parameters a data page instance was loaded with, read from its pxDPParameters page.
   */
  public ParameterPage getDPIParameterPage(ClipboardPage aPage)
  {
    ParameterPage params = new ParameterPage();
    ClipboardProperty dpParams = aPage == null ? null : aPage.getIfPresent("pxDPParameters");
    if (dpParams != null)
    {
      ClipboardPage paramPage = dpParams.getPageValue();
      for (Iterator i = paramPage.values().iterator(); i.hasNext();)
      {
        ClipboardProperty prop = (ClipboardProperty) i.next();
        params.putString(prop.getName(), prop.getStringValue());
      }
    }
    return params;
  }

  /**
   * Removes, on this node, every instance of the data page aName whose definition is aInsKey's.
   */
  public boolean removeAllDPInstancesFromCurrentNode(String aName, String aInsKey)
  {
    boolean removed = false;
    List<String> names = new ArrayList<String>();
    collectInstanceNames(names, mThread.getNodeDeclarativePageNames(), getDPNameFromParameterizedDPName(aName));
    for (String name : names)
    {
      removed |= mThread.removeDeclarativePage(name);
    }
    return removed;
  }

  /**
   * New-generation clipboard pages for data pages are governed by the dynamic system setting
   * Pega-Engine datapage/newgenpages, which the directory reads on each load: any value but
   * "false" allows them.
   */
  public void enableNewGenPages(boolean aCheckPermission, IPRRequestor aRequestor, String aReason)
  {
    setNewGenPages("true", aRequestor, aReason);
  }

  public void disableNewGenPages(boolean aCheckPermission, IPRRequestor aRequestor, String aReason)
  {
    setNewGenPages("false", aRequestor, aReason);
  }

  private void setNewGenPages(String aValue, IPRRequestor aRequestor, String aReason)
  {
    PREngineProvider.getExec().getSystemSettings().setDynamicWithoutCheckingPermission("Pega-Engine", "datapage/newgenpages", aValue);
    oLog.infoForced("Data page new-generation pages set to " + aValue + " by requestor " + (aRequestor == null ? null : aRequestor.getId()) + ": " + aReason);
  }
}
