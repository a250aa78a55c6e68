package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * This class enumerates over the current Java Default Locale.  NOTE:  This
 * is a locale known to the operating system.
 *
 */

public class LocaleEnumeration implements Enumeration
{

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: LocaleEnumeration.java,v 1.2 2006/04/26 21:10:57 devuser1 Exp $");

  /**
   * Set once nextElement has returned the default locale, so the locale is yielded exactly once.
   */
  private boolean mOnLocale = false;

  protected LocaleEnumeration()
  {
    // no-op constructor provided simply for restricting direct access
  }

  public boolean hasMoreElements()
  {
    // Reports an element until the default locale has been returned by nextElement.
    boolean bReturn = !mOnLocale;
    return bReturn;
  }

  public Object nextElement()
  {
    if (!mOnLocale)
    {
      mOnLocale = true;
      return Locale.getDefault();
    }

    throw new NoSuchElementException();

  }

  /**
   * Puts the toggle back to its initial state so the enumeration can be reused.
   */
  public void reset()
  {
    mOnLocale = false;
  }

}
