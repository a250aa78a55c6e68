/*
 * Supplies the resource filter by asking the engine's update manager on every call, keeping no
 * state of its own.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CodeImportProcessDataModelImpl implements CodeImportProcessDataModel
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  @Override
  public ResourceFilter getResourceFilter()
  {
    return PREngineProvider.getUpdateManager().getResourceFilter();
  }
}
