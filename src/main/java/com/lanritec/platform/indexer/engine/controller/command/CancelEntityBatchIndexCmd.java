/*
 * Entity command with no state of its own; for equal entities, two instances are equal through the
 * base class.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

public class CancelEntityBatchIndexCmd extends AbstractEntityCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public CancelEntityBatchIndexCmd(final IndexableEntity entity) {
    super(entity);
  }
}
