/*
 * Compares each event's formatted message with one configured string. On a match it returns ACCEPT
 * or DENY, as acceptOnMatch says, and otherwise it returns NEUTRAL. Both settings are plain
 * mutable fields set through their setters after construction, and until setStringToMatch receives
 * a non-null value every event gets NEUTRAL.
 */
package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/***
 * A Log4J <em>Filter</em> directing the logging system to always accept or always reject logging
 * events whose formatted message contains a certain String.
 *
 */
public class StringMatchFilter
    extends AbstractFilter
{
  public static final String VERSION =
      ModuleVersion.register("$Id: StringMatchFilter.java 0 2019-10-10 14:59:46Z - $");

  private static final long serialVersionUID = -4286917403726519833L;

  /**
   * Null disables the filter, and an empty string matches every message, since indexOf("") is 0.
   */
  private String stringToMatch = null;

  /**
   * Defaults to true, so a filter given only a string accepts the events that match.
   */
  private boolean acceptOnMatch = true;

  @Override
  public Filter.Result filter( final LogEvent event )
  {
    // Until a string is configured the filter stays out of the decision.
    if ( stringToMatch == null )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the event carries a message

    String msg = 
      ( event.getMessage( ) == null ) 
        ? null 
        : event.getMessage( ).getFormattedMessage( );
    // An event with no message, or whose formatted message is null, has nothing to compare and is
    // left to the other filters.
    if ( msg == null )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the message contains stringToMatch

    if ( msg.indexOf( stringToMatch ) == -1 )
    {
      // A miss leaves the decision to the other filters; the search is case-sensitive, so
      // "Timeout" matches "Connection Timeout" but not "timeout".
      return Result.NEUTRAL;
    }

    // The message matched, so the configured outcome applies

    if ( acceptOnMatch )
    {
      return Result.ACCEPT;
    }
    else
    {
      // With acceptOnMatch false, the filter drops every event whose message contains the string;
      // for example, "heartbeat" silences all messages that contain it.
      return Result.DENY;
    }
  }

  /**
   * Retrieves the string that will be searched for in the message of the event.
   * @return The <em>stringToMatch</em> current value.
   */
  public String getStringToMatch( )
  {
    return stringToMatch;
  }

  /**
   * Sets the string that will be searched for in the message of the event.
   * @param aStringToMatch The new value for the <em>stringToMatch</em> property.
   */
  public void setStringToMatch( String aStringToMatch )
  {
    this.stringToMatch = aStringToMatch;
  }

  /**
   * Verifies whether the filter is positioned to accept the event or reject it when the
   * <em>stringToMatch</em> appears in the message of the event.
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
   * <em>stringToMatch</em> appears in the message of the event.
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
