package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.SingleQueryCondition;

import java.util.stream.Collectors;

/**
 * Represents a wrapper for a single filter condition whose result is treated as null
 * when its operands are empty.
 * 
 */
public class UseNullIfEmptyFilter extends AbstractCompositeQueryCondition implements SingleQueryCondition {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  /**
   * UseNullIfEmptyFilter Constructor.
   *  
   * @param filter Filter to wrap
   */
  public UseNullIfEmptyFilter(final SingleQueryCondition filter) {
    this(null, filter);
  }
  
  /**
   * UseNullIfEmptyFilter Constructor.
   *  
   * @param sourceElement Source from query element
   * @param filter Filter to wrap
   */
  public UseNullIfEmptyFilter(final QueryElement sourceElement, final SingleQueryCondition filter) {
    // The wrapped filter is stored as the only sub-condition of the composite. ImmutableList.of
    // rejects a null filter with a NullPointerException.
    super(sourceElement, ImmutableList.of(filter));
  }
  
  /**
   * Copy constructor
   *  
   * @param sourceElement Source from query element
   * @param filter Filter to copy
   */
  public UseNullIfEmptyFilter(final QueryElement sourceElement, final UseNullIfEmptyFilter filter) {
    // Copies the sub-conditions of the other wrapper. No size check is made here, unlike the main
    // constructor, which always passes exactly one.
    super(sourceElement, filter.getSubConditions().collect(Collectors.toList()));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final QueryElementVisitor visitor) {
    // Visitors handle the wrapper itself and decide whether to descend into the wrapped filter.
    visitor.visit(this);
  }

}
