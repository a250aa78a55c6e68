package com.lanritec.platform.datastore.query.model.condition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;

/**
 * NotStartsWith filter condition
 * 
 */
public class NotStartsWithFilter extends CompoundFilterCondition {
  /**
   * Registers this file's version marker with the module version registry when the class loads;
   * the field itself is never read here.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  /**
   * NotStartsWith condition constructor.
   * 
   * @param leftOperand Left operand
   * @param rightOperand Right operand
   */
  public NotStartsWithFilter(final Field leftOperand, final Value rightOperand) {
    // A null source element marks a filter built directly rather than derived from another query
    // element.
    this(null, leftOperand, rightOperand);
  }
  
  /**
   * NotStartsWith condition constructor.
   * 
   * @param sourceElement Source from query element
   * @param leftOperand Left operand
   * @param rightOperand Right operand
   */
  public NotStartsWithFilter(final QueryElement sourceElement, final Field leftOperand, final Value rightOperand) {
    super(sourceElement, leftOperand, rightOperand);
  }  
  
  /**
   * Copy constructor  
   * 
   * @param sourceElement Source from query element
   * @param filter Filter condition to copy
   */
  public NotStartsWithFilter(final QueryElement sourceElement, final NotStartsWithFilter filter) {
    // The superclass does the copying, so this class adds no state of its own that would need
    // copying.
    super(sourceElement, filter);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final QueryElementVisitor visitor) {
    // Double dispatch: the visitor's overload is picked from the static type, so a visitor sees
    // this filter as its own kind, not as a StartsWith filter.
    visitor.visit(this);
  }
}
