/*
 * Decides each log event from the engine thread that is current when the event is logged: events
 * of the configured requestor, optionally on one named thread, are accepted when their level is at
 * least as severe as the filter's. Everything else gets NEUTRAL, so other filters and the
 * configured levels decide. The three settings are final and fixed by createFilter, so an instance
 * never changes after construction.
 */
package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/***
 * A Log4J <em>Filter</em> that lets through the events logged on behalf of one requestor (and,
 * optionally, one of its threads) down to a level of its own, so that a single requestor can be
 * logged in detail while the appender keeps its usual level for everybody else.
 * Events of other requestors, or of a lower level, are left to the other filters.
 *
 */
public class RequestorAndThreadMatchFilter
    extends AbstractFilter
{
  public static final String VERSION =
      ModuleVersion.register("$Id: RequestorAndThreadMatchFilter.java 0 2019-10-10 14:59:46Z - $");

  private static final long serialVersionUID = 3716459288316610466L;

  private final Level level;

  private final String requestorId;

  private final String threadName;

  /**
   * Creates the filter.
   * @param aLevel The least specific level let through for the requestor; null lets every level through.
   * @param aRequestorId The identifier of the requestor to match.
   * @param aThreadName The name of the requestor's thread to match; null or blank matches every thread.
   * @return the new filter
   */
  public static RequestorAndThreadMatchFilter createFilter( Level aLevel, String aRequestorId, String aThreadName )
  {
    return new RequestorAndThreadMatchFilter( aLevel, aRequestorId, aThreadName );
  }

  private RequestorAndThreadMatchFilter( Level aLevel, String aRequestorId, String aThreadName )
  {
    // The onMatch and onMismatch values passed to AbstractFilter are ACCEPT and NEUTRAL, the same
    // two results that filter(LogEvent) returns directly.
    super( Result.ACCEPT, Result.NEUTRAL );
    // Level.ALL is the least specific level, so a null level lets every event of the requestor
    // through.
    this.level = ( aLevel == null ) ? Level.ALL : aLevel;
    this.requestorId = aRequestorId;
    // A thread name is trimmed once here, so " worker " becomes "worker"; it is then compared
    // exactly with the untrimmed name of the thread.
    this.threadName = ( aThreadName == null || aThreadName.trim( ).length( ) == 0 ) ? null : aThreadName.trim( );
  }

  @Override
  public Filter.Result filter( final LogEvent event )
  {
    // Without a requestor id nothing can match, so the filter stays out of every decision.
    if ( requestorId == null )
    {
      return Result.NEUTRAL;
    }

    // The event is logged on the thread that raised it, so the current engine thread tells
    // whose event it is.

    PRThread thread = ThreadContainer.get( );
    if ( thread == null )
    {
      return Result.NEUTRAL;
    }

    PRRequestor requestor = null;
    try
    {
      requestor = thread.getRequestor( );
    }
    catch ( StaleRequestorError sre )
    {
      // A stale requestor cannot be matched, so its event goes to the other filters instead of
      // failing the logging call.
      return Result.NEUTRAL;
    }
    if ( ( requestor == null ) || !requestorId.equals( requestor.getId( ) ) )
    {
      return Result.NEUTRAL;
    }

    // Verify the thread, when one was named

    if ( ( threadName != null ) && !threadName.equals( thread.getName( ) ) )
    {
      return Result.NEUTRAL;
    }

    // The requestor matched: its events pass when they are at least as severe as the filter level

    if ( event.getLevel( ) != null && event.getLevel( ).isMoreSpecificThan( level ) )
    {
      return Result.ACCEPT;
    }
    return Result.NEUTRAL;
  }

  /**
   * @return the identifier of the requestor whose events this filter lets through
   */
  public String getRequestorId( )
  {
    return requestorId;
  }

  /**
   * @return the name of the thread matched, or null when every thread of the requestor matches
   */
  public String getThreadName( )
  {
    return threadName;
  }

  /**
   * @return the least specific level let through for the requestor
   */
  public Level getLevel( )
  {
    return level;
  }

  @Override
  public String toString( )
  {
    return "RequestorAndThreadMatchFilter [requestorId=" + requestorId + ", threadName=" + threadName
        + ", level=" + level + "]";
  }
}

// Local variables:
// mode: Java
// End:
