/*
 * Extends SearcherAPI and redeclares search(ClipboardPage); @Override makes the compiler confirm a
 * supertype already declares it, so one implementation satisfies both types.
 */
package com.lanritec.belvarex.search.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.SearcherAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface ISearcher extends SearcherAPI
{
  public static final String VERSION = ModuleVersion.register("$Id: ISearcher.java 28680 2012-06-04 11:39:03Z SamCarter $");

  /**
   * Runs a search described by the given clipboard page.
   */
  @Override
  public abstract void search(ClipboardPage searchParamsPg);
}
