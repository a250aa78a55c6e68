/*
 * Base for conditions built from other conditions. It holds a non-empty, unmodifiable list of
 * sub-conditions and exposes it as a fresh stream on each call. Equality, hashing and string
 * output include that list after the inherited state. Subclasses decide how many entries they pass
 * in.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang.Validate;

abstract class AbstractCompositeQueryCondition
  extends AbstractQueryCondition
  implements CompositeQueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final List<QueryCondition> subConditions;
  
  AbstractCompositeQueryCondition(QueryElement sourceElement, List<QueryCondition> subConditions)
  {
    super(sourceElement);
    // A null or empty list fails here with IllegalArgumentException, before anything is stored.
    Validate.notEmpty(subConditions);
    // The copy detaches the stored list from the caller's, so later changes to the argument are
    // not seen. A null element makes ImmutableList.copyOf throw NullPointerException.
    this.subConditions = ImmutableList.copyOf(subConditions);
  }
  
  @Override
  public Stream<QueryCondition> getSubConditions()
  {
    return this.subConditions.stream();
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (!super.equals(o)) {
      return false;
    }
    // The cast assumes the inherited comparison has already returned false for objects of another
    // type.
    AbstractCompositeQueryCondition that = (AbstractCompositeQueryCondition)o;
    // List equality is order-sensitive, so AND[a, b] and AND[b, a] compare unequal.
    return Objects.equals(this.subConditions, that.subConditions);
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash(super.hashCode(), this.subConditions);
  }
  
  @Override
  protected MoreObjects.ToStringHelper createToStringHelper()
  {
    return super.createToStringHelper().add("subConditions", this.subConditions);
  }
}
