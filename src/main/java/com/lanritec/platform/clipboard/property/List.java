package com.lanritec.platform.clipboard.property;

import com.lanritec.platform.clipboard.functions.ComputePropertyFunction;

/** The List interface. */
public interface List<T extends Property> extends Property {

  @Override
  List<T> copy();

  /**
   * Adds all elements of the given list to this one.
   * @param elements List to add all elements from.
   */
  void addAll(List<T> elements);

  /**
   * Checks if given element is in the list.
   * @param element Element to check for.
   * @return Whether element was found.
   */
  boolean contains(T element);

  /**
   * Add an element to the end of the List.
   * @param element Element to add.
   */
  void add(T element);

  /**
   * Add an element to the List at the given index.
   * @param index Index to add element.
   * @param element Element to add.
   */
  void add(int index, T element);

  /**
   * Gets an element at the given index.
   * @param index Index to get element from.
   * @return The element at index.
   */
  T get(int index);

  /**
   * Sets an element at the given index.
   * @param index Index to set element to.
   * @param element Element to set.
   * @return Element at index before overwriting it.
   */
  T set(int index, T element);

  /**
   * Removes an element from given index.
   * @param index Index to remove element from.
   * @return Element that was removed.
   */
  T remove(int index);

  /**
   * Creates a new element according to the underlying lists value type.
   * @return New element instance.
   */
  T newElement();

  /**
   * Gets property at index. If it does not exist create the property using ComputeFunction and add it to the List
   * before returning element of Type R at index
   * @param index Index of element to find.
   * @param compute Compute function.
   */
  <P extends List, R extends Property> R computeIfAbsent(
      int index, ComputePropertyFunction<P, R, Integer> compute);

}
