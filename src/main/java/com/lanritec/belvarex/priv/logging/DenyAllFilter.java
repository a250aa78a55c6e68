package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/***
 * A Log4J filter class that simply does not let anything through.
 * When there is a need to disable logging, sought by configurational means,
 * a filter on this class provides a standard way to achieve that goal.
 *
 *
 */
public class DenyAllFilter extends AbstractFilter
{
  private static final long serialVersionUID = 2177140805293514341L;

  public static final String VERSION =
    ModuleVersion.register("$Id: DenyAllFilter.java 0 2019-10-10 14:59:46Z - $");

  /**
   * Every event is denied whatever its level, marker or content.
   */
  @Override
  public Filter.Result filter( LogEvent event )
  {
    return Filter.Result.DENY;
  }

}

// Local variables:
// mode: Java
// End:
