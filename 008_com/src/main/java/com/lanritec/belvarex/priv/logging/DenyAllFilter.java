/*
 * Log4j 2 filter whose LogEvent check always returns DENY, so any event judged by that check is
 * dropped.
 */
package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/** Does what it says on the tin. */
public class DenyAllFilter extends AbstractFilter {
  private static final long serialVersionUID = 2177140805293514341L;

  private static final String VERSION = ModuleVersion.register("$Id: DenyAllFilter.java 207693 2016-08-11 23:17:59Z SamRiver $");

  /**
   * Only this LogEvent overload is overridden; the logger-level overloads keep AbstractFilter's
   * default result.
   */
  @Override
  public Filter.Result filter(LogEvent aEvent) {
    return Filter.Result.DENY;
  } // filter

} // DenyAllFilter
