/*
 * A leaf condition of the criteria tree that pairs an operator name with its arguments and
 * serializes as a map with one key.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.BooleanExpressionVisitor;

import java.util.Map;
import java.util.Objects;

/**
 * A condition of the search service's criteria: an operator ("eq", "in", "between", "isNull",
 * ...) applied to its arguments, written as {"operator": arguments}.
 */
public class CriteriaExpression implements BooleanExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String operator;
  private final OperatorArguments arguments;

  public CriteriaExpression(String operator, OperatorArguments arguments) {
    // Guava's ImmutableMap.of also rejects nulls, so checking here makes the failure happen at
    // construction instead of at serialization.
    this.operator = Objects.requireNonNull(operator);
    this.arguments = Objects.requireNonNull(arguments);
  }

  public String getOperator() {
    return operator;
  }

  public OperatorArguments getArguments() {
    return arguments;
  }

  @JsonValue
  Map<String, Object> toJson() {
    return ImmutableMap.of(operator, arguments);
  }

  @Override
  public void accept(BooleanExpressionVisitor visitor) {
    // Subclasses inherit this method, so they too reach visit(CriteriaExpression).
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // The arguments' toString text follows the operator directly, with no separator between them.
    return operator + arguments;
  }
}
