package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.Set;

/**
 * Utility methods for managing declarative pages
 */
public class DeclarativePageUtilsImpl extends DeclarativePageConstants implements
    DeclarativePageUtils {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /** versionString */
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageUtilsImpl.java,v 1.16 2007/05/02 14:01:41 devuser_b Exp $");

  /** logging*/
  private static final LogHelper oLog = new LogHelper(DeclarativePageUtilsImpl.class);
  
  private final PRThreadImpl mThread;
  
  /**
   * Constructor for DeclarativePageUtilsImpl.
   */
  public DeclarativePageUtilsImpl(PRThreadImpl aThread)
  {
    mThread=aThread;
  }

  /**
   * Dumps the declarative page definition cache
   */
  public String dump()
  {
    return DeclarativePageDefinitionCache.dump();
  }

  /**
   * Expire cached declared page definitions.
   * 
   * @param aPageName name of the page.
   */
  public boolean expireDeclarativePageDefinition(String aPageName)
  {
    // When the feature is disabled, nothing is looked up and the result is always false.
    if (!DeclarativePageConstants.gEnabled)
    {
      return false;
    }

    boolean found = false;
    Object[] keys;
    // Holding the cache lock across the copy and the loop keeps other threads from changing the
    // definitions while entries are removed.
    synchronized (DeclarativePageDefinitionCache.gCache)
    {
      // The keys are copied into a pooled array first so entries can be removed from the map
      // during the loop without disturbing an iterator over it.
      keys = ObjectArrayFactory.acquire(DeclarativePageDefinitionCache.gCache.mDefinitions.size());
      DeclarativePageDefinitionCache.gCache.mDefinitions.keySet().toArray(keys);
      try
      {
        // The pooled array may be longer than the key set, so trailing slots can be null; the null
        // checks skip them.
        for (int i = 0; i < keys.length; i++)
        {
          String key = (String)keys[i];
          if (key != null)
          {
            DeclarativePageDefinition def = (DeclarativePageDefinition)DeclarativePageDefinitionCache.gCache.mDefinitions.get(key);
            if (def != null && def.getPageName().equals(aPageName))
            {
              // Several definitions may share a page name; each one that allows external
              // expiration is removed and released, and true is returned if any was removed.
              if (def.allowExternalExpiration())
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("expireDeclarativePageDefinition: "+"expiring page "+aPageName);
                }
                found = true;
                DeclarativePageDefinitionCache.gCache.mDefinitions.remove(key);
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
    return found;
  }
  

  /**
   * @see com.lanritec.belvarex.priv.DeclarativePageUtils#getDeclarativePageDiagnostics()
   */
  public String getDeclarativePageDiagnostics()
  {
    return DeclarativePageDefinitionCache.dump();
  }

  /**
   * @see com.lanritec.belvarex.priv.DeclarativePageUtils#flushPage(String)
   */
  public boolean flushPage(String aName)
  {
    // The thread is tried first and the node only when the thread has no such page; the method
    // returns false whenever the thread held the page.
    if(!mThread.removeDeclarativePage(aName))
    {
      // not on the thread, try the node for this requestor
      PRRequestorImpl req=(PRRequestorImpl)mThread.getRequestor();
      PRNodeImpl node=(PRNodeImpl) mThread.getRequestor().getNode();
      return node.removeDeclarativePage(req,aName);  
    }
    
    return false;
  }

  /**
   * @see com.lanritec.belvarex.priv.DeclarativePageUtils#clearCache()
   */
  public void clearCache()
  {
    // synchronize
    synchronized (DeclarativePageDefinitionCache.gCache)
    {
      // clear hash maps
      DeclarativePageDefinitionCache.gCache.mDefinitions.clear(); 
      // Both maps are cleared under one lock, so other threads see either both full or both empty.
      DeclarativePageDefinitionCache.gCache.mRSLEntries.clear();
    }
    if(oLog.isInfoEnabled())
    {
      oLog.info("clearCache: clearing declarative page definition cache");
    }
  }
  
  /**
   * @see com.lanritec.belvarex.priv.DeclarativePageUtils#clearDefinition(String)
   */
  public void clearDefinition(String aInsKey)
  {
    // Hands the change to the definition cache as a change to a Rule-Declare-Pages instance rather
    // than removing the entry directly.
    DeclarativePageDefinitionCache.noteChange((DatabaseImpl) mThread.getDatabase(), "Rule-Declare-Pages", aInsKey);
  }


  /**
   * @see com.lanritec.belvarex.priv.DeclarativePageUtils#clearRSL(String)
   */
  public void clearRSL(String aKey)
  {
	  synchronized (DeclarativePageDefinitionCache.gCache)
	  {
		  // An unknown key is left alone, so clearing it twice is harmless.
		  if (DeclarativePageDefinitionCache.gCache.mRSLEntries.containsKey(aKey))
		  {
			  DeclarativePageDefinitionCache.gCache.mRSLEntries.remove(aKey);
		  }
	  }
  }
  	

  	/**
     * isEnabled:  returns true if the declared pages feature is enabled
	 *
     * @return true, if enabled
     */

    public boolean isEnabled()
    {
        return gEnabled;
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
      
      // The value for each name is whatever getDeclarativePageInfo returns for it on this thread.
      for(Iterator i = nameSet.iterator(); i.hasNext();)
      {
	  String name = (String)i.next();
	  String info = mThread.getDeclarativePageInfo(name);
	  sm.putString(name, info);
      }
      return sm;
  }

}
