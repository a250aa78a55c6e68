/*
 * An OR node of the criteria tree that serializes itself as a one-key map and dispatches to the
 * visitor's Disjunction overload.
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
 * At least one of the expressions holds; written as {"or": [expressions]}.
 */
public class Disjunction implements BooleanExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<BooleanExpression> expressions;

  public Disjunction(List<BooleanExpression> expressions) {
    // The copy keeps the node immutable. Guava's copyOf rejects null elements with a
    // NullPointerException.
    this.expressions = ImmutableList.copyOf(expressions);
  }

  public List<BooleanExpression> getExpressions() {
    return expressions;
  }

  @JsonValue
  Map<String, Object> toJson() {
    // Each element is serialized through its own @JsonValue method.
    return ImmutableMap.of("or", expressions);
  }

  @Override
  public void accept(BooleanExpressionVisitor visitor) {
    // Passing this selects the Disjunction overload at compile time.
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // Prints as, for example, or[eq..., eq...].
    return "or" + expressions;
  }
}
