/*
 * Value-less filter over one field, whose state and equality come entirely from the field base.
 * Its type alone selects the visitor overload.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.model.Field;

public class IsNullFilter
  extends FilterQueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public IsNullFilter(Field operand)
  {
    this(null, operand);
  }
  
  public IsNullFilter(QueryElement sourceElement, Field operand)
  {
    super(sourceElement, operand);
  }
  
  public IsNullFilter(QueryElement sourceElement, IsNullFilter filter)
  {
    super(sourceElement, filter.getLeftOperand());
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    // The compiler binds this call to the visit overload for IsNullFilter, and the visitor's
    // runtime class then picks the implementation.
    visitor.visit(this);
  }
}
