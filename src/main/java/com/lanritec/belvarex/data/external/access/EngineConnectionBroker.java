package com.lanritec.belvarex.data.external.access;

import java.util.List;

/**
 * Both methods return untyped Object lists, so callers must know what element types to expect.
 */
public interface EngineConnectionBroker
{
  /**
   * Unlike the other interfaces here, this is a plain literal and is not registered with
   * ModuleVersion.
   */
  public static final String VERSION = "$Id:$"; //$NON-NLS-1$

  /**
   * Get the connection(s) information for the engine.
   * @return
   */
  List<Object> getConnectionInformation();

  /**
   * Configuration for the engine.
   * @return
   */
  List<Object> getConfigurationInformation();


}
