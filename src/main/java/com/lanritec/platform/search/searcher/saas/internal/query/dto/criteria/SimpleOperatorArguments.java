package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class represents simple arguments object for operators on lhs and rhs.
 */
@JsonPropertyOrder({"lhs", "rhs"})
public class SimpleOperatorArguments implements OperatorArguments {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // Serialized as "lhs" and "rhs" in that order; the strings are wrapped, so the JSON carries
  // Property and Literal objects, not bare strings.
  private final Property property;
  private final Literal literal;

  /**
   * Creates a simple expression arguments object.
   *
   * @param property the property parameter.
   * @param literal the literal parameter.
   */
  public SimpleOperatorArguments(String property, String literal) {
    // A null property or literal is passed into the wrapper and not rejected here.
    this.property = new Property(property);
    this.literal = new Literal(literal);
  }

  @JsonGetter("lhs")
  public Property getProperty() {
    return property;
  }

  @JsonGetter("rhs")
  public Literal getLiteral() {
    return literal;
  }
}
