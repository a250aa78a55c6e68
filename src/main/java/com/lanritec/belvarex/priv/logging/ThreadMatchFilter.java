package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/***
 * A Log4J <em>Filter</em> directing the logging system to always accept or always reject logging
 * events on a certain Java-level thread.
 *
 *
 */
public class ThreadMatchFilter
    extends AbstractFilter
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Ltd.";

  public static final String VERSION =
      ModuleVersion.register("$Id: ThreadMatchFilter.java 0 2019-10-10 14:59:46Z - $");

  private static final long serialVersionUID = 6333271902683135807L;

  String nameToMatch = null;

  boolean acceptOnMatch = true;

  @Override
  public Filter.Result filter( final LogEvent event )
  {
    // Both sides test nameToMatch, so only a missing name disables the filter.
    if ( ( nameToMatch == null ) || ( nameToMatch == null ) )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the event carries a thread name

    String msg = event.getThreadName( );
    if ( msg == null )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the thread name contains nameToMatch

    if ( msg.indexOf( nameToMatch ) == -1 )
    {
      return Result.NEUTRAL;
    }

    // The thread name matched, so the configured outcome applies

    if ( acceptOnMatch )
    {
      return Result.ACCEPT;
    }
    else
    {
      return Result.DENY;
    }
  }

  /**
   * Retrieves the string that will be searched for in the name of the event's thread.
   * @return The <em>nameToMatch</em> current value.
   */
  public String getNameToMatch( )
  {
    return nameToMatch;
  }

  /**
   * Sets the string that will be searched for in the name of the event's thread.
   * @param aNameToMatch The new value for the <em>nameToMatch</em> property.
   */
  public void setNameToMatch( String aNameToMatch )
  {
    this.nameToMatch = aNameToMatch;
  }

  /**
   * Verifies whether the filter is positioned to accept the event or reject it when the
   * <em>nameToMatch</em> appears in the name of the event's thread.
   * @return <em>true</em> if the filter is bound to accept the event, and <em>false</em> when it is
   *         set to reject it.
   * @see #setAcceptOnMatch(boolean)
   */
  public boolean isAcceptOnMatch( )
  {
    return acceptOnMatch;
  }

  /**
   * Sets whether the filter is positioned to accept the event or reject it when the
   * <em>nameToMatch</em> appears in the name of the event's thread.
   * @param aAcceptOnMatch New value for the <em>acceptOnMatch</em> property.
   * @see #isAcceptOnMatch()
   */
  public void setAcceptOnMatch( boolean aAcceptOnMatch )
  {
    this.acceptOnMatch = aAcceptOnMatch;
  }
}

// Local variables:
// mode: Java
// End:
