/*
 * An AND node of the criteria tree that serializes itself as a one-key map and dispatches to the
 * visitor's Conjunction overload.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.BooleanExpressionVisitor;

import java.util.List;
import java.util.Map;

/**
 * All of the expressions hold; written as {"and": [expressions]}.
 */
public class Conjunction implements BooleanExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<BooleanExpression> expressions;

  public Conjunction(List<BooleanExpression> expressions) {
    // The copy keeps the node immutable. Guava's copyOf rejects null elements with a
    // NullPointerException.
    this.expressions = ImmutableList.copyOf(expressions);
  }

  public List<BooleanExpression> getExpressions() {
    return expressions;
  }

  @JsonValue
  Map<String, Object> toJson() {
    return ImmutableMap.of("and", expressions);
  }

  @Override
  public void accept(BooleanExpressionVisitor visitor) {
    // Passing this selects the Conjunction overload at compile time.
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // Prints as, for example, and[eq..., or[...]].
    return "and" + expressions;
  }
}
