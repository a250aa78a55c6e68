/*
 * Creates query-definition builders, always wrapping a default builder in an optimizing one so
 * that build() applies validation and transformations. fromClass starts from a class name and may
 * join associations. from and slice start from the segment of an existing definition, which must
 * be a SegmentedQueryDefinition.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;
import com.lanritec.platform.datastore.query.model.SourceQueryElement;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionBuilderFactory;
import com.lanritec.platform.logicalqueryservice.query.SliceQueryDefinitionBuilder;

import java.util.Set;

public class DefaultQueryDefinitionBuilderFactory implements QueryDefinitionBuilderFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public OptimizedListQueryDefinitionBuilder fromClass(String className) {
    return new OptimizedListQueryDefinitionBuilder(new DefaultListQueryDefinitionBuilder(className));
  }

  @Override
  public OptimizedListQueryDefinitionBuilder fromClass(String className, Set<String> associations) {

    DefaultListQueryDefinitionBuilder builder = new DefaultListQueryDefinitionBuilder(className);
    // Joins follow the set's iteration order; an empty set gives the same builder as
    // fromClass(className), and a null set throws NullPointerException.
    associations.forEach(builder::joinByAssociation);

    return new OptimizedListQueryDefinitionBuilder(builder);
  }

  @Override
  public OptimizedListQueryDefinitionBuilder from(ListQueryDefinition queryDefinition) {
    // from wraps the existing segment in a SourceQueryElement, while slice hands the bare segment
    // to its builder.
    return new OptimizedListQueryDefinitionBuilder(
        new DefaultListQueryDefinitionBuilder(toSourceQueryElement(queryDefinition)));
  }

  @Override
  public SliceQueryDefinitionBuilder slice(ListQueryDefinition queryDefinition) {

    DefaultSliceQueryDefinitionBuilder defaultBuilder =
        new DefaultSliceQueryDefinitionBuilder(toQueryElement(queryDefinition));

    return new OptimizedSliceQueryDefinitionBuilder(defaultBuilder);
  }

  @Override
  public SliceQueryDefinitionBuilder slice(SummaryQueryDefinition summaryQueryDefinition) {

    DefaultSliceQueryDefinitionBuilder defaultBuilder =
        new DefaultSliceQueryDefinitionBuilder(toQueryElement(summaryQueryDefinition));

    return new OptimizedSliceQueryDefinitionBuilder(defaultBuilder);
  }

  private SourceQueryElement toSourceQueryElement(QueryDefinition queryDefinition) {
    return new SourceQueryElement(toQueryElement(queryDefinition));
  }

  private QueryElement toQueryElement(QueryDefinition queryDefinition) {
    // A definition that is not segmented, or null, fails with IllegalArgumentException.
    Preconditions.checkArgument(
        queryDefinition instanceof SegmentedQueryDefinition, "Not supported definition type.");

    return ((SegmentedQueryDefinition) queryDefinition).getSegment();
  }
}
