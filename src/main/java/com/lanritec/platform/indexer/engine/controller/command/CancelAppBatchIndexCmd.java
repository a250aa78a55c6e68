/*
 * Command carrying one indexable group, rejected at construction if null; the same group is
 * returned both as the indexable item and as the app.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableItem;

import java.util.Objects;

public class CancelAppBatchIndexCmd implements IndexingCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexableGroup group;

  public CancelAppBatchIndexCmd(final IndexableGroup group) {
    this.group = Objects.requireNonNull(group);
  }

  @Override
  public IndexableItem getIndexableItem() {
    return group;
  }

  /**
   * Same object as getIndexableItem, typed as a group so callers need no cast.
   */
  public IndexableGroup getApp() {
    return group;
  }

}
