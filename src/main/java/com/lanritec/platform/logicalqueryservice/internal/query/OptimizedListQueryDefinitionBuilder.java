/*
 * Decorates a list-query builder so that build() runs the raw definition through a validator and
 * three processing steps: pre-optimization transformer, build optimizer and post-optimization
 * transformer. filter, project and order forward to the wrapped builder and return the decorator,
 * so chained calls stay on it. Each aggregate call forwards too, then wraps the returned summary
 * builder with the same validator, optimizer and transformers. The package-private constructor
 * supplies the default pipeline pieces.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.logicalqueryservice.internal.query.transform.QueryTransformer;
import com.lanritec.platform.logicalqueryservice.internal.query.transform.QueryTransformers;
import com.lanritec.platform.logicalqueryservice.internal.query.validate.QueryValidator;
import com.lanritec.platform.logicalqueryservice.query.ListQueryDefinitionBuilder;
import com.lanritec.platform.logicalqueryservice.query.SummaryQueryDefinitionBuilder;

import java.util.Objects;
import java.util.function.UnaryOperator;

class OptimizedListQueryDefinitionBuilder implements ListQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * All query state builds up in this wrapped builder; the decorator itself only holds the
   * pipeline pieces.
   */
  private final ListQueryDefinitionBuilder builder;
  private final QueryValidator queryValidator;

  private final UnaryOperator<QueryElement> buildOptimizer;
  private final QueryTransformer preOptimizationQueryTransformer;
  private final QueryTransformer postOptimizationQueryTransformer;

  OptimizedListQueryDefinitionBuilder(ListQueryDefinitionBuilder builder) {
    this(
        builder,
        QueryValidator.collectFailuresValidator(),
        new BuildOptimizer(),
        QueryTransformers.getDefaultPreOptimizationCombinedTransformer(),
        QueryTransformers.getDefaultPostOptimizationCombinedTransformer());
  }

  @VisibleForTesting
  OptimizedListQueryDefinitionBuilder(
      ListQueryDefinitionBuilder builder,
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
  public OptimizedListQueryDefinitionBuilder filter(QueryCondition queryCondition) {
    // Returning this instead of the wrapped builder's result keeps later calls, and build(), on
    // the decorator so the pipeline is not skipped.
    builder.filter(queryCondition);
    return this;
  }

  @Override
  public OptimizedListQueryDefinitionBuilder project(String prefix) {
    builder.project(prefix);
    return this;
  }

  @Override
  public OptimizedListQueryDefinitionBuilder order(String property, SortType sortType) {
    builder.order(property, sortType);
    return this;
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder count(String property, String alias) {
    // summarize passes the same validator, optimizer and transformer instances, so a summary
    // derived here is processed by the same steps.
    return this.summarize(builder.count(property, alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder count(String alias) {
    return this.summarize(builder.count(alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder countDistinct(String property, String alias) {
    return this.summarize(builder.countDistinct(property, alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder maximum(String property, String alias) {
    return this.summarize(builder.maximum(property, alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder minimum(String property, String alias) {
    return this.summarize(builder.minimum(property, alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder average(String property, String alias) {
    return this.summarize(builder.average(property, alias));
  }

  @Override
  public OptimizedSummaryQueryDefinitionBuilder sum(String property, String alias) {
    return this.summarize(builder.sum(property, alias));
  }

  @Override
  public ListQueryDefinition build() {
    // Steps are registered in this order, so the optimizer sees the pre-transformer's output and
    // the post-transformer sees the optimized result. The cast throws ClassCastException if
    // normalize returns anything other than a list definition.
    return (ListQueryDefinition) QueryDefinitionNormalizer.create()
        .withValidator(queryValidator)
        .addProcessingStep(preOptimizationQueryTransformer)
        .addProcessingStep(buildOptimizer)
        .addProcessingStep(postOptimizationQueryTransformer)
        .normalize(builder.build());
  }

  private OptimizedSummaryQueryDefinitionBuilder summarize(
      SummaryQueryDefinitionBuilder summaryBuilder) {

    // A new summary decorator is made on each aggregate call, each holding the same pipeline
    // instances.
    return new OptimizedSummaryQueryDefinitionBuilder(
        summaryBuilder,
        queryValidator,
        buildOptimizer,
        preOptimizationQueryTransformer,
        postOptimizationQueryTransformer);
  }
}
