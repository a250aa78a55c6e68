/*
 * Wraps a summary builder with a normalization pipeline whose parts are passed in rather than
 * fixed. build builds the wrapped definition and validates its segment with the given validator.
 * It then applies the pre-optimization transformer, the build optimizer and the post-optimization
 * transformer, in that order.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;
import com.lanritec.platform.logicalqueryservice.internal.query.transform.QueryTransformer;
import com.lanritec.platform.logicalqueryservice.internal.query.validate.QueryValidator;
import com.lanritec.platform.logicalqueryservice.query.SummaryQueryDefinitionBuilder;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Decorator of a summary builder: build() validates, transforms and optimizes the summary query
 * the same way the list builder it came from does.
 */
class OptimizedSummaryQueryDefinitionBuilder implements SummaryQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SummaryQueryDefinitionBuilder builder;
  private final QueryValidator queryValidator;
  private final UnaryOperator<QueryElement> buildOptimizer;
  private final QueryTransformer preOptimizationQueryTransformer;
  private final QueryTransformer postOptimizationQueryTransformer;

  /**
   * All five parts are required; a null for any of them fails here with NullPointerException
   * rather than later in build.
   */
  OptimizedSummaryQueryDefinitionBuilder(
      SummaryQueryDefinitionBuilder builder,
      QueryValidator queryValidator,
      UnaryOperator<QueryElement> buildOptimizer,
      QueryTransformer preOptimizationQueryTransformer,
      QueryTransformer postOptimizationQueryTransformer) {

    this.builder = Objects.requireNonNull(builder);
    this.queryValidator = Objects.requireNonNull(queryValidator);
    this.buildOptimizer = Objects.requireNonNull(buildOptimizer);
    this.preOptimizationQueryTransformer = Objects.requireNonNull(preOptimizationQueryTransformer);
    this.postOptimizationQueryTransformer = Objects.requireNonNull(postOptimizationQueryTransformer);
  }

  @Override
  public SummaryQueryDefinition build() {
    // The order matters: the optimizer folds nested list queries, which can nest AND conditions
    // again through inner.and(outer), and the post-optimization transformer runs after it to
    // flatten them. Validation sees the segment before any folding. The cast holds because
    // withSegment keeps the summary kind.
    return (SummaryQueryDefinition) QueryDefinitionNormalizer.create()
        .withValidator(queryValidator)
        .addProcessingStep(preOptimizationQueryTransformer)
        .addProcessingStep(buildOptimizer)
        .addProcessingStep(postOptimizationQueryTransformer)
        .normalize(builder.build());
  }
}
