/*
 * Builds and records tracer events for the start and end of parsing, for both delimited and XML
 * input, under the "Parse Rules" event type. Callers reach the methods through the shared instance
 * from getInstance. Each call checks the session and rule page, then asks the session whether the
 * rule page's ruleset is traceable for "Parse Rules". Only then does it build a fresh event
 * carrying the session's settings and hand it to logTraceEvent. No state is kept between a begin
 * and an end call, so a pair is linked only by the event names "Parse Start" and "Parse End" and
 * the rule's key.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.ParseEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Implements an Parse event
 */

public class ParseEventImpl extends TraceEventBaseImpl implements ParseEvent
{
  private static final long serialVersionUID = 7358835187597687873L;

  private static final String VERSION = ModuleVersion.register("$Id: ParseEventImpl.java 44598 2013-01-25 15:19:43Z AlexMorgan $");

  private static final LogHelper oLog =
    new LogHelper(ParseEventImpl.class);

  /**
   * Constructor
   */
  private ParseEventImpl() 
  {
  	super();
  }
  
  /**
   * Constructor
   */
  private ParseEventImpl(TracerSession aSession) 
  {
  	// aSession must be non-null here; every log method in this class checks it before constructing
  	// an event.
  	super(aSession.getSettings());
  }

  /**
   * The shared instance is built with the no-argument constructor, so it holds no session
   * settings. It serves only as the receiver for the log methods, which each build their own
   * event.
   */
  private final static ParseEvent gInstance = new ParseEventImpl();
  
  /**
   * Get static instance of this factory
   */
  public final static ParseEvent getInstance()
  {
  	return gInstance;
  }
  
  /**
   * Log parse delimited begin
   */
  public void logParseDelimitedBegin(TracerSession aSession, 
                                     ClipboardPage aRulePage, 
                                     ClipboardPage aParsePage)
  {
  	// A null session or rule page makes the call a no-op, with nothing logged.
  	if (aSession != null && aRulePage != null)
  	{
      // Both the ruleset that gates tracing and the pzInsKey used as the event key come from the
      // rule page, not from the page being parsed.
      String ruleSet = aRulePage.getString("pyRuleSet");

      if (aSession.isEventTraceable("Parse Rules", ruleSet))
      {
        String serviceInsKey = aRulePage.getString("pzInsKey");
        
        ParseEventImpl event = new ParseEventImpl(aSession);
        event.setEventType ("Parse Rules");
        event.setEventName ("Parse Start");
        event.setEventKey(serviceInsKey);
        
        // Step.
        event.setStepMethod("Parse Delimited Begin");
        event.setPrimaryPageData(aParsePage);
        
        // Log it
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log parse delimited end
   */
  public void logParseDelimitedEnd(TracerSession aSession, 
                                   ClipboardPage aRulePage, 
                                   ClipboardPage aParsePage,
                                   Throwable     aThrowable)
  {
  	if (aSession != null && aRulePage != null)
  	{
      String ruleSet = aRulePage.getString("pyRuleSet");

      if (aSession.isEventTraceable("Parse Rules", ruleSet))
      {
        String serviceInsKey = aRulePage.getString("pzInsKey");
        
        ParseEventImpl event = new ParseEventImpl(aSession);
        event.setEventType ("Parse Rules");
        event.setEventName ("Parse End");
        event.setEventKey(serviceInsKey);
        
        // Step.
        event.setStepMethod("Parse Delimited End");
        event.setPrimaryPageData(aParsePage);
        // A throwable marks the step Failure, with its message as the text, and attaches the
        // throwable itself. Otherwise the step is Success with empty text. For example, a parse
        // that threw with message "bad row" is traced as Failure, "bad row".
        if (aThrowable != null)
        {
          event.setStepStatusTextInfo("Failure", aThrowable.getMessage());
          event.setException(aThrowable);
        }
        else
        {
          event.setStepStatusTextInfo("Success", "");
        }
        
        // Log it
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log parse XML begin
   */
  public void logParseXMLBegin(TracerSession aSession, 
                               ClipboardPage aRulePage, 
                               ClipboardPage aParsePage)
  {
  	if (aSession != null && aRulePage != null)
  	{
      String ruleSet = aRulePage.getString("pyRuleSet");

      if (aSession.isEventTraceable("Parse Rules", ruleSet))
      {
        String serviceInsKey = aRulePage.getString("pzInsKey");
        
        // As in the other three methods, this event is built with the session's settings.
        ParseEventImpl event = new ParseEventImpl(aSession);
        event.setEventType ("Parse Rules");
        event.setEventName ("Parse Start");
        event.setEventKey(serviceInsKey);
        
        // Step.
        event.setStepMethod("Parse XML Begin");
        event.setPrimaryPageData(aParsePage);
        
        // Log it.
        aSession.logTraceEvent(event);
      }
  	}
  }


  /**
   * Log parse XML end
   */
  public void logParseXMLEnd(TracerSession aSession, 
                             ClipboardPage aRulePage, 
                             ClipboardPage aParsePage, 
                             Throwable     aThrowable)
  {
  	if (aSession != null && aRulePage != null)
  	{
      String ruleSet = aRulePage.getString("pyRuleSet");

      if (aSession.isEventTraceable("Parse Rules", ruleSet))
      {
        String serviceInsKey = aRulePage.getString("pzInsKey");
        
        ParseEventImpl event = new ParseEventImpl(aSession);
        event.setEventType ("Parse Rules");
        event.setEventName ("Parse End");
        event.setEventKey(serviceInsKey);
        
        // Step.
        event.setStepMethod("Parse XML End");
        event.setPrimaryPageData(aParsePage);
        // Status handling matches logParseDelimitedEnd: Failure with the message and the exception
        // attached, or Success with empty text.
        if (aThrowable != null)
        {
          event.setStepStatusTextInfo("Failure", aThrowable.getMessage());
          event.setException(aThrowable);
        }
        else
        {
          event.setStepStatusTextInfo("Success", "");
        }
        
        // Log it.
        aSession.logTraceEvent(event);
      }
  	}
  }
}
