/*
 * Hands out PRDistributedMap handles named by category, "@" and value class name, and keeps a
 * local cache of those handles in step with the Hazelcast instance. getDistributedMap and
 * containsDistributedMap look up the name and fill the cache through the DistributedMapController.
 * The Hazelcast listener callbacks add a handle when an IMap with a well-formed name is created
 * and drop it when an object of that name is destroyed. Without a controller nothing is ever added
 * to the cache, so getDistributedMap returns null and containsDistributedMap relies on the
 * Hazelcast scan alone.
 */
package com.lanritec.belvarex.cluster.internal;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.DistributedObjectEvent;
import com.hazelcast.core.DistributedObjectListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRDistributedMap;
import com.lanritec.belvarex.pub.context.PRDistributedObjectManager;
import com.lanritec.platform.datagrid.map.DistributedMapController;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>
 * Implementation of distributed object manager, that provides clients with handle to distributed objects. It listens to events on hazelcast instance, helps in maintaining
 * consistency of internal maps with underlying hazelcast objects.
 * </p>
 * 
 * @deprecated
 */
@Deprecated
class PRHazelcastDistributedObjectManagerImpl implements PRDistributedObjectManager, DistributedObjectListener
{
  static private final String VERSION = ModuleVersion.register("$Id: PRHazelcastDistributedObjectManagerImpl.java 203443 2016-07-14 09:34:06Z ExampleAuthor $");
  private static final LogHelper oLog = new LogHelper(PRHazelcastDistributedObjectManagerImpl.class);
  private static final LogHelper deprecationLogger = new LogHelper("Deprecation.Logger");
  /**
   * Joins category and class name, and distributedObjectCreated splits on it again, so a category
   * that itself contains "@" yields a name that the listener rejects.
   */
  private static final String mCategorySeperator = "@";
  private final DistributedObjectManagerHelper distributedObjectManagerHelper = new DistributedObjectManagerHelper();


  private final HazelcastInstance mHazelcastInstance;
  /**
   * Cache of handles by built map name, shared by callers and the listener callbacks; entries are
   * added with putIfAbsent or put and removed by the helper on destroy events.
   */
  private final ConcurrentMap<String, PRDistributedMap> mDistributedMaps = new ConcurrentHashMap<String, PRDistributedMap>();
  /**
   * Left null by the single-argument constructor; every path that would create a handle checks it
   * first and skips creation when it is null.
   */
  private DistributedMapController distributedMapController;
  
  /**
   * Instantiates the manager for the given hazelcast instance.
   * 
   * @param aInstance - instance on which distributed objects are present
   */
  PRHazelcastDistributedObjectManagerImpl(HazelcastInstance aInstance)
  {
    if (aInstance == null)
    {
      throw new NullPointerException("Cannot instantiate hazelcast distributed map manager without reference to hazelcast instance.");
    }
    mHazelcastInstance = aInstance;
  }

  /**
   * Constructor having the distributed map manager controller which abstracts the underlying implementation of distributed data grid.
   * @param aInstance - instance on which distributed objects are present
   * @param distributedMapController - controller used to obtain the distributed maps
   */
  PRHazelcastDistributedObjectManagerImpl(HazelcastInstance aInstance, DistributedMapController distributedMapController)
  {
    this.distributedMapController = distributedMapController;
    mHazelcastInstance = aInstance;
  }

  private String buildDistributedMapName(String aCategory, Class aObjectClass)
  {
    return aCategory + mCategorySeperator + aObjectClass.getName();
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public <T extends Serializable> PRDistributedMap getDistributedMap(String aCategory, Class<T> aObjectClass, int maxObjectSize)
  {
    // Both checks run before any lookup, so an unsupported category or class fails with
    // IllegalArgumentException even when a map of that name is already cached.
    if (aCategory == null || PRDistributedObjectCategories.isDistributedMapCategorySupported(aCategory) == false)
    {
      throw new IllegalArgumentException("Distributed map category not present : " + aCategory);
    }
    if (aObjectClass == null || PRDistributedObjectClasses.canDistributeObjectOfClass((Class<? extends Serializable>) aObjectClass) == false)
    {
      throw new IllegalArgumentException("Distributed map not supported for class : " + (aObjectClass != null ? aObjectClass.getName() : null));
    }

    String distributedMapName = buildDistributedMapName(aCategory, aObjectClass);
    PRDistributedMap distributedMap = mDistributedMaps.get(distributedMapName);
    // A cached handle is returned directly; on a miss with no controller the method returns null.
    if (distributedMap == null && distributedMapController != null)
    {
      // putIfAbsent followed by a fresh get means two threads racing on one name both return the
      // single handle that won, though each may have asked the controller for the map.
      mDistributedMaps.putIfAbsent(distributedMapName, new PRHazelcastDistributedMapImpl(aObjectClass,
          (ConcurrentMap<String, T>) distributedMapController.getOrCreateDistributedMap(aCategory, aObjectClass, maxObjectSize)));
      distributedMap = mDistributedMaps.get(distributedMapName);
      // The notice, with the caller's stack trace, is logged only on a cache miss, not on every
      // call.
      logDeprecationNotice();
    }

    return distributedMap;
  }

  private void logDeprecationNotice()
  {
    deprecationLogger.warnForced("DeprecationWarning: This API has been deprecated and should not be used. Please update your code to use valid API."+Arrays.toString(Thread.currentThread().getStackTrace()));
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public <T extends Serializable> boolean containsDistributedMap(String aCategory, Class<T> aObjectClass, int aMaxObjectSize)
  {
    // Unlike getDistributedMap, the category and class are not checked against the supported lists
    // here.
    String requiredDMapName = buildDistributedMapName(aCategory, aObjectClass);
    boolean contains = mDistributedMaps.containsKey(requiredDMapName);
    if (!contains)
    {
      //iterate over all distributed objects to find the map.
      Collection<DistributedObject> distributedObjects = mHazelcastInstance.getDistributedObjects();
      for (DistributedObject currDistributedObject : distributedObjects)
      {
        if (currDistributedObject instanceof IMap)
        {
          if (currDistributedObject.getName().equals(requiredDMapName))
          {
            // Without a controller, as in getDistributedMap, the map is not added to the cache.
            if (distributedMapController != null)
            {
              mDistributedMaps.putIfAbsent(requiredDMapName, new PRHazelcastDistributedMapImpl(aObjectClass,
                  (ConcurrentMap<String, T>) distributedMapController.getOrCreateDistributedMap(aCategory, aObjectClass,
                      aMaxObjectSize)));
            }
            // A matching IMap counts as present whether or not a handle could be cached for it.
            contains = true;
          }
        }
      }
      if (!contains)
      {
        // Re-reads the cache so that an entry added during the scan, for example by
        // distributedObjectCreated, still yields true.
        contains = mDistributedMaps.containsKey(requiredDMapName);
      }
    }

    return contains;
  }

  
  // ---------implementations for listeners------------

  @SuppressWarnings({"unchecked"})
  public void distributedObjectCreated(DistributedObjectEvent aEvent)
  {
    // Only IMap creations are handled; other kinds of distributed object are ignored.
    if (aEvent == null || (aEvent.getDistributedObject() instanceof IMap) == false)
    {
      return;
    }

    String dMapName = aEvent.getDistributedObject().getName();

    // A name already cached is only logged; processing continues and the put at the end replaces
    // the handle.
    if (mDistributedMaps.containsKey(dMapName))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(String.format("Received create event on a distributed map <%s>, but a map with that name is already present in local cache.", dMapName));
      }
    }

    String[] dMapNameComponents = dMapName.split(mCategorySeperator);
    if (dMapNameComponents.length != 2)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(String.format(
            "Received create event on a distributed map <%s>, but the name is not in expected format. Appearing like the distributed map has been created directly by calling HazelcastInstance.getMap(). Please see PRClusterHazelcastImpl.initialize()",
            dMapName));
      }
      return;
    }

    String dMapCategory = dMapNameComponents[0];
  
    String dMapValueObjectClassName = dMapNameComponents[1];
    Class objectClass = null;
    try
    {
      // The value class must load through Class.forName from this class's loader; if it does not,
      // an error is logged and no handle is made.
      objectClass = Class.forName(dMapValueObjectClassName);
    }
    catch (ClassNotFoundException e)
    {
      oLog.error(String.format("Received create event on a distributed map <%s>, that stores values of class <%s>, but the class is not present.",
                               dMapName, dMapValueObjectClassName), e);
      return;
    }
    
    // The name is valid, but without a controller no handle can be built.
    if (distributedMapController == null)
    {
      return;
    }

    // The event carries no size, so -1 is passed as the maximum object size; put overwrites any
    // handle already cached under this name.
    mDistributedMaps.put(dMapName, new PRHazelcastDistributedMapImpl(objectClass, (ConcurrentMap) distributedMapController.getOrCreateDistributedMap(dMapCategory, objectClass, -1)));
  }  

  public void distributedObjectDestroyed(DistributedObjectEvent aEvent)
  {
    if (aEvent == null)
    {
      return;
    }

    // Removal is by name only, so destroying any object whose name matches a cached key drops that
    // handle.
    distributedObjectManagerHelper.cleanObjectFromCache(aEvent.getObjectName(), mDistributedMaps, oLog);
  }
}
