package com.lanritec.belvarex.generation.external.vtable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;

/** Container that lends out and takes back GeneratedJava instances
 * for a particular {@link PegaAPI} instance.
 */

public interface RuleContainer extends GeneratedJava
{

  public static final String VERSION = ModuleVersion.register("$Id: RuleContainer.java 107016 2014-09-30 18:46:34Z DevUserThree $");

  /**
   * Takes back an instance that was lent out by borrowInstance.
   */
  public abstract void returnInstance(GeneratedJava aInstance);

  /**
   * Lends out an instance for the given PegaAPI; pass it back through returnInstance when done.
   */
  public abstract GeneratedJava borrowInstance(PegaAPI aAPI);

  public abstract Class<? extends GeneratedJava> getInstanceClass();
}
