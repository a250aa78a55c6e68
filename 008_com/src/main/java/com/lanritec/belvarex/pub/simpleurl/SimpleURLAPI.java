/*
 * Contract for building a simple URL string from a clipboard page, either from the page's class or
 * from a given alias, with a boolean option whose meaning is left to implementations.
 */
package com.lanritec.belvarex.pub.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface SimpleURLAPI
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract String getSimpleURLByClass(ClipboardPage page, boolean option);

  public abstract String getSimpleURLByAlias(String alias, ClipboardPage page, boolean option);
}
