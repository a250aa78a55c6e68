package com.lanritec.belvarex.data.internal.reports.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class stores join sql as constants
 */
public class JoinTypes
{
  private static final String VERSION = ModuleVersion.register( "$Id: JoinTypes.java 163643 2015-11-17 08:20:01Z devuser $" );

  public static final String INNER = "INNER";

  public static final String LEFT_OUTER = "LEFT OUTER";

  /**
   * Like LEFT_OUTER, this value uses a space between the words, so the two are formed the
   * same way.
   */
  public static final String RIGHT_OUTER = "RIGHT OUTER";

  /**
   * Private constructor keeps this a constants-only holder.
   */
  private JoinTypes()
  {
  }

}
