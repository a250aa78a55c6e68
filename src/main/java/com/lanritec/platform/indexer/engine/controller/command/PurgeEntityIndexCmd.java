/*
 * Entity command adding no fields; the entity, its null check and equality by class and entity all
 * come from the base class.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

public class PurgeEntityIndexCmd extends AbstractEntityCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PurgeEntityIndexCmd(final IndexableEntity indexableEntity) {
    super(indexableEntity);
  }
}
