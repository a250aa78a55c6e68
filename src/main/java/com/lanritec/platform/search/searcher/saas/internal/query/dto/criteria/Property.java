/*
 * Wraps a single property name so that Jackson writes it as a one-field object, while toString
 * gives the bare name for readable expressions.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A property of the searched class, as an operand of a condition: {"property": name}.
 */
public class Property {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Kept as given; a null name is not rejected here.
   */
  private final String value;

  public Property(String value) {
    this.value = value;
  }

  @JsonGetter("property")
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
