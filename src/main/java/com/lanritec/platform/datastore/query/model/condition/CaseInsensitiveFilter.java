/*
 * Wraps exactly one single-value condition and is itself a single-value condition. It can
 * therefore stand wherever a plain filter can, including inside another such wrapper, and visitors
 * receive it through the overload for this type.
 */
package com.lanritec.platform.datastore.query.model.condition;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;
import com.lanritec.platform.datastore.query.SingleQueryCondition;

import java.util.stream.Collectors;

public class CaseInsensitiveFilter
  extends AbstractCompositeQueryCondition
  implements SingleQueryCondition
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  public CaseInsensitiveFilter(SingleQueryCondition subConditions)
  {
    this(null, subConditions);
  }
  
  public CaseInsensitiveFilter(QueryElement sourceElement, SingleQueryCondition subConditions)
  {
    super(sourceElement, ImmutableList.of(subConditions));
  }
  
  public CaseInsensitiveFilter(QueryElement sourceElement, CaseInsensitiveFilter filter)
  {
    // Copying the other filter's list keeps the single entry, since every public constructor fills
    // it with exactly one.
    super(sourceElement, filter.getSubConditions().collect(Collectors.toList()));
  }
  
  @Override
  public void accept(QueryElementVisitor visitor)
  {
    visitor.visit(this);
  }
}
