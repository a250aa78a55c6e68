/*
 * Reads the BI transformation depth limit from module settings under
 * datamodeling/bitransformation/maxdepth each time getMaxDepth is called, with 2 passed as the
 * default; nothing is cached.
 */
package com.lanritec.platform.datamodeling.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.inject.Inject;

public class DataModelingConfiguration {
  private static final String VERSION = ModuleVersion.register("$Id: DataModelingConfiguration.java $");

  private PRExecProviderForModules execProviderForModules;

  @Inject
  public DataModelingConfiguration(PRExecProviderForModules execProviderForModules) {
    this.execProviderForModules = execProviderForModules;
  }

  public int getMaxDepth() {
    return execProviderForModules.getSettings().getAsInt("datamodeling/bitransformation/maxdepth", 2);
  }
}
