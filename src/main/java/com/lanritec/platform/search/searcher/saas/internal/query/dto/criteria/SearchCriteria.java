/*
 * Holds the full text part of a criteria tree: Jackson serializes it as a one-key map around its
 * arguments, and visitors reach it through accept.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.BooleanExpressionVisitor;

import java.util.Map;
import java.util.Objects;

/**
 * The full text part of the criteria: the user's phrase searched in the given properties,
 * written as {"search": arguments}.
 */
public class SearchCriteria implements BooleanExpression {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SearchOperatorArguments arguments;

  public SearchCriteria(SearchOperatorArguments arguments) {
    // A null argument fails here, so toJson never hands ImmutableMap a null value, which it would
    // reject.
    this.arguments = Objects.requireNonNull(arguments);
  }

  public SearchOperatorArguments getArguments() {
    return arguments;
  }

  @JsonValue
  Map<String, Object> toJson() {
    return ImmutableMap.of("search", arguments);
  }

  @Override
  public void accept(BooleanExpressionVisitor visitor) {
    // Double dispatch: the visitor's overload for this type runs.
    visitor.visit(this);
  }

  @Override
  public String toString() {
    // The key followed directly by the arguments' own text, with no separator between them.
    return "search" + arguments;
  }
}
