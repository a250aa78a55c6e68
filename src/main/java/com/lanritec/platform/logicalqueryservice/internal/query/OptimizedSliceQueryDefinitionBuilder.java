/*
 * Wraps another slice builder: slice calls pass through to it. build builds the wrapped definition
 * and runs it through a new QueryDefinitionNormalizer with the collect-failures validator, the
 * default pre-optimization transformer, the BuildOptimizer and the default post-optimization
 * transformer, in that order.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.SliceQueryDefinition;
import com.lanritec.platform.logicalqueryservice.internal.query.transform.QueryTransformers;
import com.lanritec.platform.logicalqueryservice.internal.query.validate.QueryValidator;
import com.lanritec.platform.logicalqueryservice.query.SliceQueryDefinitionBuilder;

import java.util.Objects;

/**
 * Decorator of a slice builder: build() validates, transforms and optimizes the sliced query with
 * the default validator, optimizer and transformers, as the list and summary builders do.
 */
class OptimizedSliceQueryDefinitionBuilder implements SliceQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SliceQueryDefinitionBuilder builder;

  OptimizedSliceQueryDefinitionBuilder(SliceQueryDefinitionBuilder builder) {
    this.builder = Objects.requireNonNull(builder);
  }

  @Override
  public OptimizedSliceQueryDefinitionBuilder slice(int start, int size) {
    // This returns the wrapper rather than the wrapped builder, so chained calls still end in the
    // optimized build.
    builder.slice(start, size);
    return this;
  }

  @Override
  public SliceQueryDefinition build() {
    // The wrapped definition is validated before any step runs. The cast holds because normalize
    // returns a definition of the same kind through withSegment; a definition not derived from
    // AbstractSegmentedQueryDefinition fails with IllegalArgumentException instead.
    return (SliceQueryDefinition) QueryDefinitionNormalizer.create()
        .withValidator(QueryValidator.collectFailuresValidator())
        .addProcessingStep(QueryTransformers.getDefaultPreOptimizationCombinedTransformer())
        .addProcessingStep(new BuildOptimizer())
        .addProcessingStep(QueryTransformers.getDefaultPostOptimizationCombinedTransformer())
        .normalize(builder.build());
  }
}
