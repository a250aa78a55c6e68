/*
 * Maps a dialect name to an emitter that differs only in two strings: the doctype text it returns
 * and the terminator it puts after an empty element's name. The factory normalizes the name and
 * picks the pair in a switch. It hands back a new immutable emitter on each call, and that emitter
 * answers every emitMarkup call from those two fields alone.
 */
package com.lanritec.belvarex.session.internal.markupgen;

import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;

import java.util.Locale;

/**
 * Gives the markup emitter of a markup dialect: "dhtml", "xhtml", "xhtml-compact" or
 * "xhtml-strict". An emitter writes the document type declaration ("doctype") and the empty
 * elements ("br", "hr", "img", ...) in its dialect's syntax.
 */
public final class PRMarkupEmitterFactory
{
  private PRMarkupEmitterFactory()
  {
  }

  public static PRMarkupEmitter getMarkupEmitter(String aEmitterImplType)
  {
    // Null becomes the empty string, which matches no case and so throws. Trimming and
    // lower-casing with the root locale lets " XHTML " select "xhtml" whatever the default locale
    // is.
    String type = aEmitterImplType == null ? "" : aEmitterImplType.trim().toLowerCase(Locale.ROOT);
    switch (type)
    {
      case "dhtml":
        return new DialectEmitter("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">", ">");
      case "xhtml":
        return new DialectEmitter("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">", " />");
      case "xhtml-compact":
        return new DialectEmitter("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">", "/>");
      case "xhtml-strict":
        return new DialectEmitter("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">", " />");
      default:
        // The message shows the argument as given, not its normalized form.
        throw new IllegalArgumentException("Unknown markup emitter type: " + aEmitterImplType);
    }
  }

  private static final class DialectEmitter implements PRMarkupEmitter
  {
    private final String mDocType;
    private final String mEmptyElementEnd;

    DialectEmitter(String aDocType, String aEmptyElementEnd)
    {
      mDocType = aDocType;
      mEmptyElementEnd = aEmptyElementEnd;
    }

    @Override
    public String emitMarkup(String aMarkupName)
    {
      // The match ignores case, so "DOCTYPE" also yields the declaration and never an element.
      if ("doctype".equalsIgnoreCase(aMarkupName))
      {
        return mDocType;
      }
      // Any other name is written as an empty element. For example "br" gives "<br>" for dhtml,
      // "<br />" for xhtml and xhtml-strict, and "<br/>" for xhtml-compact. The name is neither
      // checked nor escaped.
      return "<" + aMarkupName + mEmptyElementEnd;
    }
  }
}
