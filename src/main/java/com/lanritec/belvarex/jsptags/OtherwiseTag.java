package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.jsptags.when.WhenTagSupport;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
To be used within a Choose tag; its condition always evaluates to true.
*/

public class OtherwiseTag extends WhenTagSupport
{
  private static final String VERSION = ModuleVersion.register("$Id: OtherwiseTag.java 31 2009-06-24 13:38:04Z devuser2 $");

private static final long serialVersionUID = -6855502090868207202L;
  public OtherwiseTag()
  {
  }

  /**
   * This tag keeps no state, so there is nothing to reset.
   */
  public void cleanForReuse()
  {
  }

  protected boolean condition()
  {
    return true;
  }
}
