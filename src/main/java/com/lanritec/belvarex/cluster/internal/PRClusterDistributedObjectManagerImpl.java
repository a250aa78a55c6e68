/*
 * Implements PRDistributedObjectManager without supporting it: both methods throw
 * UnsupportedOperationException whatever their arguments, so callers get neither a map nor a
 * membership answer from it.
 */
package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRDistributedMap;
import com.lanritec.belvarex.pub.context.PRDistributedObjectManager;

import java.io.Serializable;

/**
 * <p>This class implements the PRDistributedObjectManager for a Pega enabled cluster.</p>
 * 
 * @deprecated
 */

@Deprecated
public class PRClusterDistributedObjectManagerImpl implements PRDistributedObjectManager
{
  static private final String VERSION = ModuleVersion.register("$Id: PRClusterDistributedObjectManagerImpl.java 123587 2015-02-09 09:25:31Z ExampleAuthor $");
  
  @SuppressWarnings("unchecked")
  @Override
  public <T extends Serializable> PRDistributedMap getDistributedMap(String aCategory, Class<T> aObjectClass, int aMaxObjectSize)
  {
    // Thrown before any argument is examined, including null ones.
    throw new UnsupportedOperationException();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends Serializable> boolean containsDistributedMap(String aCategory, Class<T> aObjectClass, int aMaxObjectSize)
  {
    // Same as getDistributedMap: no lookup is tried.
    throw new UnsupportedOperationException();
  }

}
