package com.lanritec.platform.clipboard.functions;

import com.lanritec.platform.clipboard.property.Property;

/**
 * Function that finds or creates a child property inside a parent property.
 *
 * <p>P generically represents parent
 * <p>R - child (selected/computed) represents property in question
 * <p>S - special value
 *
 */
public interface ComputePropertyFunction<P extends Property, R extends Property, S> {

  /**
   * Returns the child property identified by the special value,
   * storing a new one in the parent if necessary.
   * @param aSpecial - auxiliary object, in most cases a key or index that identifies
   *                   the result value inside the container
   * @param aParent - parent property the operation is based on
   * @return child property
   */
  R apply(S aSpecial, P aParent);

}
