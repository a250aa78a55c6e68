package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Simple Enumeration, which returns just the server's Locale when requested.
 *
 */
public class LocaleEnumeration implements Enumeration
{
  private static final String VERSION = ModuleVersion.register("$Id: LocaleEnumeration.java 596 2009-10-05 15:57:42Z devuser2 $");

  /**
   * Set once nextElement has returned the locale, so the locale is yielded exactly once.
   */
  private boolean mOnLocale = false;

  /**
  * Only allow this package and subclasses to construct this.
  */
  protected LocaleEnumeration()
  {
  }

  public boolean hasMoreElements()
  {
    return !mOnLocale;
  }

  public Object nextElement()
  {
    if ( !mOnLocale )
    {
      mOnLocale = true;
      return Locale.getDefault();
    }
    throw new NoSuchElementException();
  }

  /**
  * Reset to beginning
  */
  public void reset()
  {
    mOnLocale = false;
  }
}
