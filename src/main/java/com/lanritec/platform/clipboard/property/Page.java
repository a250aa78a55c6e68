package com.lanritec.platform.clipboard.property;

import com.lanritec.platform.clipboard.functions.ComputePropertyFunction;

/** The page interface. */
public interface Page extends Property {

  /** The copyright. */
  String COPYRIGHT = "Copyright (c) 2016  Sample Vendor";

  @Override
  Page copy();

  /**
   * Gets the Page for the given property name.
   *
   * @param name The property name.
   * @return The Page at name.
   */
  Page getPage(String name);

  /**
   * Gets the Scalar for the given property name.
   *
   * @param <T> The type of value contained in Scalar.
   * @param name The property name.
   * @return The Scalar at name.
   */
  <T> Scalar<T> getScalar(String name);

  /**
   * Gets the value of the Scalar found at property name.
   *
   * @param <T> The type of value contained in the Scalar.
   * @param name The property name.
   * @return The value of the Scalar at name.
   */
  <T> T getScalarValue(String name);

  /**
   * Gets the List of Scalars for the given property name.
   *
   * @param <T> The type of value contained in the Scalar list.
   * @param name The property name.
   * @return The List of Scalars at name.
   */
  <T> List<Scalar<T>> getScalarList(String name);

  /**
   * Gets the List of Pages for the given property name.
   *
   * @param name The property name.
   * @return The List of Pages at name.
   */
  List<Page> getPageList(String name);

  /**
   * Determines if the given property name exists.
   *
   * @param name The property name.
   * @return True if exists else false.
   */
  boolean containsKey(String name);

  /**
   * Removes the given property name.
   *
   * @param name The property name to remove.
   */
  void remove(String name);

  /**
   * Sets the given property name to Page.
   *
   * @param name The property name.
   * @param value The Page value.
   * @return The old Page replaced.
   */
  Page putPage(String name, Page value);

  /**
   * Sets the given property name to Scalar.
   *
   * @param <T> The value type in the Scalar.
   * @param name The property name.
   * @param value The Scalar value.
   * @return The old Scalar replaced.
   */
  <T> Scalar<T> putScalar(String name, Scalar<T> value);

  /**
   * Sets the given property name to Scalar with the given value.
   *
   * @param <T> The value type in the Scalar.
   * @param name The property name.
   * @param value The value to associate to a new Scalar that is placed at name.
   * @return The value for the Scalar replaced.
   */
  <T> T putScalarValue(String name, T value);

  /**
   * Sets the given property name to a List of Scalar.
   *
   * @param <T> The value type in the Scalar list.
   * @param name The property name.
   * @param values The List of Scalar value.
   * @return The old List of Scalar replaced.
   */
  <T> List<Scalar<T>> putScalarList(String name, List<Scalar<T>> values);

  /**
   * Sets the given property name to a List of Pages
   *
   * @param name The property name.
   * @param values The List of Page values.
   * @return The old List of Pages replaced.
   */
  List<Page> putPageList(String name, List<Page> values);

  /**
   * Takes all the name value pairs in d and puts into this Page.
   *
   * @param d Page to pull all name/value pairs from.
   */
  void putAll(Page d);

  /**
   * Determines if this contains the given Property object.
   *
   * @param value The Property to check for. Returns true if found.
   * @return True if found else false.
   */
  boolean contains(Property value);

  /**
   * Creates a new Scalar list at the given name.
   *
   * @param name The property name.
   * @return The new Scalar list.
   */
  <T> List<Scalar<T>> createScalarList(String name);

  /**
   * Creates a new Page list at the given name.
   *
   * @param name The property name.
   * @return The new Page list.
   */
  List<Page> createPageList(String name);

  /**
   * Creates a new Page at the given name.
   *
   * @param name The property name.
   * @return The new Page.
   */
  Page createPage(String name);

  /**
   * Checks for existence of Property at name. If the property does not exist it is created using the computeFunction.
   *
   * @param name Name of property to check.
   * @param compute Compute function.
   * @param <R> Type of Property returned.
   * @return Existing or newly computed property at name.
   */
  <P extends Page, R extends Property> R computeIfAbsent(
      String name, ComputePropertyFunction<P, R, String> compute);
}
