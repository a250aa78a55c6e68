package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Abstract superclass for classes built as members of cache managers, to provide common facilities.
 * 
 */
public abstract class EagerDeclarativeCacheManagerMember
{
  private static final String VERSION = ModuleVersion.register(
      "$Id: EagerDeclarativeCacheManagerMember.java 28676 2012-06-04 11:23:43Z PraveenDesabandu $");
  /**
   * Final and set once at construction, so a member stays tied to the manager that built it.
   */
  protected final DeclarativeCacheManagerImpl mManager;

  protected EagerDeclarativeCacheManagerMember( DeclarativeCacheManagerImpl aManager )
  {
    mManager = aManager;
  }
}
