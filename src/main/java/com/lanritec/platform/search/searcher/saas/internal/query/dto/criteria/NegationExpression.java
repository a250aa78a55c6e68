/*
 * A NOT node of the criteria tree that wraps a single expression and dispatches to the visitor's
 * NegationExpression overload.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.BooleanExpressionVisitor;

import java.util.Map;
import java.util.Objects;

/**
 * The expression does not hold; written as {"not": expression}.
 */
public class NegationExpression implements BooleanExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final BooleanExpression expression;

  public NegationExpression(BooleanExpression expression) {
    // A null expression fails here, rather than later in ImmutableMap.of.
    this.expression = Objects.requireNonNull(expression);
  }

  public BooleanExpression getExpression() {
    return expression;
  }

  @JsonValue
  Map<String, Object> toJson() {
    // The wrapped expression is serialized through its own @JsonValue method.
    return ImmutableMap.of("not", expression);
  }

  @Override
  public void accept(BooleanExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // Prints as, for example, not(eq...).
    return "not(" + expression + ")";
  }
}
