package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A chainable sink for generated code. Each emit and indent call returns a buffer for the next
 * call. The methods without AS act on the main code, and the AS methods act on support code with
 * its own indent level.
 */
public interface ICodeBuffer
{
  /**
   * Registers this file's revision string when the interface is initialised.
   */
  final public String VERSION = ModuleVersion.register ("$Id: ICodeBuffer.java 69724 2013-09-24 19:19:02Z AlexTaylor $");

  /**
   * Allow the current support indentation level to be set.
   */

  ICodeBuffer setIndentLevel(int aLevel);

  /**
   * Sets the text use to perform indents
   */

  ICodeBuffer setIndentContent(String aContent);

  /**
   * Increases the indentation level
   */

  ICodeBuffer increaseIndent();

  /**
   * Increases the indentation level
   */

  ICodeBuffer increaseIndent(int aLevelDelta);

  /**
   * Decreases the indentation level
   */

  ICodeBuffer decreaseIndent();

  /**
   * Decreases the indentation level
   */

  ICodeBuffer decreaseIndent(int aLevelDeta);

  /**
   * Output generated java that is already valid Java.
   * @return ICodeBuffer.
   */

  ICodeBuffer emit(String aJavaCode);

  /**
   * Same as emit, but ends the line.
   */
  ICodeBuffer emitln(String aLine);

  /**
   * Emits content after escaping it.
   */
  ICodeBuffer emitEscaped(String aContent);

  /**
   * Same as emitEscaped, but ends the line.
   */
  ICodeBuffer emitEscapedln(String aContent);

  /**
   * Output generated content in some informal language.
   * @return ICodeBuffer.
   */

  ICodeBuffer emitCSF(String aContent);

  /**
   * Same as emitCSF, but ends the line.
   */
  ICodeBuffer emitCSFln(String aContent);

  /**
   * Allow the current "current support indentation level" to be set. 
   */

  ICodeBuffer setIndentLevelAS(int aLevel);

  /**
   * Sets the text used to perform indents
   */

  ICodeBuffer setIndentContentAS(String aContent);

  /**
   * Increases the indentation level
   */

  ICodeBuffer increaseIndentAS();

  /**
   * Increases the indentation level
   */

  ICodeBuffer increaseIndentAS(int aLevelDelta);

  /**
   * Decreases the indentation level
   */

  ICodeBuffer decreaseIndentAS();

  /**
   * Decreases the indentation level
   */

  ICodeBuffer decreaseIndentAS(int aLevelDelta);

  /**
   * A call to output generated java that already includes use of the AS methods.
   */

  ICodeBuffer emitAS(String aCode);

  /**
   * Same as emitAS, but ends the line.
   */
  ICodeBuffer emitASln(String aCode);

  /**
   * A call to output generated java that already includes use of the AS methods.
   */

  ICodeBuffer emitASconst(String aCode);

  /**
   * Same as emitASconst, but ends the line.
   */
  ICodeBuffer emitASconstln(String aCode);

  /**
   * Output text that is to be written literally by the generated code.
   *
   * See also the emitCSF and emitCSFln methods.
   * 
   * @return ICodeBuffer.
   */

  ICodeBuffer emitASraw(String aCode);

  /**
   * Output a constant that may include expressions to be converted
   * by the generated code.
   * 
   * See also the emitASraw and emitCSFln methods.
   * 
   * @return ICodeBuffer.
   */

  ICodeBuffer emitAScsf(String aCode);
}
