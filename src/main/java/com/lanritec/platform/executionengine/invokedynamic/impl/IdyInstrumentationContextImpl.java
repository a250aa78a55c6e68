/*
 * Holds the IdyManager given at construction so that the visitors of an instrumentation pass can
 * reach it through getInvokeDynamicManger.
 */
package com.lanritec.platform.executionengine.invokedynamic.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;

public class IdyInstrumentationContextImpl
  implements IdyInstrumentationContext
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Assigned once in the constructor and never replaced, so every call to the getter returns the
   * same manager.
   */
  private final IdyManager mInvokeDynamicManager;

  public IdyInstrumentationContextImpl(IdyManager aInvokeDynamicManager)
  {
    mInvokeDynamicManager = aInvokeDynamicManager;
  }

  // inherit javadoc
  @Override
  public IdyManager getInvokeDynamicManger()
  {
    return mInvokeDynamicManager;
  }
}
