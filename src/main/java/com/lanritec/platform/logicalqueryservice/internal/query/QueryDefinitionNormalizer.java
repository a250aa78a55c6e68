/*
 * Pipeline the optimized builders use: create a normalizer, set a validator, add steps, then call
 * normalize. A normalizer keeps its steps, so each further normalize call applies all of them
 * again.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.logicalqueryservice.internal.query.validate.QueryValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Validates the segment of a built query definition, then runs the processing steps on it in the
 * order they were added, and gives a definition of the same kind over the resulting segment.
 */
final class QueryDefinitionNormalizer {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Steps run in the order they were added; each one receives the segment the previous one
   * returned.
   */
  private final List<UnaryOperator<QueryElement>> processingSteps = new ArrayList<>();
  private QueryValidator validator;

  private QueryDefinitionNormalizer() {
  }

  static QueryDefinitionNormalizer create() {
    return new QueryDefinitionNormalizer();
  }

  QueryDefinitionNormalizer withValidator(QueryValidator queryValidator) {
    this.validator = Objects.requireNonNull(queryValidator);
    return this;
  }

  QueryDefinitionNormalizer addProcessingStep(UnaryOperator<QueryElement> step) {
    processingSteps.add(Objects.requireNonNull(step));
    return this;
  }

  QueryDefinition normalize(QueryDefinition definition) {
    // The type check comes first, so an unsupported definition fails with IllegalArgumentException
    // even when no validator is set.
    Preconditions.checkArgument(
        definition instanceof AbstractSegmentedQueryDefinition, "Not supported definition type.");
    Preconditions.checkState(validator != null, "No validator given.");

    AbstractSegmentedQueryDefinition segmented = (AbstractSegmentedQueryDefinition) definition;
    QueryElement segment = segmented.getSegment();

    // If validation fails, it throws before any step runs and no new definition is produced.
    validator.validate(segment);
    for (UnaryOperator<QueryElement> step : processingSteps) {
      segment = step.apply(segment);
    }

    // With no steps the segment is the same object, so the result equals the input: same class,
    // equal segment.
    return segmented.withSegment(segment);
  }
}
