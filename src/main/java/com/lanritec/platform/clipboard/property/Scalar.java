package com.lanritec.platform.clipboard.property;

/** The Scalar interface. */
public interface Scalar<T> extends Property {

  /** The copyright. */
  String COPYRIGHT = "Copyright (c) 2016  Sample Vendor";

  /**
   * Gets the scalar value.
   *
   * @return The value for this scalar. If not set previously then null is returned.
   */
  T getValue();

  /**
   * Sets the value for this Scalar.
   *
   * @param value value to set
   * @return The old value found in the Scalar.
   */
  T setValue(T value);

  @Override
  Scalar<T> copy();
}
