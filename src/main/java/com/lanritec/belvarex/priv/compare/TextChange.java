package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A TextChange is a single change of a text comparison.
 */
public interface TextChange
{
  public static final String VERSION =
    ModuleVersion.register ("$Id: TextChange.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Operations of a text diff; Equals marks unchanged text, so the texts of all changes in order
   * span both strings.
   */
  public static enum ChangeOperation
  {
    Insert,
    Delete,
    Equals, 
  }
  public ChangeOperation getOperation ();
  public String getText ();
  
}
