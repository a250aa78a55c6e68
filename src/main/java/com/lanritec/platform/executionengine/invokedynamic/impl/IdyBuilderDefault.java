/*
 * Builds the IdyManager for the execution engine: each configure call creates a new
 * IdyConfigDefault and a handler list, wraps both in an IdyManagerImpl, calls initialize on it and
 * then returns it.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import com.lanritec.belvarex.generation.external.library.ILibraryRuntime;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyBuilder;
import com.lanritec.platform.executionengine.invokedynamic.IdyConfig;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Specializes configuration and creation of IdyManager implementations.
 * 
 */
public class IdyBuilderDefault
  implements IdyBuilder
{
  /** Version */
  private final static String VERSION = ModuleVersion.register("$Id:$");
  private ILibraryRuntime libraryRuntime;

  /**
   * Constructor.
   * @param aLibraryRuntime the library runtime object
   */
  @Inject
  public IdyBuilderDefault(ILibraryRuntime aLibraryRuntime)
  {
    libraryRuntime = aLibraryRuntime;
  }

  // inherit javadoc
  @Override
  public IdyManager configure()
  {
    try
    {
      IdyConfig config = new IdyConfigDefault();
      List<IdyInstrumentationHandler> methodHandlers = new ArrayList<IdyInstrumentationHandler>();
      // The library call linkage handler is added only when eager population is enabled; otherwise
      // the manager is built with an empty handler list.
      if (this.libraryRuntime.isEagerPopulationEnabled())
      {
        methodHandlers.add(new IdyLibraryCallLinkageHandler(libraryRuntime));
      }
      IdyManager invokeDynamicManager = new IdyManagerImpl(config, methodHandlers);

      invokeDynamicManager.initialize();

      return invokeDynamicManager;
    }
    catch (Exception e)
    {
      // Any exception from building or initializing the manager is rethrown as a RuntimeException
      // that keeps the cause, so callers of configure do not have to handle checked exceptions.
      throw new RuntimeException("InvokeDynamic configuration failed: ", e);
    }
  }
}
