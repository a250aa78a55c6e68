/*
 * Immutable value that pairs a class name with a rule name, with value equality and JSON binding
 * through its constructor.
 */
package com.lanritec.dsm.dnode.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Identifies a rule (a data flow, say) by the class it applies to and its name.
 */
public final class RuleKeys {

  /**
   * Sentinel for a rule that cannot be named; it equals any other RuleKeys built with the same two
   * placeholder strings.
   */
  public static final RuleKeys UNKNOWN = new RuleKeys("<unknown>", "<unknown>");

  private final String className;
  private final String name;

  /**
   * Jackson builds instances through this constructor, reading the className and name properties.
   */
  @JsonCreator
  public RuleKeys(@JsonProperty("className") String className, @JsonProperty("name") String name) {
    this.className = className;
    this.name = name;
  }

  public String getClassName() {
    return className;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RuleKeys)) {
      return false;
    }
    RuleKeys other = (RuleKeys) o;
    // Null-safe, so two keys with null parts are equal; hashCode hashes the same two fields so the
    // two stay consistent.
    return Objects.equals(className, other.className) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, name);
  }

  @Override
  public String toString() {
    // Joins the parts with a dot, e.g. "MyClass.MyFlow"; a null part prints as "null".
    return className + "." + name;
  }
}
