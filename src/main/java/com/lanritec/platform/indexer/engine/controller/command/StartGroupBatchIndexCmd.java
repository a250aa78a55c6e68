/*
 * Command carrying one non-null indexable group, exposed both as the item and as a group, with
 * value equality and a readable string built from the group.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableItem;

import java.util.Objects;

public class StartGroupBatchIndexCmd implements IndexingCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexableGroup group;

  public StartGroupBatchIndexCmd(final IndexableGroup group) {
    // Null is rejected here, so getIndexableItem and the default exception context always receive
    // a group.
    this.group = Objects.requireNonNull(group);
  }

  @Override
  public IndexableItem getIndexableItem() {
    return group;
  }

  public IndexableGroup getGroup() {
    return group;
  }

  @Override
  public String toString() {
    return "StartGroupBatchIndexCmd{" +
      "group=" + group +
      '}';
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Equal only when both objects are exactly this class and hold equal groups; hashCode hashes
    // that same single field so the two stay consistent.
    if (o == null || getClass() != o.getClass()) return false;
    final StartGroupBatchIndexCmd that = (StartGroupBatchIndexCmd) o;
    return Objects.equals(group, that.group);
  }

  @Override
  public int hashCode() {
    return Objects.hash(group);
  }
}
