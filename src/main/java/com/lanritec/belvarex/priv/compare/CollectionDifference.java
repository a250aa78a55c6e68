package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A Difference marshals numerous differences between two collections (non-indexed lists).
 */
public interface CollectionDifference extends Difference
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first
   * initialized; the returned value is what is stored here.
   */
  public static final String VERSION =
    ModuleVersion.register ("$Id: CollectionDifference.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * get the list of differences between the elements of the collections being compared.
   * @return the list of collection element differences
   */
  public List<CollectionElementDifference> getElementDifferences ();
  
}
