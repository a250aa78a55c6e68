package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SingleQueryCondition;
import com.lanritec.platform.datastore.query.UnaryFilterCondition;
import com.lanritec.platform.datastore.query.model.Field;

import java.util.Objects;

/**
 * Base for filters on a single field. It is both a single condition and a unary filter.
 */
abstract class FilterQueryCondition
  extends AbstractQueryCondition
  implements SingleQueryCondition, UnaryFilterCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final Field leftOperand;
  
  FilterQueryCondition(QueryElement sourceElement, Field operand)
  {
    super(sourceElement);
    // Keeps its own copy of the field, built from the name only
    this.leftOperand = new Field(operand.getName());
  }
  
  @Override
  public Field getLeftOperand()
  {
    return this.leftOperand;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (!super.equals(o)) {
      return false;
    }
    FilterQueryCondition that = (FilterQueryCondition)o;
    // The cast runs only after super.equals has accepted o.
    return Objects.equals(this.leftOperand, that.leftOperand);
  }
  
  @Override
  public int hashCode()
  {
    // Includes the field, so the hash stays consistent with equals.
    return Objects.hash(super.hashCode(), this.leftOperand);
  }
  
  @Override
  protected MoreObjects.ToStringHelper createToStringHelper()
  {
    return super.createToStringHelper().add("leftOperand", this.leftOperand);
  }
}
