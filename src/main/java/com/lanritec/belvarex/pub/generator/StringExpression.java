package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/** After some deliberation regarding the precise usage of the return types from names, this seems to reflect the
 * responsibility of this "Expression" class; it is concerned with the generation of strings of code to send to the
 * parser. These strings will generally not include separators (white space, semicolons, etc.) and are not optimized -
 * an 'Expression' is allowed to grow arbitrarily, and is compactified before emission based on the intended RunTime
 * usage needs.
 * 
 * In the case of values, we are only dealing with the java text. The java also implies context, which can be accessed
 * fairly trivially in those cases where context-specific accuracy is required (e.g. for multivalues)
 *  
 */
public interface StringExpression extends Expression
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: StringExpression.java 69724 2013-09-24 19:19:02Z RobinHale $" ); //$NON-NLS-1$ //$NON-NLS-1$

  /**
   * Appends the content of the provided StringExpression to this StringExpression, combining the String representations
   * into a single coherent expression.
   * 
   * @param aStringExpression supplied StringExpression value that should extend this value
   */
  public abstract void append( StringExpression aStringExpression );

  /**
   * Appends the provided expression String to this StringExpression, combining the String
   * representations into a single coherent expression.
   * 
   * @param zString String value that should extend this value's representation
   */
  public abstract void appendExpression( String zString );

  /**
   * Appends the provided String to this StringExpression's String, such as appending discrete text to an ongoing value.
   * For example, appending a correct punctuation to a java expression.
   * 
   * @param zString String value that should extend this value's representation
   */
  public abstract void appendString( String zString );

  /**
   * Query the internal representation of this StringExpression's String.
   * 
   * @return true if the StringExpression's String val is empty, else false.
   */
  public abstract boolean isEmpty();

  /**
   * This retrieves the string encoding of the value, as used for other java expressions.
   * 
   * @return String
   */
  @Override
  public abstract String toString();
}
