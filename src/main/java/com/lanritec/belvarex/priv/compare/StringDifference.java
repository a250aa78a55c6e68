package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A StringDifference marshals string differences between two strings.
 */
public interface StringDifference extends Difference
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION =
    ModuleVersion.register ("$Id: StringDifference.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * get the list of text changes between the two strings being compared.
   * @return the list of text changes
   */
  public List<TextChange> getChanges ();
  
}
