/*
 * Keeps read-only gateway (linked) clipboard pages, reached through one map from a cache key built
 * from the class name and its key property values to the name of a page held on the thread.
 * getGatewayPage builds the key and looks the page up by name on the thread. On a miss, or when
 * the named page is gone, it loads the instance through getGatewayPageFromDB, then flags, expands,
 * locks and records it. On a hit it may reload a shortcut page, or merge one missing property into
 * it. Only pages of classes that use neither inheritance nor rule resolution are recorded; the two
 * cleanup methods drop entries.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PRGatewayPagesInfoImpl implements PRGatewayPagesInfo
{
  private final static String VERSION = ModuleVersion.register("$Id: PRGatewayPagesInfoImpl.java 163636 2015-11-17 07:59:59Z DevUserOne $");
  
  /** The key delimiter. */
  private static final String KEYDELIMITER = "_";
  
  private static final LogHelper oLog = new LogHelper(PRGatewayPagesInfoImpl.class);
  
  /**
   * Holds page names, not pages, so a page removed from the thread directly leaves a stale entry
   * here, which getGatewayPage detects by getting a null page back for a present key.
   */
  private final Map<String,String> mKeysToPageName = new HashStringMap();
  
  /**
   * Removes every distinct page named in the cache from the given thread and then empties the map;
   * a null thread leaves both the pages and the map untouched.
   */
  public void cleanupGatewayPagesForThread(PRThread aThread)
  {
    if (aThread != null)
    {
      // Collecting names into a set means a page recorded under several keys is removed only once,
      // and the map is not changed while its entries are being read.
      Set<String> pagesToDelete = new HashSet<String>();
      
      if (mKeysToPageName != null && mKeysToPageName.size() > 0)
      {
        for(Map.Entry<String,String> pageToClean : mKeysToPageName.entrySet())
        {
          pagesToDelete.add(pageToClean.getValue());
        }          

        for(String pageName : pagesToDelete)
        {
          aThread.removePage(pageName); 
        }
        
        mKeysToPageName.clear();
      }
    } 
  }
  
  /**
   * Queries by pxObjClass plus every gateway map entry. It reads only the requested columns when
   * properties are given for a non-rule-resolved class, and otherwise opens the whole instance.
   * aValidateClassKeys is not read here.
   */
  private ClipboardPage getGatewayPageFromDB(PRThread aThread, String aGatewayKeyClass, Map aGatewayMap,boolean aValidateClassKeys, String[] aReqProperties, boolean isClassNonRuleResolved)
  {
    ClipboardPage gatewayPage = null;
    // Generated before the query so the page loaded from the database and the empty fallback page
    // get the same name.
    String generatedPageName = generateRandomLinkedPageName();
    
    if(aThread != null)
    {
      // NOTE: the user can come in with a key or a property
      try 
      { 
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap queryPage = smFactory.acquire();
        queryPage.putString("pxObjClass", aGatewayKeyClass);
        
       
        for(Iterator<String> iter = aGatewayMap.keySet().iterator(); iter.hasNext();)
        {
          String key   = iter.next(); 
          // Every gateway map value must be a String, or this cast throws ClassCastException.
          String value = (String)aGatewayMap.get(key); 
          queryPage.putString(key, value);
        }
        
        ClipboardPage tempPage = null ;
        if(aReqProperties != null && isClassNonRuleResolved)
        {
          // The selective open exists only on PegaDatabase, hence the cast.
          tempPage = ((PegaDatabase) aThread.getDatabase()).openSelectedColumns(queryPage, aReqProperties, false);
        }
        else
        {
          tempPage = aThread.getDatabase().open(queryPage, false);
        }
        smFactory.release(queryPage);
        
        if (null != tempPage)
        {
          // The caller receives a copy rather than the page the database call returned.
          gatewayPage = tempPage.copy(false, true);
        }
        
        if(gatewayPage != null && isClassNonRuleResolved )
        {
           // Renaming to the generated name applies only to non-rule-resolved classes; other pages
           // keep whatever name the copy carries.
           gatewayPage.rename(generatedPageName);
        }
      }
      catch(DatabaseException e)
      {
        // Postpone the error. Gateway page could be null
        oLog.error("Error occurred in opening the instance of gateway class - " + aGatewayKeyClass + ". Will return null gateway page." , e);
        // A failed partial load is rethrown, while a failed full load falls through with a null
        // page.
        if(aReqProperties != null)
        {
          throw new PRRuntimeException(e);
        }
      } 
    }
    
    // If we did not get back a page from the DB, create a page with the gateway class.
    if(gatewayPage == null && isClassNonRuleResolved)
    {
      if(oLog.isDebugEnabled())
      {
          oLog.debug("Gateway page, named - '" + generatedPageName + "' is not from DB. This is an empty page.");
      }
      // Missing instances of non-rule-resolved classes still yield a page, flagged isNullPage
      // "true", so callers get an empty page rather than null.
      gatewayPage = aThread.createPage(aGatewayKeyClass, generatedPageName);
      gatewayPage.putString("isNullPage", Boolean.TRUE.toString());
    }
    
    return gatewayPage;
  }

  /**
   * Example: class Data-X with key properties pyID and pyName and map {pyID=7, pyName=a} gives
   * "Data-X_PYID|7_PYNAME|a". A key missing from the map appends "null". An unknown class or a
   * null map gives just the class name.
   */
  private static String getCacheKey(String aClassName, Map aGatewayMap)
  {
    StringBuilder keyBuffer = new StringBuilder(aClassName);
    EngineClassDefinition.I instanceClass = PREngineProvider.getData().getClass(aClassName);
    if(instanceClass != null && aGatewayMap != null)
    { 
      List<String> keyPropertyList = instanceClass.getKeyPropertyList();
      for (String keyProperty: keyPropertyList)
      {
        keyBuffer.append(KEYDELIMITER).append(keyProperty.toUpperCase()).append("|").append(aGatewayMap.get(keyProperty));
      }
    }
    return keyBuffer.toString();
  }

  /**
   * Generate random linked page name.
   *
   * @return the string
   */
  private static String generateRandomLinkedPageName()
  {
    // Uses the current thread from ThreadContainer, not the thread passed to the caller, and
    // relies on currentTimeUnique for distinct names.
    PRThread thread = ThreadContainer.get();
    return StringUtils.concat(1,"LINKED_", "_", new Long(thread.getDateTimeUtils().currentTimeUnique()).toString());
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo#getGatewayPage(com.lanritec.belvarex.pub.context.PRThread, java.lang.String, java.util.Map, boolean)
   */
  public ClipboardPage getGatewayPage(PRThread aThread, String aGatewayKeyClass, Map aGatewayMap, boolean aValidateClassKeys)
  {    
    // Null required properties means a full load, which also marks the page as a gateway page.
    return getGatewayPage(aThread, aGatewayKeyClass, aGatewayMap, aValidateClassKeys, (String[])null);
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo#getGatewayPage(com.lanritec.belvarex.pub.context.PRThread, java.lang.String, java.util.Map, boolean, java.lang.String[])
   */
  public ClipboardPage getGatewayPage(PRThread aThread, String aGatewayKeyClass, Map aGatewayMap, boolean aValidateClassKeys, String[] aReqProperties)
  {    
    // Hit or miss is decided by the cache key. Only gatewayPage leaves this method, and the pooled
    // trace map sm is released before returning.
    ClipboardPage gatewayPage = null;
  
    
    String cachekey = getCacheKey(aGatewayKeyClass, aGatewayMap);
    if(oLog.isDebugEnabled())
    {
      oLog.debug("A gateway page is being asked for: Class:"+aGatewayKeyClass+" , Map:"+aGatewayMap);
    }
    
    // When this is null, both trace events are skipped.
    PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
    // Carries the gateway keys plus GatewayClass only as trace event data.
    StringMap sm = HashStringMapFactory.acquire();
    sm.putAll(aGatewayMap);
    sm.put("GatewayClass", aGatewayKeyClass);
    
    // A class with no definition is treated as non-rule-resolved and so gets cached.
    boolean isClassNonRuleResolved = true;
    EngineClassDefinition.I classDef = PREngineProvider.getData().getClass(aGatewayKeyClass);
    if(classDef != null)
    {
      if(classDef.usesInheritance() || classDef.usesRuleResolution())
      {
        isClassNonRuleResolved = false;
      }
    }
    
    // When the key is absent the name passed is null; the result is then ignored because the test
    // below goes to the database anyway.
    ClipboardPage tempGWPage = aThread.getPage( 
          (String) mKeysToPageName.get(cachekey), null,
          false);
      // This tests that if there has been a put, we HAVE to get a page back
      // otherwise we have not found a page.
      if (!mKeysToPageName.containsKey(cachekey) || (null == tempGWPage && mKeysToPageName.containsKey(cachekey)))
      {
        // There is no page in the cache. Load the gateway page from the DB.
        gatewayPage = getGatewayPageFromDB(aThread, aGatewayKeyClass, aGatewayMap, aValidateClassKeys, aReqProperties, isClassNonRuleResolved);
        // Null reaches here only for rule-resolved classes, which get no empty fallback page;
        // nothing is recorded then.
        if (gatewayPage != null)
        {
          // Only pages of non-ruleresolved classes are tracked in the cache; expand them fully
          // so they stay populated.
          if(isClassNonRuleResolved)
          {
            // A partial load yields a shortcut page, so the gateway flag is left off; a later full
            // request replaces the page through the shortcut branch below.
            if(aReqProperties == null)
            {
              // this can be a shortcut page and we need to avoid setting the gateway flag until we check at the
              // beginning of the method
              ((ClipboardPageAPI) gatewayPage).setGatewayPage(true);
            }
            ((ClipboardPageAPI)gatewayPage).expandAll(true, true);
            ((ClipboardPageAPI) gatewayPage).setIsReadOnly(true);
            // Rule-resolved pages are returned but never recorded, so each request for them goes
            // to the database again.
            mKeysToPageName.put(cachekey, gatewayPage.getName());
          }
          if (pega != null)
          {
            pega.logTraceEvent("Linked Page Miss", "Linked Page Miss", "GOOD", (String) null,
                gatewayPage.getName(), null, false, null, sm, null);
          }
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Gateway page, named - '" + gatewayPage.getName() + " for - " + cachekey + "' loaded from DB.");
          }
         
        }
      }
      else
      {
        // There is a page in the cache; use it.
        gatewayPage = tempGWPage;
        // Cached page still present on the thread.
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Gateway page, named - '" + gatewayPage.getName() + " for - " + cachekey + "' found in cache.");
        }
        // shortcut page conditions - may need to refresh this with data from DB
        if(((ClipboardPageAPI)gatewayPage).isShortcut())
        {
          if(oLog.isDebugEnabled())
          {
            oLog.debug("Gateway page, named - '"+gatewayPage.getName() + "is a shortcut page");
          }
          // A full request cannot be served by a partial page, so the shortcut is dropped from the
          // thread and the whole instance loaded.
          if(aReqProperties == null)
          {
            if(oLog.isDebugEnabled())
            {
              oLog.debug("Gateway page, named - '"+gatewayPage.getName() + "is being requested by linked property");
            }
            // getting the page requested by the linked property
            aThread.removePage(gatewayPage);
            // Passing null for the properties forces the full open and keeps an exception from
            // being rethrown.
            gatewayPage = getGatewayPageFromDB(aThread, aGatewayKeyClass, aGatewayMap, aValidateClassKeys, null,isClassNonRuleResolved);
            if(gatewayPage != null)
            {
              ((ClipboardPageAPI) gatewayPage).setGatewayPage(true);
              ((ClipboardPageAPI) gatewayPage).expandAll(true, true);
              ((ClipboardPageAPI) gatewayPage).setIsReadOnly(true);
              mKeysToPageName.put(cachekey, gatewayPage.getName());
            }
          }
          else if((aReqProperties.length == 1) && (gatewayPage.getIfPresent(aReqProperties[0]) == null))
          {
            // incremental load case
            if(oLog.isDebugEnabled())
            {
              oLog.debug("Gateway page, named - '"+gatewayPage.getName() + "is being incrementally loaded");
            }
            // Only a single missing property is loaded incrementally; with more than one
            // requested, or one already present, the cached shortcut is returned as is.
            ClipboardPage tempPage = getGatewayPageFromDB(aThread, aGatewayKeyClass, aGatewayMap, aValidateClassKeys, aReqProperties,isClassNonRuleResolved);
            if(tempPage != null)
            {
              // A shortcut result has its one value copied in, unlocking the cached page only
              // around the change; a full result replaces the cached page and takes over its cache
              // key.
              if(((ClipboardPageAPI)tempPage).isShortcut())
              {
                // merge the requested property into the cached page
                ((ClipboardPageAPI) gatewayPage).setIsReadOnly(false);
                ((ClipboardPageAPI) gatewayPage).put(aReqProperties[0], tempPage.get(aReqProperties[0]));
                ((ClipboardPageAPI) gatewayPage).expandAll(true, true);
                ((ClipboardPageAPI) gatewayPage).setIsReadOnly(true);
                // The temporary page is dropped once its value has been merged, so only the cached
                // page stays on the thread.
                aThread.removePage(tempPage);
              }
              else
              {
                aThread.removePage(gatewayPage);
                gatewayPage = tempPage;
                ((ClipboardPageAPI) gatewayPage).expandAll(true, true);
                 ((ClipboardPageAPI) gatewayPage).setIsReadOnly(true);
                 mKeysToPageName.put(cachekey, gatewayPage.getName());
              }
            }
          }
        }
        else
        {
          // A non-shortcut page cached without the gateway flag gets it on the first full request;
          // the page is unlocked so it can be flagged and expanded, then locked again.
          if(aReqProperties == null && !((ClipboardPageAPI)gatewayPage).isGatewayPage())
          {
            ((ClipboardPageAPI) gatewayPage).setIsReadOnly(false);
            ((ClipboardPageAPI) gatewayPage).setGatewayPage(true);
            ((ClipboardPageAPI)gatewayPage).expandAll(true, true);
            ((ClipboardPageAPI) gatewayPage).setIsReadOnly(true);
          }
        }
        // Reported as a hit even when the page was reloaded or merged above.
        if (pega != null && gatewayPage != null)
        {
          pega.logTraceEvent("Linked Page Hit", "Linked Page Hit", "GOOD", (String) null,
              gatewayPage.getName(), null, false, null, sm, null);
        }
      }
   
    HashStringMapFactory.release(sm);
    return gatewayPage;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo#getGatewayPageName(java.lang.String, java.util.Map)
   */
  public String getGatewayPageName(String aClassName, Map aGatewayMap)
  {
    // Returns an empty string rather than null when nothing is cached for the class and keys.
    String cacheKey = getCacheKey(aClassName, aGatewayMap);
    String pageName = mKeysToPageName.get(cacheKey);
    if (pageName == null)
    {
      return "";
    }
    else
    {
      return pageName;
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo#isPageInGatewayCache(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
   */
  public boolean isPageInGatewayCache(ClipboardPage aPage)
  {
    // containsValue scans every entry, so this is linear in the cache size.
    return aPage == null ? false : mKeysToPageName.containsValue(aPage.getName());
  }

/* (non-Javadoc)
 * @see com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo#cleanupGatewayPageEntryInCache(java.lang.String)
 */
public void cleanupGatewayPageEntryInCache(String aPageName) 
{
    // Removes only the first entry whose page name matches and leaves the page itself on the
    // thread.
    if (mKeysToPageName != null && mKeysToPageName.size() > 0)
    {
      for(Map.Entry<String,String> pageToClean : mKeysToPageName.entrySet())
      {
        if (pageToClean.getValue().equals(aPageName))
        {
          mKeysToPageName.remove(pageToClean.getKey());
          // Stopping right after the removal avoids going on with the entry iteration after the
          // map has changed under it.
          break;
        }
      }    
    }
}
}
