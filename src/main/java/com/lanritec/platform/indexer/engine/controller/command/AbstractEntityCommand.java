/*
 * Base for commands acting on one indexable entity: it holds the entity, returns it both as the
 * generic indexable item and as an entity, and defines equality by the entity together with the
 * concrete class.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableItem;

import java.util.Objects;

/**
 * Abstract entity command
 */
abstract class AbstractEntityCommand implements IndexingCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexableEntity entity;

  public AbstractEntityCommand(final IndexableEntity entity) {
    // A null entity fails here with NullPointerException, so getIndexableItem and the default
    // exception context never see null.
    this.entity = Objects.requireNonNull(entity);
  }

  @Override
  public IndexableItem getIndexableItem() {
    return entity;
  }

  public IndexableEntity getEntity() {
    return entity;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Comparing getClass instead of using instanceof keeps, say, a purge command and a start
    // command for the same entity unequal.
    if (o == null || getClass() != o.getClass()) return false;
    final AbstractEntityCommand that = (AbstractEntityCommand) o;
    return Objects.equals(entity, that.entity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(entity);
  }
}
