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
   * Starts false, so the first hasMoreElements call returns false and flips the flag.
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
    // This returns the state from before the toggle; calls therefore alternate false, true, false,
    // and so on, and nextElement succeeds only after a call that returned false.
    boolean bReturn = mOnLocale;
    // example:  if mOnLocale was false, and will return false, then set mOnLocale to true here so next call to this will return true; then
    // also next call to nextElement() will return the locale.
    mOnLocale = !mOnLocale;
    return bReturn;
  }

  public Object nextElement()
  {
    // This yields the JVM default locale and does not advance, so it may be returned repeatedly
    // until hasMoreElements toggles the flag again.
    if ( mOnLocale ) return Locale.getDefault();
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
