package com.lanritec.platform.datastore.query.model.condition;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;

/**
 * StartsWith filter condition
 * 
 */
public class StartsWithFilter extends CompoundFilterCondition {
  /**
   * Registers this file's version marker when the class loads; nothing here reads it.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  /**
   * StartsWith condition constructor.
   * 
   * @param leftOperand Left operand
   * @param rightOperand Right operand
   */
  public StartsWithFilter(final Field leftOperand, final Value rightOperand) {
    // Null source element means the filter was not derived from another query element.
    this(null, leftOperand, rightOperand);
  }
  
  /**
   * StartsWith condition constructor.
   * 
   * @param sourceElement Source from query element
   * @param leftOperand Left operand
   * @param rightOperand Right operand
   */
  public StartsWithFilter(final QueryElement sourceElement, final Field leftOperand, final Value rightOperand) {
    // Operand handling lives in the compound filter superclass; this class only fixes the operator
    // kind.
    super(sourceElement, leftOperand, rightOperand);
  }
  
  /**
   * Copy constructor
   * 
   * @param sourceElement Source from query element
   * @param filter Filter criteria to copy
   */
  public StartsWithFilter(final QueryElement sourceElement, final StartsWithFilter filter) {
    super(sourceElement, filter);    
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final QueryElementVisitor visitor) {
    // The visitor overload chosen here is the StartsWith one.
    visitor.visit(this);
  }
}
