package com.lanritec.belvarex.engine.infengine;

import java.util.Map;

/**
 * Provides access to variable designations.
 */
public interface INetworkContext {

  /**
   * Returns the designation registered under the given name.
   */
  IVariableDesignation getVariableDesignation(String aName);

  /**
   * Returns a map of name/source to variable designations.
   */
  Map getVariableDesignations();

}
