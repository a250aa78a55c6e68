/*
 * Base for import processes that keeps an ImportRevisionContainer, which can be swapped through
 * setRevisionContainer, and lets package code read its renamed-DADT map through getTableRenameMap.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public abstract class AbstractImportProcess
  implements IImportProcess
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(AbstractImportProcess.class);

  /**
   * Starts as a new container, so the rename map can be read before any setter call.
   */
  protected ImportRevisionContainer revisionContainer = new ImportRevisionContainer();

  @Override
  public void setRevisionContainer(ImportRevisionContainer revisionContainer)
  {
    this.revisionContainer = revisionContainer;
  }

  Map<String, DadtRenameResult> getTableRenameMap()
  {
    return revisionContainer.getRenamedDADTs();
  }

}
