/*
 * Extends ICodeBuffer with a support stream beside the primary code. Text can be appended to
 * either stream, focus switched between them, a position marked and later accepted or rejected,
 * and each stream taken out as a String through its getAndRelease method. FUAManager.getCodeBuffer
 * returns this type.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ICodeBuffer;

/**
 *  Code buffer holding primary code and support code.
 *
 */
public interface CodeBuffer extends ICodeBuffer
{
  static final String VERSION = ModuleVersion.register("$Id: CodeBuffer.java 69724 2013-09-24 19:19:02Z DevUserB $");

  public StringBuffer addCode( String code );

  public StringBuffer addToSupport( String code );

  public StringBuffer getPrimaryCode();

  public String getAndReleaseCode();

  public String getAndReleaseSupport();

  public void focusOnSupport();

  public void restoreFocus();

  public void mark();

  public void acceptToMark();

  public void rejectToMark();

  public ICodeBuffer emitEscaped( int indent, String text );

  public ICodeBuffer emitEscapedln( int indent, String text );

}
