/*
 * Builder for slice queries over a given segment: slice records the window and build wraps it in a
 * slice definition. Calling build before any slice call fails.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SliceQueryDefinition;
import com.lanritec.platform.datastore.query.model.SliceElement;
import com.lanritec.platform.logicalqueryservice.query.SliceQueryDefinitionBuilder;

import java.util.Objects;

/**
 * Builds the slice (rows start to start + size - 1) of the query whose segment it is given.
 */
class DefaultSliceQueryDefinitionBuilder implements SliceQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final QueryElement source;
  private SliceElement slice;

  DefaultSliceQueryDefinitionBuilder(QueryElement source) {
    this.source = Objects.requireNonNull(source);
  }

  @Override
  public DefaultSliceQueryDefinitionBuilder slice(int start, int size) {
    // Each call replaces the previous window, so only the last slice call counts; start and size
    // are passed on without checks.
    slice = new SliceElement(source, start, size);
    return this;
  }

  @Override
  public SliceQueryDefinition build() {
    // Without a slice call there is no window to build, and IllegalStateException is thrown.
    Preconditions.checkState(slice != null, "No slice given.");
    return new SegmentedSliceQueryDefinition(slice);
  }
}
