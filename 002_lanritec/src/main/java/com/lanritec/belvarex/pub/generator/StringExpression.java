package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Collect and output Java string expressions.
 */

public interface StringExpression extends Expression
{
  public static final String VERSION = ModuleVersion.register("$Id: StringExpression.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";

  /**
   * Add an expression segment.
   * @param aExpression is added to this SE.
   *
   */
  void append(StringExpression aExpression);
  
  /**
   * Add an expression segment.
   * @param aExpression is a Java expression.
   *
   */
  void appendExpression(String aExpression);
  
  /**
   * Add a string segment.
   * @param aLiteral is a Java string, which may contain unquoted characters.
   *
   */
  void appendString(String aLiteral);
  
  /**
   * Test for a blank expression.
   * @return true if no segments are present in this expression
   */
  boolean isEmpty();

  /**
   * Generate the text for the expression.
   * @return a string containing the expression.
   */
  String toString();
}
