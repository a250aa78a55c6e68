/*
 * Builds and records tracer events for the begin and end of a stream rule run, under the "Stream
 * Rules" event type. Callers use the shared instance from getInstance. Each log method asks the
 * session whether the rule's ruleset is traceable and, if so, builds a fresh event from the
 * session settings. It fills that event from the RuleTraceInfo and from the IExecutable's primary
 * page, parameter page and named pages, then passes it to logTraceEvent. Begin and end differ only
 * in their step method and in begin's debug output.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.StreamEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

/**
 * Implements an Stream event
 */

public class StreamEventImpl extends TraceEventBaseImpl implements StreamEvent
{
  private static final long serialVersionUID = 4532048544012417062L;

  private static final String VERSION = ModuleVersion.register("$Id: StreamEventImpl.java 44598 2013-01-25 15:19:43Z AlexMorgan $");

  private static final LogHelper oLog =
    new LogHelper(StreamEventImpl.class);

  /**
   * The value is read once at class load, so a later change to the logger's debug level does not
   * turn this output on or off.
   */
  private static final boolean DO_LOG = oLog.isDebugEnabled();

  /**
   * Constructor
   */
  private StreamEventImpl() 
  {
  	super();
  }
  /**
   * Constructor
   */
  private StreamEventImpl(TracerSession aSession) 
  {
  	super(aSession.getSettings());
  }
  
  private final static StreamEvent gInstance = new StreamEventImpl();
  
  /**
   * Get static instance of this factory
   */
  public final static StreamEvent getInstance()
  {
  	return gInstance;
  }
  
  /**
   * Log stream begin
   */
  public void logStreamBegin(TracerSession aSession, RuleTraceInfo aRuleInUse, IExecutable executable)
  {
    // With debug on, executable must implement IStreamBuilderTools or the cast throws. aRuleInUse
    // must also be non-null even when aSession is null, since this block runs before the session
    // check.
    if (DO_LOG)
    {
      oLog.debug("Starting stream:\t"+aRuleInUse.getInsKey());
      oLog.debug("\tHas input enabled?:\t"+((IStreamBuilderTools)executable).hasInputEnabled());
    }

  	if (aSession != null && 
  	    aSession.isEventTraceable("Stream Rules", aRuleInUse.getRuleSetName())) 
  	{
  		// The event is built only once the session is non-null and the ruleset traceable for
  		// "Stream Rules".
  		StreamEventImpl event = new StreamEventImpl(aSession);
  		event.setEventType("Stream Rules");
      event.setEventName ("Stream Rules");
      event.setEventKey(aRuleInUse.getInsKey());
      event.setRuleTraceInfo(aRuleInUse);
      ClipboardPage primaryPage = executable.getPrimaryPage();
      event.setPrimaryPageData(primaryPage);
      event.setParameterPage(executable.getParameterPage());
      // Step.
      event.setStepMethod("Stream Begin");
      event.collectAnyNamedPages(executable);
  		aSession.logTraceEvent(event);
  	}
  }
  
  /**
   * Log stream end
   */
  public void logStreamEnd (TracerSession aSession, RuleTraceInfo aRuleInUse, IExecutable executable)
  {
  	// Same checks and fields as logStreamBegin, but with the step Stream End and no debug output.
  	if (aSession != null &&
  	    aSession.isEventTraceable("Stream Rules", aRuleInUse.getRuleSetName()))
  	{
  		StreamEventImpl event = new StreamEventImpl(aSession);
  		event.setEventType("Stream Rules");
      event.setEventName ("Stream Rules");
      event.setEventKey(aRuleInUse.getInsKey());
      event.setRuleTraceInfo(aRuleInUse);
      ClipboardPage primaryPage = executable.getPrimaryPage();
      event.setPrimaryPageData(primaryPage);
      event.setParameterPage(executable.getParameterPage());
      // Step.
      event.setStepMethod("Stream End");
      event.collectAnyNamedPages(executable);
  		aSession.logTraceEvent(event);
  	}
  }
}
