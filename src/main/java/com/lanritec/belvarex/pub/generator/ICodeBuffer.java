package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface that provides a set of methods to add code pieces to the
 * buffer being assembled
 *
 */
public interface ICodeBuffer
{
  /**
   * Every method returns the buffer itself, so calls can be chained.
   */
  String VERSION = ModuleVersion.register("$Id: ICodeBuffer.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Set the current indent to be exactly what is passed.
   *
   * @param level The level to which to set the indent. (0 based)
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer setIndentLevel(int level);

  /**
   * Set the current indent to be exactly what is passed.
   *
   * @param text The content to use as the indent.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer setIndentContent(String text);

  /**
   * Increase the indent by one.
   *
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer increaseIndent();

  /**
   * Increase the indent by the indicated amount.
   *
   * @param amount The amount by which to increase the indentation.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer increaseIndent(int amount);

  /**
   * Decrease the indent by one.
   *
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer decreaseIndent();

  /**
   * Decrease the indent by the indicated amount.
   *
   * @param amount The amount by which to decrease the indentation.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer decreaseIndent(int amount);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emit(String text);

  /**
   * Emit the provided String. A new line char is appended after this String..
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitln(String text);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitEscaped(String text);

  /**
   * Emit the provided String. A new line char is appended after this String..
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitEscapedln(String text);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitCSF(String text);

  /**
   * Emit the provided String. A new line char is appended after this String..
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitCSFln(String text);

  /**
   * Set the current indent to be exactly what is passed.
   *
   * @param level The level to which to set the indent. (0 based)
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer setIndentLevelAS(int level);

  /**
   * Set the current indent to be exactly what is passed.
   *
   * @param text The content to use as the indent.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer setIndentContentAS(String text);

  /**
   * Increase the indent by one.
   *
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer increaseIndentAS();

  /**
   * Increase the indent by the indicated amount.
   *
   * @param amount The amount by which to increase the indentation.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer increaseIndentAS(int amount);

  /**
   * Decrease the indent by one.
   *
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer decreaseIndentAS();

  /**
   * Decrease the indent by the indicated amount.
   *
   * @param amount The amount by which to decrease the indentation.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer decreaseIndentAS(int amount);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitAS(String text);

  /**
   * Emit the provided String. A new line char is appended after this String..
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitASln(String text);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitASconst(String text);

  /**
   * Emit the provided String. A new line char is appended after this String..
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitASconstln(String text);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitASraw(String text);

  /**
   * Emit the provided String.
   *
   * @param text The string to emit.
   * @return Java's own crazy lame version of "this"
   */
  public ICodeBuffer emitAScsf(String text);

}
