/*
 * An immutable wrapper that writes its value under the JSON key "literal".
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A value, as an operand of a condition: {"literal": value}.
 */
public class Literal {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String value;

  public Literal(String value) {
    // Null is accepted, and the class sets no rule to drop it from the JSON.
    this.value = value;
  }

  @JsonGetter("literal")
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Prints the bare value, without the "literal" key.
    return value;
  }
}
