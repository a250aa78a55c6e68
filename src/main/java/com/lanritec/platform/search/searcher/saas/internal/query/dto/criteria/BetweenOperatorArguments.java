/*
 * Holds the arguments of a range check on one property and serializes them as "target", "from" and
 * "to" in that order. The constructor wraps the property name in a Property and each bound in a
 * Literal. The package-private getters are still serialized because each one carries @JsonGetter.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class represents 'between' operator arguments.
 */
@JsonPropertyOrder({"target", "from", "to"})
public class BetweenOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Property target;
  private final Literal from;
  private final Literal to;

  // Both bounds are plain strings. Any typing or parsing of the values is left to Literal.
  public BetweenOperatorArguments(String property, String from, String to) {
    this.target = new Property(property);
    this.from = new Literal(from);
    this.to = new Literal(to);
  }

  @JsonGetter("target")
  Property getProperty() {
    return target;
  }

  @JsonGetter("from")
  Literal getFrom() {
    return from;
  }

  @JsonGetter("to")
  Literal getTo() {
    return to;
  }

}
