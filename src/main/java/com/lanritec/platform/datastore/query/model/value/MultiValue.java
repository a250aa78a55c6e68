/*
 * Holds an ordered, immutable list of values behind the Value interface. getValue flattens them to
 * comma-separated text, and visitors reach the MultiValue overload through accept. Because the
 * constructor is package-private, outside code builds instances through Values.multiValue.
 */
package com.lanritec.platform.datastore.query.model.value;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A list of values, the right operand of an "in" or "not in" condition.
 * 
 */
public class MultiValue implements Value {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private final List<Value> values;

  /**
   * Multi value constructor.
   * 
   * @param values The values, in order
   */
  MultiValue(final Value... values) {
    // The varargs array is copied, so changing it afterwards has no effect. A null entry throws a
    // NullPointerException.
    this.values = ImmutableList.copyOf(values);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValue() {
    // The texts of the values, separated by commas.
    return values.stream().map(Value::getValue).collect(Collectors.joining(",")); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final ValueVisitor visitor) {
    // The static type of this selects the MultiValue overload of the visitor.
    visitor.visit(this);
  }

  /**
   * @return The values, in order
   */
  public List<Value> getValues() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Values are compared in order, so the same values in another order are unequal; hashCode uses
    // the same list.
    return values.equals(((MultiValue) o).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }
}
