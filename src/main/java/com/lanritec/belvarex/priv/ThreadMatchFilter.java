/*
 * Filters log4j events by the name of the logging thread: if that name contains the configured
 * text, it returns ACCEPT or DENY depending on acceptOnMatch; otherwise it returns NEUTRAL so
 * later filters in the chain decide.
 */
package com.lanritec.belvarex.priv;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A filter to accept or deny appender events based on the name of the thread
 * that logged the event
 */
public class ThreadMatchFilter extends Filter
{
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Software Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: ThreadMatchFilter.java,v 1.4 2006/04/26 21:06:03 jdoe Exp $");

  String nameToMatch = null;
  /**
   * Defaults to accepting matched events until setAcceptOnMatch(false) is called.
   */
  boolean acceptOnMatch = true;

  public int decide(LoggingEvent event)
  {
    // With no name configured, every event passes through as NEUTRAL.
    if (nameToMatch == null || nameToMatch == null)
    {
      return Filter.NEUTRAL;
    }
    else
    {
      String threadName = event.getThreadName();
      if (threadName == null) return Filter.NEUTRAL;

      // This is a substring match, so "Worker" matches a thread named "pool-Worker-3".
      if (threadName.indexOf(nameToMatch) == -1)
      {
        return Filter.NEUTRAL;
      }
      else
      {// we've got a match
        if (acceptOnMatch)
        {
          return Filter.ACCEPT;
        }
        else
        {
          return Filter.DENY;
        }
      }
    }
  }

  public String getNameToMatch()
  {
    return nameToMatch;
  }

  public void setNameToMatch(String s)
  {
    this.nameToMatch = s;
  }

  public boolean isAcceptOnMatch()
  {
    return acceptOnMatch;
  }

  public void setAcceptOnMatch(boolean b)
  {
    acceptOnMatch = b;
  }
}
