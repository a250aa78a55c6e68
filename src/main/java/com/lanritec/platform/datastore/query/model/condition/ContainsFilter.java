/*
 * A two-operand filter that adds no state or logic of its own. Its type is what lets a visitor
 * tell it apart from the other field-and-value filters.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;

public class ContainsFilter
  extends CompoundFilterCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public ContainsFilter(Field operand, Value rightOperand)
  {
    // Builds the filter with a null source element. A null field or a null value still fails in
    // the base constructors.
    this(null, operand, rightOperand);
  }
  
  public ContainsFilter(QueryElement sourceElement, Field operand, Value rightOperand)
  {
    super(sourceElement, operand, rightOperand);
  }
  
  public ContainsFilter(QueryElement sourceElement, ContainsFilter containsFilter)
  {
    super(sourceElement, containsFilter);
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    visitor.visit(this);
  }
}
