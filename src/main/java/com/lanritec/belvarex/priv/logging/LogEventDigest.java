package com.lanritec.belvarex.priv.logging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;

/**
 * Entity holding data for an event logged by the system. Instead of keeping the Log4J complex
 * objects containing the event's information, an instance of this class collects the critical
 * information from the event into simple immutable fields.<p>
 *
 *
 */
public final class LogEventDigest
{
  public static final String VERSION =
    ModuleVersion.register("$Id: LogEventDigest.java 0 2019-10-10 14:59:46Z - $");

  private static final String gPlatformLF =
    System.getProperty("line.separator");

  /*--------------------------------------------------------------------------*/
  // Instance data
  /*--------------------------------------------------------------------------*/

  private final long mTimestamp;
  private final String mLevel;
  private final String mLogger;
  private final String mThreadName;
  private final String mStackValue;
  private final String mPegaUserID;
  private final String mRequestorID;
  private final String mApplication;
  private final String mPegaThread;
  private final String mInteractionNumber;
  private final String mAlertType;
  private final String mThrowable;
  private final String mMessage;

  /*--------------------------------------------------------------------------*/
  // End of instance data
  /*--------------------------------------------------------------------------*/

  /**
   * Instantiates a new instance of this class, using each value and object received to populate the
   * internal fields.
   *
   * @param aTimestamp The <em>when</em> of the original event, as a long, representing miliseconds
   *          since Jan 1st 1970.
   * @param aLevel The level of the event.
   * @param aLogger The name of the logger that recorded the event.
   * @param aThreadName The name of the Java thread running at the time of the event.
   * @param aStack The <em>stack</em> context value at the time of the event.
   * @param aPegaUserID The identifier of the user active at the time of the event.
   * @param aRequestorID The identifier of the requestor active at the time of the event.
   * @param aApplication The identifier of the application active at the time of the event.
   * @param aPegaThread The identifier of the PRThread active at the time of the event.
   * @param aInteractionNumber The interaction number at the time of the event.
   * @param aAlertType The alert type of the event.
   * @param aThrowable The string representation of an exception that may or may not have occurred
   *          while the event was generated.
   * @param aMessage The string representation of the message that describes the event.
   */
  protected LogEventDigest( long aTimestamp, String aLevel, String aLogger, String aThreadName,
      String aStack, String aPegaUserID, String aRequestorID, String aApplication,
      String aPegaThread, String aInteractionNumber, String aAlertType, String aThrowable,
      String aMessage )
  {
    mTimestamp = aTimestamp;
    mLevel = aLevel;
    mLogger = aLogger;
    mThreadName = aThreadName;
    mStackValue = aStack;
    mPegaUserID = aPegaUserID;
    mRequestorID = aRequestorID;
    mApplication = aApplication;
    mPegaThread = aPegaThread;
    mInteractionNumber = aInteractionNumber;
    mAlertType = aAlertType;
    mThrowable = aThrowable;
    mMessage = aMessage;
  }

  /**
   * Instantiates a new instance of this class, using the information collected from a Log4J event.
   * @param aEvent The Log4J event to be decomposed into this class` internal fields.
   */  
  public LogEventDigest( LogEvent aEvent )
  {
    mTimestamp = aEvent.getTimeMillis( );
    mLevel = aEvent.getLevel( ).toString(  );
    mLogger = aEvent.getLoggerName( );
    mThreadName = aEvent.getThreadName( );
    
    // Recover the context variables for the event

    Map<String, String> contextMap = aEvent.getContextMap( );
    // Missing context entries leave the field null; toString and toPage skip such fields.
    mStackValue = contextMap.get( "stack" );
    mPegaUserID = contextMap.get( "userid" ); 
    mRequestorID = contextMap.get( "RequestorId" );
    mApplication = contextMap.get( "app" );
    mPegaThread = contextMap.get( "pegathread" );
    mInteractionNumber = contextMap.get( "InteractionNumber" ); 
    mAlertType = contextMap.get( "alertType" ); 

    // Walk the nested context stack of the event

    ThreadContext.ContextStack contextStack = aEvent.getContextStack( );

    // This stays null unless the event carries a non-empty context stack, whose entries are
    // joined in sbContent and kept as the throwable text.
    String sThrowableContent = null;

    if ( contextStack != null )
    {
      List<String> stacks = 
        contextStack.asList( );
      // Initial capacity guesses 64 characters per stack entry, for example 256 for four entries.
      StringBuilder sbContent = 
        new StringBuilder( stacks.size( ) * 64 );

      for ( int i = 0; i < stacks.size( ); i++ )
      {
        sbContent
          .append( stacks.get( i ) )
          .append( '\n' );
      }

      if ( sbContent.length( ) > 0 )
      {
        sThrowableContent = sbContent.toString( );
      }
    }
    
    mThrowable = sThrowableContent;

    // Finally take a snapshot of the event's message

    mMessage = aEvent.getMessage( ).getFormattedMessage( );

  }
  
  /**
   * Transfers the content of this instance to a new instance of ClipboardPage classed
   * as a <em>System-Log-Event</em>. Empty or missing values are not transferred.
   * @param aContext The PRThread used to create the page.
   * @param aNodeID The identifier of the current platform node.
   * @return The page filled with the new Log Event's data.
   */
  public ClipboardPage toPage( PRThread aContext, String aNodeID )
  {
    // Each property is copied only when non-empty, so the page carries no entry for null or ""
    // values.
    ClipboardPage cpRetVal = aContext.createPage( "System-Log-Event", null );

    // The timestamp is always set, formatted by PRDateFormat.formatIDT from milliseconds since the
    // epoch.
    transferValue( cpRetVal, ".pxCreateDateTime", PRDateFormat.formatIDT( mTimestamp ) );
    transferValue( cpRetVal, ".pxNodeID", aNodeID );
    transferValue( cpRetVal, ".pyAlertType", mAlertType );
    transferValue( cpRetVal, ".pyApplication", mApplication );
    transferValue( cpRetVal, ".pyEventLevel", mLevel );
    transferValue( cpRetVal, ".pyInteraction", mInteractionNumber );
    transferValue( cpRetVal, ".pyLoggerName", mLogger );
    transferValue( cpRetVal, ".pyThreadName", mThreadName );
    transferValue( cpRetVal, ".pyMessage", mMessage );
    transferValue( cpRetVal, ".pyPegaThread", mPegaThread );
    transferValue( cpRetVal, ".pyRequestorID", mRequestorID );
    transferValue( cpRetVal, ".pyStack", mStackValue );
    transferValue( cpRetVal, ".pyThrowable", mThrowable );
    transferValue( cpRetVal, ".pyUserIdentifier", mPegaUserID );
    
    return cpRetVal;

  }

  /*--------------------------------------------------------------------------*/
  // Private methods
  /*--------------------------------------------------------------------------*/

  private void transferValue( ClipboardPage aTarget, String aPropertyName, String aSource )
  {
    // Null and empty strings are both skipped, so the page never holds an empty value for these
    // properties.
    if ( ( aSource == null ) || ( aSource.length( ) == 0 ) )
    {
      return;
    }

    aTarget.putString( aPropertyName, aSource );

  }

  /*--------------------------------------------------------------------------*/
  // Public methods
  /*--------------------------------------------------------------------------*/

  public long getTimestamp( )
  {
    return mTimestamp;
  }

  public String getLevel( )
  {
    return mLevel;
  }

  public String getLogger( )
  {
    return mLogger;
  }

  public String getThreadName( )
  {
    return mThreadName;
  }

  public String getStackValue( )
  {
    return mStackValue;
  }

  public String getPegaUserID( )
  {
    return mPegaUserID;
  }

  public String getRequestorID( )
  {
    return mRequestorID;
  }

  public String getApplication( )
  {
    return mApplication;
  }

  public String getPegaThread( )
  {
    return mPegaThread;
  }

  public String getInteractionNumber( )
  {
    return mInteractionNumber;
  }

  public String getAlertType( )
  {
    return mAlertType;
  }

  public String getThrowable( )
  {
    return mThrowable;
  }

  public String getMessage( )
  {
    return mMessage;
  }

  @Override
  public String toString( )
  {
    StringBuilder sbContent = new StringBuilder( );

    sbContent
      .append( "       When: " )
      .append( new Date( mTimestamp ) )
      .append( gPlatformLF );
    sbContent
      .append( "      Level: " )
      .append( mLevel );
    // The alert type is appended to the level line in parentheses, for example "Level: ERROR
    // (PEGA0001)".
    if ( mAlertType != null )
    {
      sbContent
        .append( " (" )
        .append( mAlertType )
        .append( ")" );
    }
    // This line ends with a bare '\n' while every other line uses the platform separator.
    sbContent.append( '\n' );
    sbContent
      .append( "  Logged By: " )
      .append( mLogger )
      .append( gPlatformLF );
    sbContent
      .append( "Java Thread: " )
      .append( mThreadName )
      .append( gPlatformLF );

    // Optional context fields appear only when present; level, logger, thread and message always
    // print, possibly as "null".
    if ( mRequestorID != null )
    {
      sbContent
        .append( "      ReqID: " )
        .append( mRequestorID )
        .append( gPlatformLF );
    }

    if ( mPegaThread != null )
    {
      sbContent
        .append( "   PRThread: " )
        .append( mPegaThread )
        .append( gPlatformLF );
    }

    if ( mInteractionNumber != null )
    {
      sbContent
        .append( "     IntNum: " )
        .append( mInteractionNumber )
        .append( gPlatformLF );
    }

    if ( mApplication != null )
    {
      sbContent
        .append( "        App: " )
        .append( mApplication )
        .append( gPlatformLF );
    }

    if ( mPegaUserID != null )
    {
      sbContent
        .append( "       User: " )
        .append( mPegaUserID )
        .append( gPlatformLF );
    }

    if ( mStackValue != null )
    {
      sbContent
        .append( "      Stack: " )
        .append( mStackValue )
        .append( gPlatformLF );
    }

    sbContent
      .append( "    Message: " )
      .append( mMessage )
      .append( gPlatformLF );
    // The throwable text starts on its own line beneath its label.
    if ( mThrowable != null )
    {
      sbContent
        .append( "  Throwable: " )
        .append( gPlatformLF )
        .append( mThrowable )
        .append( gPlatformLF );
    }

    return sbContent.toString( );
  }

}

// Local variables:
// mode: Java
// End:
