/*
 * Negation of exactly one condition, stored as a one-entry sub-condition list. Negating it again
 * unwraps instead of nesting, and the copy constructor relies on that unwrapping.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

public class NotQueryCondition
  extends AbstractCompositeQueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public NotQueryCondition(QueryCondition subCondition)
  {
    this(null, subCondition);
  }
  
  public NotQueryCondition(QueryElement sourceElement, QueryCondition subCondition)
  {
    super(sourceElement, ImmutableList.of(subCondition));
  }
  
  public NotQueryCondition(QueryElement sourceElement, NotQueryCondition condition)
  {
    // Here condition.not() returns the wrapped condition, so a copy of NOT(a) is a new NOT(a)
    // under the given source element.
    this(sourceElement, condition.not());
  }
  
  // Negating a negation yields the wrapped condition
  @Override
  public QueryCondition not()
  {
    // The constructor always stores exactly one entry, so the exception branch is never reached.
    // For example, new NotQueryCondition(a).not() returns a itself.
    return getSubConditions().findFirst().orElseThrow(IllegalStateException::new);
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    visitor.visit(this);
  }
}
