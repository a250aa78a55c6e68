/*
 * Adds a non-null right-hand value to a field filter, which forms the two-operand comparisons.
 * Equality, hashing and string output extend the field-based versions with that value.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.BinaryFilterCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;

import java.util.Objects;

abstract class CompoundFilterCondition
  extends FilterQueryCondition
  implements BinaryFilterCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final Value rightOperand;
  
  CompoundFilterCondition(QueryElement sourceElement, Field leftOperand, Value rightOperand)
  {
    super(sourceElement, leftOperand);
    // A null value fails here with NullPointerException, after the base constructor has already
    // built its field.
    this.rightOperand = Objects.requireNonNull(rightOperand);
  }
  
  CompoundFilterCondition(QueryElement sourceElement, CompoundFilterCondition condition)
  {
    // Reuses the source condition's value object as it is, while the base rebuilds the field from
    // its name.
    this(sourceElement, condition.getLeftOperand(), condition.getRightOperand());
  }
  
  @Override
  public Value getRightOperand()
  {
    return this.rightOperand;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (!super.equals(o)) {
      return false;
    }
    CompoundFilterCondition that = (CompoundFilterCondition)o;
    // Two filters match only if the inherited checks pass and their values are equal, so the same
    // field compared with values v1 and v2 gives unequal filters.
    return Objects.equals(this.rightOperand, that.rightOperand);
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash(super.hashCode(), this.rightOperand);
  }
  
  @Override
  protected MoreObjects.ToStringHelper createToStringHelper()
  {
    return super.createToStringHelper().add("rightOperand", this.rightOperand);
  }
}
