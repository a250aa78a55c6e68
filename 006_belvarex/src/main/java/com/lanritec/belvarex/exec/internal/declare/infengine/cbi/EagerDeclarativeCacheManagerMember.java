/*
 * Abstract base that gives each subclass the DeclarativeCacheManagerImpl passed to its
 * constructor, held in a final protected field.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class EagerDeclarativeCacheManagerMember

{
  public static final String VERSION = ModuleVersion.register("$Id: EagerDeclarativeCacheManagerMember.java 0 2019-10-10 14:59:00Z - $");

  protected final DeclarativeCacheManagerImpl mManager;
  
  protected EagerDeclarativeCacheManagerMember(DeclarativeCacheManagerImpl aManager) 
  {
    mManager = aManager;
  }
}
