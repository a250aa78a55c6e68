/*
 * Gives every condition the and, or and not combinators. Each one returns a new node that wraps
 * this instance and carries this condition's source element, and the receiver is never changed.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.AbstractQueryElement;

abstract class AbstractQueryCondition
  extends AbstractQueryElement
  implements QueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  AbstractQueryCondition(QueryElement sourceElement)
  {
    super(sourceElement);
  }
  
  @Override
  public CompositeQueryCondition and(QueryCondition anotherCondition)
  {
    // The receiver goes first in the two-element list, so a.and(b) yields AND[a, b]. A null
    // argument makes ImmutableList.of throw NullPointerException.
    return new AndQueryCondition(this.sourceElement, ImmutableList.of(this, anotherCondition));
  }
  
  @Override
  public CompositeQueryCondition or(QueryCondition anotherCondition)
  {
    return new OrQueryCondition(this.sourceElement, ImmutableList.of(this, anotherCondition));
  }
  
  @Override
  public QueryCondition not()
  {
    // NotQueryCondition overrides not() to unwrap, so a.not().not() returns a itself rather than
    // NOT(NOT(a)).
    return new NotQueryCondition(this.sourceElement, this);
  }
}
