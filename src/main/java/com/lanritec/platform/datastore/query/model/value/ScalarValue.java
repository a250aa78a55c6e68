/*
 * Wraps one literal text as a Value, and equality, hash and toString all come from that text.
 * Outside this package it is built through Values.scalar.
 */
package com.lanritec.platform.datastore.query.model.value;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;

import java.util.Objects;

/**
 * A literal value, held as text.
 * 
 */
public class ScalarValue implements Value {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private final String value;

  /**
   * Scalar value constructor.
   * 
   * @param value Literal text
   */
  ScalarValue(final String value) {
    // Null is rejected here, so getValue and toString never return null.
    this.value = Objects.requireNonNull(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final ValueVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The text comparison is exact, including case: A and a are different values.
    return value.equals(((ScalarValue) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
