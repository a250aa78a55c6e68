/*
 * Static helpers only; the private constructor keeps the class from being instantiated. The
 * isNullOrEmpty overloads decide emptiness, and the notNull, notEmpty and validate methods turn a
 * failed test into an IllegalArgumentException carrying the caller's message.
 */
package com.lanritec.belvarex.pub.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness tests for strings, collections, maps and arrays, and the argument checks
 * built on them, which throw IllegalArgumentException with the caller's message.
 */
public final class EmptyUtils
{
  private EmptyUtils()
  {
  }

  /** Whether the object is null. */
  public static boolean isNull(Object aObject)
  {
    return aObject == null;
  }

  /** Whether the string is null or has no characters other than white space. */
  public static boolean isNullOrEmpty(String aValue)
  {
    // Trimming first makes "  " count as empty, the same as "" and null.
    return aValue == null || aValue.trim().length() == 0;
  }

  /** Whether the collection is null or has no elements. */
  public static boolean isNullOrEmpty(Collection<?> aValue)
  {
    return aValue == null || aValue.isEmpty();
  }

  /** Whether the map is null or has no entries. */
  public static boolean isNullOrEmpty(Map<?, ?> aValue)
  {
    return aValue == null || aValue.isEmpty();
  }

  /** Whether the array is null or has no elements. */
  public static boolean isNullOrEmpty(Object[] aValue)
  {
    return aValue == null || aValue.length == 0;
  }

  /**
   * Whether the first number, given as text (for example the "03" of a version "01-03-01"), is
   * less than the second.
   */
  public static boolean isLessThan(String aFirst, String aSecond)
  {
    // Compares as numbers, so "9" is less than "10" although it sorts after it as text;
    // surrounding blanks are trimmed, and text that is not an integer makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(aFirst.trim()) < Integer.parseInt(aSecond.trim());
  }

  /** Throws IllegalArgumentException with the message when the object is null. */
  public static void notNull(Object aObject, String aMessage)
  {
    if (aObject == null) {
      throw new IllegalArgumentException(aMessage);
    }
  }

  /**
   * Throws IllegalArgumentException with the message when the value is null, or is a blank
   * string, an empty collection, map or array.
   */
  public static void notEmpty(Object aValue, String aMessage)
  {
    // Picks the emptiness test by runtime type: a blank String, an empty Collection, Map or
    // Object[]; any other non-null object, including an array of primitives, which is not an
    // Object[], is never treated as empty.
    boolean empty = aValue == null
        || (aValue instanceof String && isNullOrEmpty((String) aValue))
        || (aValue instanceof Collection && ((Collection<?>) aValue).isEmpty())
        || (aValue instanceof Map && ((Map<?, ?>) aValue).isEmpty())
        || (aValue instanceof Object[] && ((Object[]) aValue).length == 0);
    if (empty) {
      throw new IllegalArgumentException(aMessage);
    }
  }

  /** Throws IllegalArgumentException with the message when the object is null. */
  public static void validateNotNull(Object aObject, String aMessage)
  {
    // Same check as notNull, under the validate naming used by the overloads below.
    notNull(aObject, aMessage);
  }

  /** Throws IllegalArgumentException with the message when the string is null or blank. */
  public static void validateNotNullOrEmpty(String aValue, String aMessage)
  {
    // Uses the String overload, so a string of only white space fails too.
    if (isNullOrEmpty(aValue)) {
      throw new IllegalArgumentException(aMessage);
    }
  }

  /** Throws IllegalArgumentException with the message when the collection is null or empty. */
  public static void validateNotNullOrEmpty(Collection<?> aValue, String aMessage)
  {
    if (isNullOrEmpty(aValue)) {
      throw new IllegalArgumentException(aMessage);
    }
  }

  /** Throws IllegalArgumentException with the message when the map is null or empty. */
  public static void validateNotNullOrEmpty(Map<?, ?> aValue, String aMessage)
  {
    if (isNullOrEmpty(aValue)) {
      throw new IllegalArgumentException(aMessage);
    }
  }

  /** Throws IllegalArgumentException with the message when the array is null or empty. */
  public static void validateNotNullOrEmpty(Object[] aValue, String aMessage)
  {
    if (isNullOrEmpty(aValue)) {
      throw new IllegalArgumentException(aMessage);
    }
  }
}
