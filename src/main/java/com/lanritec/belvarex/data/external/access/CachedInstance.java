package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface CachedInstance
  extends CachedItem 
{
  /**
   * Registers this interface's version tag with ModuleVersion when the class loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: CachedInstance.java 125764 2015-02-26 09:37:16Z IanStone $");

  /**
   * Get page if instance is not filtered and clone true or ForRead is true.  If instance
   * will be modified clone can be set to false.  If the client does not insure against 
   * misuse, the Current Thread Cache may be affected.
   * @param threadObj The PRThread to clone with
   * @return A cloned instance, or null when the instance is filtered from the cache.
   */
  public ClipboardPage getPage(IPRThread threadObj);

  /**
   * Determine if instance is filtered and not in cache.
   * @return TRUE if instance really exists, false if it might exist.
   */
  public boolean hasPage();

}
