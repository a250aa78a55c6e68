/*
 * Conjunction of one or more sub-conditions. Further and() calls are flattened into one list, and
 * the node passes itself to the visitor overload for its own type.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

public class AndQueryCondition
  extends AbstractCompositeQueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public AndQueryCondition(List<QueryCondition> subConditions)
  {
    // Builds the conjunction with no source element, passing the null through to the base
    // constructor.
    this(null, subConditions);
  }
  
  public AndQueryCondition(QueryElement child, List<QueryCondition> subConditions)
  {
    super(child, subConditions);
    Preconditions.checkArgument(!subConditions.isEmpty());
  }
  
  public AndQueryCondition(QueryElement child, AndQueryCondition condition)
  {
    // Copies the other conjunction's sub-conditions, in order, under a new source element.
    this(child, condition.getSubConditions().collect(Collectors.toList()));
  }
  
  // Appends to the existing conjunction instead of nesting a new one
  @Override
  public CompositeQueryCondition and(QueryCondition anotherCondition)
  {
    // Example: (a AND b).and(c) gives AND[a, b, c] under the same source element and leaves the
    // receiver unchanged. Because or() is not overridden, (a AND b).or(c) still nests as OR[AND[a,
    // b], c].
    return new AndQueryCondition(this.sourceElement, ImmutableList.<QueryCondition>builder().addAll(getSubConditions().collect(Collectors.toList())).add(anotherCondition).build());
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    visitor.visit(this);
  }
}
