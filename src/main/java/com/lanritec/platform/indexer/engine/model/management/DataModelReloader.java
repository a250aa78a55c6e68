/*
 * Reloads a data model by indexable group key; the group overload only unwraps the group to its
 * key.
 */
package com.lanritec.platform.indexer.engine.model.management;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Objects;

public interface DataModelReloader {

  String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  String VERSION = "$Id:$";

  void reload(String indexableGroupKey);

  default void reload(IndexableGroup indexableGroup) {
    // Fails fast with a named message instead of failing later inside getKey().
    Objects.requireNonNull(indexableGroup, "Null indexableGroup passed to DataModelReloader.reload()");
    reload(indexableGroup.getKey());
  }

}
