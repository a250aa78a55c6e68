package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Represents the simple cache entry for dedicated index settings.  It describes linkage between class and 
 * {@link ClipboardPage} objects.
 *
 */
public class CachedEntry {

  private static final String VERSION = ModuleVersion.register("$Id: CachedEntry.java 203850 2016-07-18 05:22:54Z jdoe $");
  
  /**
   * The tenant and class are fixed for the life of the entry. Only the model page can be swapped
   * through setModelPage.
   */
  public final String tenantId;
  public final String  className;
  private ClipboardPage modelPage;
  
  public CachedEntry(String tenantId, String  className, ClipboardPage modelPage)
  {
    this.tenantId = tenantId;
    this.className = className;    
    this.modelPage = modelPage;
  }
  
  /**
   * @return the modelPage
   */
  public ClipboardPage getModelPage() {
    // Returns the stored page as is. It may be null if the entry was built or updated with null.
    return modelPage;
  }

  /**
   * @param modelPage the modelPage to set
   */
  public void setModelPage(ClipboardPage modelPage) {
    this.modelPage = modelPage;
  }
  
}
