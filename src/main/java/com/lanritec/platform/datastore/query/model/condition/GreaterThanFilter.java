/*
 * Two-operand filter that inherits operand storage, equality and string output, and adds only
 * visitor dispatch keyed to its own type.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;

public class GreaterThanFilter
  extends CompoundFilterCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public GreaterThanFilter(Field leftOperand, Value rightOperand)
  {
    // Delegates with a null source element. The field is rebuilt from its name, and the value must
    // be non-null.
    this(null, leftOperand, rightOperand);
  }
  
  public GreaterThanFilter(QueryElement sourceElement, Field leftOperand, Value rightOperand)
  {
    super(sourceElement, leftOperand, rightOperand);
  }
  
  public GreaterThanFilter(QueryElement sourceElement, GreaterThanFilter filter)
  {
    super(sourceElement, filter);
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    // The overload is chosen at compile time from this class's type.
    visitor.visit(this);
  }
}
