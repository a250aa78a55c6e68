package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;

/**
 * A runtime (per-requestor) cache. It tracks page or data changes to the local thread.
 * 
 */

public interface RuntimeCache
{
  /**
   * Call isValid before reading metadata; drainAll empties the cached data but leaves the cache
   * object in place.
   */
  static final String VERSION = ModuleVersion.register( "$Id: RuntimeCache.java 39697 2012-11-17 15:54:55Z DevFour $" );

  /**
   * Is the runtime cache at this point valid?
   */
  boolean isValid();

  /**
   * Drain runtime caches of data
   */
  void drainAll();

  /**
   * Get the expression metadata for the class.
   * 
   * @param owningClassName BelvaRex class to harvest for
   * @param pegaAPI public API of the current thread
   * @return Map of String key vs. List of expression targets
   */
  Map<String, List<String>> getExpressionMetadataForClass( String owningClassName, PublicAPI pegaAPI);

}
