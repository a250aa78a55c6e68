package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents OR condition.
 * 
 */
public class OrQueryCondition extends AbstractCompositeQueryCondition {
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  /**
   * OR Condition Constructor.
   *  
   * @param subConditions Sub conditions
   */
  public OrQueryCondition(final List<QueryCondition> subConditions) {
    this(null, subConditions);
  }
  
  /**
   * OR Condition Constructor.
   *  
   * @param sourceElement Source from query element
   * @param subConditions Sub conditions
   */
  public OrQueryCondition(final QueryElement sourceElement, final List<QueryCondition> subConditions) {
    super(sourceElement, subConditions);
    
    // An OR needs at least two branches; an empty or single-element list throws
    // IllegalArgumentException after the superclass has run.
    Preconditions.checkArgument(subConditions.size() > 1);
  }
  
  /**
   * Copy constructor
   *  
   * @param sourceElement Source from query element
   * @param condition Condition to copy
   */
  public OrQueryCondition(final QueryElement sourceElement, final OrQueryCondition condition) {
    // The copy goes through the checked constructor, so the copied sub-conditions must still
    // number two or more.
    this(sourceElement, condition.getSubConditions().collect(Collectors.toList()));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public CompositeQueryCondition or(final QueryCondition anotherCondition) {
    // Returns a new condition rather than mutating this one. The new OR keeps the current source
    // element and has one more branch, so two branches become three.
    return new OrQueryCondition(sourceElement, ImmutableList.<QueryCondition>builder().addAll(getSubConditions().collect(Collectors.toList())).add(anotherCondition).build());
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final QueryElementVisitor visitor) {
    // Dispatches to the visitor overload for OR conditions.
    visitor.visit(this);
  }
}
