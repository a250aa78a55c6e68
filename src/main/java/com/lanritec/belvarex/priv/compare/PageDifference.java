package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A PageDifference marshals numerous differences between two page
 */
public interface PageDifference extends Difference
{
  /**
   * Registered with ModuleVersion at interface initialization, as in the other compare types.
   */
  public static final String VERSION =
    ModuleVersion.register ("$Id: PageDifference.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * get the list of differences between the properties of the pages being compared.
   * @return the list of page differences
   */
  public List<Difference> getPageEntries ();

}
