package com.lanritec.belvarex.etier.engine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Simple class for storing various initialization
 * parameters as a set of flags.
 */
public class InitializationParameters
{ public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc." ;
  public static final String VERSION = ModuleVersion.register("$Id: InitializationParameters.java,v 1.1 2006/10/25 17:32:07 gajnj Exp $") ;

  /**
   * Flags accumulate by bitwise OR; once set, a flag is never cleared by this class.
   */
  private int mParameters = 0x00000000 ;

  protected InitializationParameters()
  { // Only subclasses and classes in this package may instantiate this class.
  }

  /**
   * Setting the same flag twice has no further effect, and a value with several bits sets all of
   * them at once.
   */
  protected void setParameter(int aFlag)
  { mParameters |= aFlag ;
  }

  public int getParameters()
  { return mParameters ;
  }

}
