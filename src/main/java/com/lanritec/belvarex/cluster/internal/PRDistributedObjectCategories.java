/*
 * A static holder with no instances; getDistributedMapCategories always answers with the empty
 * set.
 */
package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRDistributedMapCategory;

import java.util.Collections;
import java.util.Set;

/**
 * The distributed map categories that the PRCluster subsystem supports. Its distributed object
 * manager (PRClusterDistributedObjectManagerImpl) gives access to no distributed map, so no
 * category is supported.
 *
 * @deprecated
 */
@Deprecated
public final class PRDistributedObjectCategories
{
  static private final String VERSION = ModuleVersion.register("$Id: PRDistributedObjectCategories.java $");

  /**
   * Private, so the class is used only through its static method.
   */
  private PRDistributedObjectCategories()
  {
  }

  public static Set<PRDistributedMapCategory> getDistributedMapCategories()
  {
    // Collections.emptySet is shared and immutable, so callers cannot add categories to it.
    return Collections.emptySet();
  }
}
