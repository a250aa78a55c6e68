/*
 * Keeps data page instances for one scope and type. They are stored under their instance name, and
 * two side maps go with them: one from a parameter signature string to instance name, and one from
 * instance name to the parameter page the instance was built from. The signature is built from the
 * definition's declared parameters and their values. Lookups and stores for parameterised pages
 * therefore go through the signature map first, while pages without parameters use the name from
 * the definition directly. Editable pages only get signature entries; other types keep instances
 * and report loads and removals to telemetry. passivate and activate carry the two side maps, not
 * the instances.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MRUMapWithPruningStrategy;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeclarativePageInstanceContainerImpl implements DeclarativePageInstanceContainer
{
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstanceContainerImpl.java 167052 2015-12-10 09:18:43Z devuser $");
  
  private static final LogHelper oLog = new LogHelper(DeclarativePageInstanceContainerImpl.class);

  /**
   * Instance name to DeclarativePageInstance. Both constructors create it as an
   * MRUMapWithPruningStrategy, so how many entries it keeps is decided by that class and the
   * capacity passed in.
   */
  private Map mDPIs;
  
  private final DataPageTelemetry dataPageTelemetry;
  
  private final DeclarativePageConstantsAPI.Scope scope;
  
  private final DeclarativePageConstantsAPI.Type type;
  
  public DeclarativePageInstanceContainerImpl(DataPageTelemetry dataPageTelemetry, DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type) {
	  this.dataPageTelemetry = dataPageTelemetry;
	  this.scope = scope;
	  this.type = type;
      // Capacity comes from the "datapages/mrucapacity" setting and stays 1000 when the setting is
      // absent or not an integer, e.g. "abc" leaves 1000; the minimum pruning age is fixed at 10
      // here.
      String mruCapacity = PREngineProvider.getExec().getSettings().getSetting("datapages/mrucapacity");
      int capacity = 1000;
      if (mruCapacity != null) {
        try {
          capacity = Integer.parseInt(mruCapacity);
        } catch (NumberFormatException e) {
        }
      }
      this.mDPIs = new MRUMapWithPruningStrategy("declaratives/declarepages", capacity, 10, oLog, true);
  }
  
  /**
   * Takes capacity and minimum pruning age from the caller and reads no settings.
   */
  public DeclarativePageInstanceContainerImpl(int aCapacity, int aMinPruningAge, DataPageTelemetry dataPageTelemetry, DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type) {
	  this.dataPageTelemetry = dataPageTelemetry;
	  this.scope = scope;
	  this.type = type;
      this.mDPIs = new MRUMapWithPruningStrategy("declaratives/declarepages", aCapacity, aMinPruningAge, oLog, true);
  }
  
  /**
   * Signature string to instance name; for editable pages without parameters, putDPI stores the
   * instance name as both key and value.
   */
  private Map mDPINameLookupMap = new HashMap();
  
  /**
   * Instance name to the parameter page used to build it; for pages without parameters this holds
   * the shared nullPP.
   */
  private Map mDPINameParameterPageMap = new HashMap();
  
  /**
   * Shared empty sentinel; getDPIParameterPage compares against it by identity and hands out a
   * fresh page instead, so callers never receive the shared object.
   */
  private static final ParameterPage nullPP = new ParameterPage();
  
  private static final String NULL_PARAMETER_VALUE = "null";
  /**
   * Builds ParameterPage based on DPDef
   * @param aDPDef
   * @param aDPNameInDef
   * @param aParameterPage
   * @return
   */
  private ParameterPage buildParameterPage(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage) {
	  // Copies only the parameters the definition declares, so extra entries on the caller's page
	  // never reach the stored page; a null page or a definition without parameters yields nullPP.
	  ParameterPage pp = null;
	  if(aParameterPage != null) {
		  if(aDPDef != null && aDPDef.hasParameters()) {
			  ParameterPage pPage = new ParameterPage();
			  List dpDefParams = aDPDef.getParameters();
			  Iterator itParam = dpDefParams.iterator();
			  String objParam = null;
			  while(itParam.hasNext()) {
				  objParam = (String)itParam.next();
				  pPage.put(objParam, aParameterPage.get(objParam));
			  }
			  pp = pPage;
		  } else {
			  pp = nullPP;
		  }
	  } else {
		  pp = nullPP;
	  }
	  return pp;
  }

  
  /**
   * Returns the string representation of the parameter page
   * based on the parameters defined in the DPDef.
   * @param aParameterPage
   * @return
   */
  public String getStringRepOfParameterPage(DeclarativePageDefinition aDPDef, ParameterPage aParameterPage) {
    String aDPName = null;
    // Returns null when the definition is null or declares no parameters, and callers take null to
    // mean "use the plain name". Example: parameters [a, b] with a="x" and b absent give
    // getParamsAsString() + ":x:null".
    if(aDPDef != null && aDPDef.hasParameters())
    {
    	StringBuilder sb = StringBuilderFactory.acquire(256);
    	sb.append(aDPDef.getParamsAsString());
        List dpDefParams = aDPDef.getParameters();
    	Iterator itParam = dpDefParams.iterator();
    	String objParam = null;
    	
        // A null page is swapped for the empty sentinel so every parameter renders as "null"
        // rather than being skipped.
        if(aParameterPage == null)
        {
        	aParameterPage = nullPP;
        }
    	while(itParam.hasNext()) {
    		objParam = (String)itParam.next();
    		sb.append(":");
    		sb.append(getStringValueOfParameter(objParam, aParameterPage));
        }
    	aDPName = StringBuilderFactory.exchangeForString(sb);
    }
    return aDPName;
  }
  
  private String getStringValueOfParameter(String param, ParameterPage aParameterPage) {
	  // Only non-empty Strings, Booleans and Integers render their own text; null, empty strings
	  // and any other type all render as "null", so such values give the same signature.
	  String strValue = NULL_PARAMETER_VALUE;
	  Object objValue = null;
	  
	  if(aParameterPage != null && param != null) {
		  objValue = aParameterPage.get(param);
		  if(objValue != null) {
			  if(objValue instanceof String && !(((String)objValue).isEmpty())) {
				  strValue = (String)objValue;
			  } else if(objValue instanceof Boolean) {
				  strValue = ((Boolean)objValue).toString();
			  } else if(objValue instanceof Integer) {
				  strValue = ((Integer)objValue).toString();
			  }
		  }
	  }
	  return strValue;
  }
  
  public String buildDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, IPRThread aIPRThread) {
	// Naming is delegated to the thread's page utilities; this container's maps are not read or
	// changed.
	DeclarativePageUtilsAPI pageUtils = (DeclarativePageUtilsAPI)aIPRThread.getDeclarativePageUtils();
	return pageUtils.buildDPIName(aDPDef, aDPNameInDef, aParameterPage);
  }
  public DeclarativePageInstance getDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage) {
	String stringRepOfParamPage = getStringRepOfParameterPage(aDPDef, aParameterPage);
    DeclarativePageInstance dpi = null;
    // When the signature has no mapping the result is null, without a fallback lookup by the
    // definition name.
    if(stringRepOfParamPage != null) {
    	String dpNameInDir = (String)mDPINameLookupMap.get(stringRepOfParamPage);
    	if(dpNameInDir != null) {
    		dpi = (DeclarativePageInstance)mDPIs.get(dpNameInDir);
    	}
    } else {
    	dpi = (DeclarativePageInstance)mDPIs.get(aDPNameInDef);
    }
    return dpi;
  } 
  
  public DeclarativePageInstance getDPI(String aDPInstanceName) {
	  DeclarativePageInstance dpi = (DeclarativePageInstance)mDPIs.get(aDPInstanceName);
	  return dpi;
  }
  
  public String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage) {
	String stringRepOfParamPage = getStringRepOfParameterPage(aDPDef, aParameterPage);
	String name = null; 
    // Returns the mapped name without checking that an instance exists, which is how editable
    // pages, never stored in mDPIs by putDPI, are resolved.
    if(stringRepOfParamPage != null) {
    	name = (String)mDPINameLookupMap.get(stringRepOfParamPage);
    } else {
    	name = aDPNameInDef;
    }
    return name;
  }
  
  public Set getAllDPInstanceNames() {
	  // Returns a copy, so callers can iterate while the container changes.
	  return new HashSet(mDPIs.keySet());
  }
  
  public Set getAllLODPInstanceNames() {
	  return new HashSet(mDPINameLookupMap.values());
  }
  
  public ParameterPage getDPIParameterPage(String aDPInstanceName) {
	  ParameterPage pp = (ParameterPage)mDPINameParameterPageMap.get(aDPInstanceName);
	  // Also returns null when the name has no entry at all.
	  if(pp == nullPP) {
		  pp = new ParameterPage();
	  }
	  return pp;
  }
  
  public void setParamPageForDPName(String aDPInstanceName, ParameterPage aPPage) {
	  mDPINameParameterPageMap.put(aDPInstanceName, aPPage);
  }
 
  public Set getAllDPInstances() {
	  return new HashSet(mDPIs.values());
  }
  
  
  public void putDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, DeclarativePageInstance aDpi, String aDPIName) {
	// The signature is computed from the filtered page, which matches what getDPI computes from an
	// unfiltered page, since both read only declared parameters. aDPDef must be non-null, as its
	// type is read below.
	ParameterPage pPage = buildParameterPage(aDPDef, aDPNameInDef, aParameterPage);
    String strParamPage = getStringRepOfParameterPage(aDPDef, pPage);
    // Editable pages record only the name mapping; aDpi is not stored and no telemetry is sent.
    if (aDPDef.getType() == DeclarativePageConstantsAPI.Type.editable) {
        if (strParamPage != null)  {
          mDPINameLookupMap.put(strParamPage, aDPIName);
        } else {
          mDPINameLookupMap.put(aDPIName, aDPIName);
        }
    } else {
      if (strParamPage != null) {
        // If the existing instance will be replaced with the
        // new instance, don't fire a data page loaded event
        boolean oldPresent = false;
        
        String dpNameInDir = (String)mDPINameLookupMap.remove(strParamPage);
        if (dpNameInDir != null) {
          oldPresent = mDPIs.containsKey(dpNameInDir);
          mDPIs.remove(dpNameInDir);
        }
        
        // For a singleton, every other instance of this page is flushed before the new one goes
        // in, so at most the new instance remains under that prefix.
        if (aDPDef.isSingleton())
          flushAllReadOnlyDPINames(aDPNameInDef); 
        mDPINameLookupMap.put(strParamPage, aDPIName);
        mDPIs.put(aDPIName, aDpi);
        if (!oldPresent) {
          dataPageTelemetry.recordDataPageLoaded(aDPDef);
        }
        // The stored page is the filtered copy or nullPP, never the caller's own page.
        mDPINameParameterPageMap.put(aDPIName, pPage);
      } else {
    	  
        // If the existing instance will be replaced with the
        // new instance, don't fire a data page loaded event
        boolean oldPresent = mDPIs.containsKey(aDPIName);
        
        // Non-parameterised pages get no signature entry; the instance is keyed by aDPIName alone.
        mDPIs.put(aDPIName, aDpi);
        if (!oldPresent) {
          dataPageTelemetry.recordDataPageLoaded(aDPDef);
        }
      } 
    } 
  }
  
  @SuppressWarnings("unchecked")
  private void flushAllReadOnlyDPINames(String aDPNameInDef)
  {
    // Matches instances by the "<name>_pa" prefix on lookup values, then drops the instance, its
    // parameter page and the lookup entry together; the iterator's own remove keeps the scan going
    // without a ConcurrentModificationException.
    if (oLog.isDebugEnabled())
      oLog.debug("Flushing Declarative Page instances of " + aDPNameInDef); 
    String dpNameInDir = null;
    Map.Entry<String,String> each = null;
    Iterator<Map.Entry<String,String>> lookupItr = mDPINameLookupMap.entrySet().iterator();
    Set<String> keys = new HashSet<>();
    while(lookupItr.hasNext()) {
      each = lookupItr.next();
      if(each.getValue().startsWith(aDPNameInDef + "_pa")) {
			dpNameInDir = each.getValue();
			
			if(dpNameInDir != null)
			{
			  boolean entryExists = mDPIs.containsKey(dpNameInDir);
				mDPIs.remove(dpNameInDir);
        if(entryExists) keys.add(dpNameInDir);
				mDPINameParameterPageMap.remove(dpNameInDir);
			}
		
			lookupItr.remove();
		}
    }
    // Only names actually present in mDPIs are reported, and the call is made even when that set
    // is empty.
    dataPageTelemetry.recordDataPageRemoved(scope, type, keys);
  }
 
  
  public DeclarativePageInstance removeDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, boolean removeNameLookupMapping) {
    DeclarativePageInstance removedDPI = null;
    String strParamPage = getStringRepOfParameterPage(aDPDef, aParameterPage);
    // For editable pages nothing is removed from mDPIs, so this branch always returns null.
    if (aDPDef.getType() == DeclarativePageConstantsAPI.Type.editable) {
      if (removeNameLookupMapping) {
        if (strParamPage != null) {
          mDPINameLookupMap.remove(strParamPage);
        } else {
          mDPINameLookupMap.remove(aDPNameInDef);
        }
      }
    } else {
      boolean entryExists = false;
      if (strParamPage != null) {
        
        String dpNameInDir = null;
        // With the flag false the mapping stays, so a later getDPI resolves the name but finds no
        // instance.
        if (removeNameLookupMapping) {
          
          dpNameInDir = (String)mDPINameLookupMap.remove(strParamPage);
          // If no mapping existed, dpNameInDir is null and this removes a null key, which HashMap
          // accepts.
          mDPINameParameterPageMap.remove(dpNameInDir);
          
        } else {
          
          dpNameInDir = (String)mDPINameLookupMap.get(strParamPage);
        } 
        
        if (dpNameInDir != null) {
          entryExists = mDPIs.containsKey(dpNameInDir);
          removedDPI = (DeclarativePageInstance)mDPIs.remove(dpNameInDir);
        } 
      } else {
        entryExists = mDPIs.containsKey(aDPNameInDef);
        removedDPI = (DeclarativePageInstance)mDPIs.remove(aDPNameInDef);
      } 
      if (entryExists) {
        // Telemetry is given the instance's own getName(), not the directory name it was stored
        // under.
        dataPageTelemetry.recordDataPageRemoved(scope, type, removedDPI.getName());
      }
    } 
    return removedDPI;
  }
  
  public DeclarativePageInstance removeDPI(String aDPInstanceName, String aDPNameInDef, boolean removeNameLookupMapping) {
	  // Scans the lookup map by value and removes only the first matching entry.
	  if(removeNameLookupMapping) {
		  mDPINameParameterPageMap.remove(aDPInstanceName);
		  Map.Entry<String,String> each = null;
	      Iterator<Map.Entry<String,String>> lookupItr = mDPINameLookupMap.entrySet().iterator();
	      while(lookupItr.hasNext()) {
	    	  each = lookupItr.next();
	    	  if(each.getValue().equals(aDPInstanceName))
	    	  {
	    		  lookupItr.remove();
	    		  break;
	    	  }
	      }
	  }
      boolean entryExists = mDPIs.containsKey(aDPInstanceName);
	  DeclarativePageInstance removedDPI = (DeclarativePageInstance)mDPIs.remove(aDPInstanceName);
      if (entryExists) {
        dataPageTelemetry.recordDataPageRemoved(scope, type, aDPInstanceName);
      }
	  return removedDPI;
  }
  
  public Map getAllDPInstancesMap() {
    // A read-only live view: later changes to the container show through it.
    return Collections.unmodifiableMap(mDPIs);
  }
  public Map getStrParamToDPINameMap()
  {
    return Collections.unmodifiableMap(mDPINameLookupMap);
  }
  public int estimateDataSize()
  {
    int totalEstimatedSize = 0;
    // Null instances are skipped; each size() is added into an int total.
    for (Iterator it = mDPIs.values().iterator(); it.hasNext();)
    {
      DeclarativePageInstance dpi = (DeclarativePageInstance)it.next();
      if (dpi != null)
        totalEstimatedSize = (int)(totalEstimatedSize + dpi.size());  
    }
    return totalEstimatedSize;
  }
  public int size() {
	// Falls back to the lookup map size when no instances are held, so a container holding only
	// editable mappings, e.g. 0 instances and 3 mappings, reports 3.
	int size = mDPIs.size();
	if(size == 0)
	{
		size = mDPINameLookupMap.size();
	}
    return size;
  }
  
  public void clear()
  {
    // Names are reported before the clear because keySet is a live view that would be empty
    // afterwards.
    if (type == DeclarativePageConstantsAPI.Type.readonly) {
      dataPageTelemetry.recordDataPageRemoved(scope, type, mDPIs.keySet());
    }
    
    mDPINameLookupMap.clear();
    mDPIs.clear();
    mDPINameParameterPageMap.clear();
  }
  
  public Map passivate() {
	  Map passivatedData = new HashMap();
	  // The lookup map is placed by reference, not copied, under a key that activate reads back by
	  // the same string.
	  if(mDPINameLookupMap != null && mDPINameLookupMap.size() > 0) {
		  passivatedData.put("mDPINameLookupMap", mDPINameLookupMap);
	  }
	  if(mDPINameParameterPageMap != null && mDPINameParameterPageMap.size() > 0) {
		  Map paramMap = new HashMap(mDPINameParameterPageMap.size());
		  Iterator<?> keyItr = mDPINameParameterPageMap.keySet().iterator();
		  String key = null;
		  Map paramPageRep = null;
		  ParameterPage p = null;
		  while(keyItr.hasNext()) {
			  key = (String)keyItr.next();
			  p = (ParameterPage)mDPINameParameterPageMap.get(key);
			  paramPageRep = new HashMap();
			  // Each parameter page becomes a plain HashMap; nullPP entries become empty maps, so
			  // after activate they are ordinary pages rather than the sentinel.
			  paramPageRep.putAll(p);
			  paramMap.put(key, paramPageRep);
		  }
		  passivatedData.put("mDPINameParameterPageMap", paramMap);
	  }
	  return passivatedData;
  }
  
  public void activate(Map aPassivatedData) {
	  if(aPassivatedData == null)
	    return;
	  Map dpiNameLookupMap = (Map)aPassivatedData.get("mDPINameLookupMap");
	  if(dpiNameLookupMap != null) {
		  // The lookup map is replaced by the passed map itself, whereas parameter pages below are
		  // merged into the existing map. Instances are not restored, so getDPI can resolve names
		  // that mDPIs no longer holds.
		  mDPINameLookupMap = dpiNameLookupMap;
	  }
	  Map dpiNameParameterPageMap = (Map)aPassivatedData.get("mDPINameParameterPageMap");
	  if(dpiNameParameterPageMap != null) {
		  Iterator<?> keyItr = dpiNameParameterPageMap.keySet().iterator();
		  String key = null;
		  Map paramMap = null;
		  ParameterPage paramPage = null;
		  while(keyItr.hasNext()) {
			  key = (String)keyItr.next();
			  paramMap = (Map)dpiNameParameterPageMap.get(key);
			  paramPage = new ParameterPage();
			  paramPage.putAll(paramMap);
			  mDPINameParameterPageMap.put(key, paramPage);
		  }
	  }
  }

  @SuppressWarnings("unchecked")
  public List<String> flushAllLoadOnlyDPINames(DeclarativePageDefinition aDPDef, String newDPINameInDirToSkip) {
	
	  if (oLog.isDebugEnabled())
		  oLog.debug("Flushing Declarative Page instances of " + aDPDef.getPageName()); 
	  
	  List<String> dpiNamesInDir = new ArrayList<String>();
	  // Only editable definitions are flushed; otherwise an empty list comes back.
	  if(aDPDef.getType() == DeclarativePageConstantsAPI.Type.editable) {
		  String dpNameInDir = null;
		  Map.Entry<String,String> each = null;
		  Iterator<Map.Entry<String,String>> lookupItr = mDPINameLookupMap.entrySet().iterator();
		  while(lookupItr.hasNext()) {
			  each = lookupItr.next();
			  if(each.getValue().startsWith(aDPDef.getPageName() + "_pa")) {
				  dpNameInDir = each.getValue();
				  // The newly stored name is kept; others lose their parameter page and lookup
				  // entry, but mDPIs and telemetry are untouched, and the returned names let the
				  // caller act on them.
				  if(dpNameInDir != null && !dpNameInDir.equals(newDPINameInDirToSkip))
				  {
				    mDPINameParameterPageMap.remove(dpNameInDir);
					lookupItr.remove();
					dpiNamesInDir.add(dpNameInDir);
				  }
			  }
		  }
	  }
	  return dpiNamesInDir;
  }
  
 

}
