package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/***
 * A Log4J <em>Filter</em> directing the logging system to always accept or always 
 * reject logging events when a certain String appears in a specific tag in the 
 * context, also known as a Mapped Diagnostic Context.
 * 
 *
 */
public class ContextMatchFilter
  extends
    AbstractFilter
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

  public static final String VERSION =
    ModuleVersion.register("$Id: ContextMatchFilter.java 0 2019-10-10 14:59:46Z - $");

  private static final long serialVersionUID = 9152533332141092202L;

  private String stringToMatch = null;
  private String tagToMatch = null;

  private boolean acceptOnMatch = true;

  @Override
  public Filter.Result filter( final LogEvent event )
  {
    // Until both the tag and the string are configured the filter stays out of the decision.
    if ( ( tagToMatch == null ) || ( stringToMatch == null ) )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the context contains the tag to be queried

    String msg = 
      ( String ) 
        event
          .getContextMap( )
          .get( tagToMatch );
    // Events whose context lacks the tag are left to the other filters rather than denied.
    if ( msg == null )
    {
      return Result.NEUTRAL;
    }

    // Verify whether the context value contains stringToMatch

    if ( msg.indexOf( stringToMatch ) == -1 )
    {
      return Result.NEUTRAL;
    }

    // The value matched, so the configured outcome applies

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
   * Retrieves the string that will be searched for, in the tag of the registered 
   * <em>tagToMatch</em> property.
   * @return The <em>stringToMatch</em> current value. 
   */
  public String getStringToMatch( )
  {
    return stringToMatch;
  }

  /**
   * Sets the string that will be searched for, in the tag of the registered 
   * <em>tagToMatch</em> property. 
   * @param aStringToMatch The new value for the <em>stringToMatch</em> property. 
   */
  public void setStringToMatch( String aStringToMatch )
  {
    this.stringToMatch = aStringToMatch;
  }

  /**
   * Verifies whether the filter is positioned to accept the event or reject it when 
   * the <em>stringToMatch</em> appears in the property identified by 
   * <em>tagToMatch</em>. 
   * @return <em>true</em> if the filter is bound to accept the event, and <em>false</em>
   *         when it is set to reject it.
   * @see #setAcceptOnMatch(boolean)
   */
  public boolean isAcceptOnMatch( )
  {
    return acceptOnMatch;
  }

  /**
   * Sets whether the filter is positioned to accept the event or reject it when 
   * the <em>stringToMatch</em> appears in the property identified by 
   * <em>tagToMatch</em>. 
   * @param aAcceptOnMatch New value for the <em>acceptOnMatch</em> property.
   * @see #isAcceptOnMatch()
   */
  public void setAcceptOnMatch( boolean aAcceptOnMatch )
  {
    this.acceptOnMatch = aAcceptOnMatch;
  }

  /**
   * Retrieves the signature or tag identifying the property in the MDC 
   * that will be tested against <em>stringToMatch</em>.
   * 
   * @return The value currently held in the 
   *         <em>tagToMatch</em> property.
   * @see #setTagToMatch(String)
   */
  public String getTagToMatch( )
  {
    return tagToMatch;
  }

  /**
   * Binds the filter to a specific tag/property in the MDC. 
   * The MDC property will be tested for containment of <em>stringToMatch</em> to
   * determine whether to accept or reject a log event. 
   * @param aTagToMatch The tag identifying the property in the MDC the filter,
   *          at any given moment, will be bound to.
   * @see #getTagToMatch()
   */
  public void setTagToMatch( String aTagToMatch )
  {
    this.tagToMatch = aTagToMatch;
  }

}

// Local variables:
// mode: Java
// End:
