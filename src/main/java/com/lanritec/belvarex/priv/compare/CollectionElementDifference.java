/*
 * Describes the change of one element between two collections as a Difference: the element's
 * subscript before and after, and, through getValueDifference, a nested Difference for its value.
 */
package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A CollectionElementDifference describes the difference of a single collection element.
 */
public interface CollectionElementDifference extends Difference
{
  public static final String VERSION =
    ModuleVersion.register ("$Id: CollectionElementDifference.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public String getSubscriptBefore ();
  
  public String getSubscriptAfter ();
  
  public Difference getValueDifference ();
}
