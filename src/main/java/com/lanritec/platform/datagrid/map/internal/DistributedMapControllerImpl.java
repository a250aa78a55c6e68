/*
 * Hands out distributed maps under a name built as mapName#className, after checking that both the
 * value class and that composed name are on the validator's allow lists. Each composed name maps
 * to one ProxyDistributedMap kept in a concurrent cache. The provider is asked for the real map
 * only when that proxy is first used.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

/**
 * This class applies logic on top of DistributedMapProvider. It ensures,
 * <ul>
 * <li>Distributed maps with convention-based naming
 * <li>Lazy loading of distributed maps
 * <li>Simple facade for distributed maps
 * </ul>
 * 
 * 
 */
public class DistributedMapControllerImpl implements DistributedMapController
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private DistributedMapProvider mapProvider;

  private DistributedMapValidator validator;

  /**
   * Keyed by the composed name; entries are never removed, so the first maxObjectSize given for a
   * name is the one that is used.
   */
  private final ConcurrentMap<String, DistributedMap> cachedMaps = new ConcurrentHashMap<>();

  /**
   * @param mapProvider
   * @param validator
   */
  @Inject
  public DistributedMapControllerImpl(DistributedMapProvider mapProvider, DistributedMapValidator validator)
  {
    this.mapProvider = mapProvider;
    this.validator = validator;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.platform.datagrid.map.DistributedMapController#getOrCreateDistributedMap(java.lang.String, java.lang.Class, int)
   */
  @Override
  public <T extends Serializable> DistributedMap getOrCreateDistributedMap(String mapName, Class<T> objectClass, int maxObjectSize)
  {
    Preconditions.checkNotNull(mapName, "mapName cannot be null");
    Preconditions.checkNotNull(objectClass, "objectClass cannot be null");
    // Checks run in order: nulls give NullPointerException, and an unlisted class or composed name
    // gives IllegalArgumentException; nothing is cached when a check fails.
    Preconditions.checkArgument(validator.isValidObjectClass(objectClass.getName()), objectClass.getName()
        + " is not a supported class for value object");
    // For example, mapName "DEFAULT" with String gives "DEFAULT#java.lang.String".
    String fullyQualifiedMapName = getMapName(mapName, objectClass);
    Preconditions.checkArgument(validator.isValidFullyQualifiedMapName(fullyQualifiedMapName), "Map Name " + mapName + " for class " + objectClass
        + " is not supported fully qualified map name");
    // computeIfAbsent makes concurrent callers for one name share a single proxy. The lambda
    // captures this call's objectClass and maxObjectSize, so a later call with another size gets
    // the proxy created first.
    return cachedMaps.computeIfAbsent(fullyQualifiedMapName, key -> new ProxyDistributedMap(() -> {
      return mapProvider.getDistributedMap(fullyQualifiedMapName, objectClass, maxObjectSize);
    }));
  }
}
