package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of identity strings.
 */
public interface IdentityIndexCache
{
    public static final String VERSION = ModuleVersion.register( "$Id: IdentityIndexCache.java 85565 2014-03-28 17:27:13Z DevUserC $" );
    
    /* **************************** PUBLIC METHODS ********************************************/ 
    
  public boolean containsKey(String key);
  public Set get(String key);
  public void put(String key, Set value);
  public Set remove(String key);
  public int size();  
  
  public Set<Map.Entry<String, Set<String>>> getEntrySet();

  public int getIdentityCount();
 
  /**
   * Only the names separate this from getIdentityCount; the two counts may differ.
   */
  public int getIdentityEntryCount();

  /*
   * This method should reset the map so that it can be reloaded on demand
   */
  public void reset();

  /**
   * visitor for walking all elements of the identityIndex cache.
   */
  public void accept(CacheContainer.IdentityIndexVisitor visitor)
    throws Exception;      

}
