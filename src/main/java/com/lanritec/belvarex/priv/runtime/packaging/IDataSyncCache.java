package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Cache of clipboard pages, looked up by a timestamp string and an item id.
 */
public interface IDataSyncCache
{

  /**
   * Computed once, when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IDataSyncCache.java 0 2019-10-10 14:59:49Z - $");

  /**
   * Update the cache with items in the passed clipboard page
   * 
   * @param page
   */

  public void populateCache(ClipboardPage page);
  
  /**
   * Retrieve All clipboard pages by property timestamp
   * 
   * @param timestamp
   */
  
  public List<ClipboardPage> getItems(String timestamp);

  /**
   * Fetch from Cache the item with a particular ID and timestamp 
   * 
   * @param timestamp
   * @param itemID
   */
  
  public ClipboardPage getItem(String timestamp, String itemID);

  /**
   * Check if Cache contains the item with a particular ID and timestamp
   * 
   * @param timestamp
   * @param itemID
   */
  
  public boolean contains(String timestamp, String itemID);
  
  /**
   * Clears all cached items
   */
  
  public void clearCache();
  
  /**
   * Check if Cache is empty or not
   */

  public boolean isEmpty();

}
