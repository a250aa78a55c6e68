package com.lanritec.platform.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;

import java.util.Map;

/**
 * Interface for capability toggler.
 */

public interface CapabilityToggler
{
  /**
   * Registered when the interface is first initialised.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns a map of {@link SearchCapability} and {@link CapabilityToggler.Toggler}.
   * @return the map of search capabilities with the corresponding togglers
   */
  Map<SearchCapability, CapabilityToggler.Toggler> provideTogglers();

  /**
   * Interface for activity switcher
   */
  interface Toggler
  {
    /**
     * Enables or disables the given activity.
     */
    void toggle();
  }

}
