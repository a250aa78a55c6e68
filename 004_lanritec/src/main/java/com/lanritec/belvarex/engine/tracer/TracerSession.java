/*
 * Records the execution of one requestor's activities, steps, when conditions, models, exceptions
 * and access denials as trace events and queues them for a tracing client, optionally copying each
 * dequeued message to a file. Each traceActivityBegin pushes a per-activity state onto a state
 * stack and traceActivityEnd pops it, so the other trace methods read the state of the innermost
 * running activity. Watches, breakpoints, status settings and exception settings can mark that
 * state suspended. The calling thread then stays inside suspendedProcessing, serving client
 * commands from commandQueue, until a stop command or an expired wait releases it. Events are
 * built only while a client is connected or background watching is on.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.tracer.JavaBreakpointException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Vector;

public class TracerSession
{
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public final static String VERSION = ModuleVersion.register( "$Id: TracerSession.java,v 1.39 2007/02/13 19:36:17 devuser Exp $" );

    private static final LogHelper oLog = new LogHelper( TracerSession.class );

    // tracer event queue
    private TracerEventQueue eventQueue = null;

    // incoming trace commands are queued here
    public final TracerCommandQueue commandQueue = new TracerCommandQueue();

    // if in suspended mode, then check for breakpoints
    public final TracerBreakPointRack breakPointRack = new TracerBreakPointRack();

    // if in suspended mode, then check for watches
    public final TracerWatchRack watchRack = new TracerWatchRack();

    // the id of the tracing client
    // this is also the requestor id, if tracing a remote system a new requestor
    // is created with this id, an events on the remote system are tagged with this
    // id so that they can be zipped up in the queue before going to the client
    private final String targetRequestorId;

    // if null then tracing on thread, otherwise tracing on remote system
    private final String sourceRequestorId;

    // tracer settings
    private TracerSettings mSettings;

    private int activityStackDepth; // simple stack counter
    /**
     * Grows by one for every activity begun, so each activity gets its own number, while the base
     * state uses 0; reset replaces it with the value returned by the state stack.
     */
    private int activityNumber; // current activity call contents number
    /**
     * The bottom entry is the state numbered 0 pushed in ctor; traceActivityBegin and
     * traceActivityEnd must pair up so that it stays in place, since nearly every trace method
     * reads currentState.
     */
    private TracerStateStack stateStack; // current thread trace states

    /**
     * Together with backgroundWatch, this is the only switch checked by isTracingEnabled; while
     * both are false the traceable checks reject every event, and only
     * logTraceEvent(TraceEventBase) still queues.
     */
    private boolean clientConnected = false;
    // if in conditional mode, then watching events for state changes
    protected boolean backgroundWatch = false;		// the ability to override simple setting from the client

    // Get the current PAL from the activity thread.
    private PAL pal = null;

    // write events to file
    private Writer eventWriter;

    /**
     * Reason attached to the next Step End event that reports a skipped step;
     * traceActivityStepSkip overrides it and traceActivityStepEnd restores the default after every
     * call, so an override lasts for one step only.
     */
    private final static String sDefaultSkippedStepReason = "SKIPPED";
    private String mSkippedStepReason = sDefaultSkippedStepReason;

    // if we are starting up the tracer with a BreakTracer command set the initial state
    protected boolean initialWait = false;

    /**
     * Class name that ends the waiting-for-trigger state; it is set by setActivityWatch and
     * compared in traceActivityBegin.
     */
    private String activityWatchKey = null;

    // configuration settings
    private static boolean includePal = false;
    /**
     * Both flags are read once in the static block below and are shared by every session in the
     * JVM; later changes to the settings do not reach them.
     */
    private static boolean serializeEvents = false;

    /**
     * Only the text true, ignoring case, turns a flag on; a missing setting (null) or any other
     * value leaves it false.
     */
    static
    {
        //[PAL] Tracing and Metrics
        String include = Settings.getSetting("tracer/pal/include");
        String serialize = Settings.getSetting("tracer/pal/serialize");

        if ((include != null) && (include.equalsIgnoreCase("true")))
        {
            includePal = true;
            oLog.infoForced("PAL data will be included with trace events.");
        }

        if ((serialize != null) && (serialize.equalsIgnoreCase("true")))
        {
            serializeEvents = true;
            oLog.infoForced("Trace event data will be serialized to the temp directory on the server.");
        }
    }

    /**
     * Thread tracing constructor. sourceRequestorId is null, so in ctor equalsIgnoreCase(null)
     * returns false and all rulesets are traced. Every event type is then enabled after ctor has
     * already created the queue.
     */
    protected TracerSession( String aTargetRequestorId )
    {
        // standard constructor, tracing on thread, uses client supplied settings only
        // sets all events to be traced to collect the log in the client for later replay
        // on the reader session there will be no requestor object, hence no source id
        // the default is to always trace execution on this thread

        sourceRequestorId = null;
        targetRequestorId = aTargetRequestorId;
        mSettings = new TracerSettings();
        ctor();
        mSettings.setTraceAllEventTypes( true );
    }

    /**
     * Builds settings from the parameter map; event types keep whatever the map selects, because
     * unlike the thread constructor this one does not call setTraceAllEventTypes.
     */
    protected TracerSession( String aSourceRequestorId, String aTargetRequestorId, Map aParamMap )
    {
        // monitoring a remote requestor, if target is same as source no need to set all rulesets
        sourceRequestorId = aSourceRequestorId;
        targetRequestorId = aTargetRequestorId;
        mSettings = new TracerSettings( aParamMap );
        ctor();
    }

    /**
     * Uses the caller's settings object as is, so when the ids differ, ctor's setTraceAllRulesets
     * call changes that same object the caller holds.
     */
    protected TracerSession( String aSourceRequestorId, String aTargetRequestorId, TracerSettings aTracerSettings )
    {
        sourceRequestorId = aSourceRequestorId;
        targetRequestorId = aTargetRequestorId;
        mSettings = aTracerSettings;
        ctor();
    }

    /**
     * Shared constructor tail. It must run after both ids and mSettings are assigned, because the
     * queue is created from the source id and the abbreviation setting, and targetRequestorId is
     * dereferenced here, so it must not be null.
     */
    private void ctor()
    {
        eventQueue = TracerQueueFactory.createQueue( sourceRequestorId, mSettings.isAbbreviateEvents() );
        if ( !targetRequestorId.equalsIgnoreCase( sourceRequestorId ) )
        {
            mSettings.setTraceAllRulesets( true );
        }
        // The base state numbered 0 lets currentState return a value before any activity begins,
        // for example in setActivityWatch or logTraceEvent.
        activityStackDepth = 0;
        activityNumber = 0;
        stateStack = new TracerStateStack();
        stateStack.push( new TracerSessionState( 0 ) );

        // FileOutputStream truncates any earlier file of the same name, so a new session for the
        // same target id replaces the previous trace file; the opening root tag pairs with the
        // closing tag written by closeEventWriter.
        if (serializeEvents)
        {
            // setup event file.
            try
            {
                OutputStream fos = new FileOutputStream(getEventFile(targetRequestorId));
                eventWriter = new OutputStreamWriter(fos, "UTF-8");

                // Add root element.
                eventWriter.write("<root>");
            }
            catch (IOException ex)
            {
                // The session still runs without a file; getEventMessage skips file output while
                // eventWriter is null.
                eventWriter = null;
                oLog.warn("no events will be written to file", ex);
            }
        }
    }

    public static File getEventFile(String requestorId)
    {
        // The file sits in the configured temp directory and is named after the requestor id with
        // a .trc suffix; for example, id ABC gives ABC.trc.
        File eventFile = new File(Settings.getTempPath(), requestorId + ".trc");
        return eventFile;
    }

    /**
     * Ends the XML document, so it belongs after the last event has been read through
     * getEventMessage; a message written after the closing tag would fall outside the root
     * element. Write and close errors are only logged.
     */
    public void closeEventWriter()
    {
        if (eventWriter != null)
        {
            try
            {
                // Close root element.
                eventWriter.write("</root>");
                eventWriter.flush();
                eventWriter.close();
            }
            catch (IOException ioe)
            {
                oLog.warn("unable to close event writer", ioe);
            }
        }
    }

    public boolean isClientConnected()
    {
        return clientConnected;
    }

    public void setClientConnected( boolean value )
    {
        clientConnected = value;
    }

    public String getTargetRequestorId()
    {
        return targetRequestorId;
    }

    public TracerSettings getSettings()
    {
        return mSettings;
    }

    public void setSettings( TracerSettings value )
    {
        mSettings = value;
    }

    /**
     * Changes the current settings object in place, unlike setSettings, which replaces it; either
     * way the event queue keeps the abbreviation choice made at construction.
     */
    public void updateSettings( Map aParamMap )
    {
        mSettings.update( aParamMap );
    }

    public boolean isSuspended()
    {
        // Reflects only the innermost activity's state, not the states of its parents.
        return stateStack.currentState().isSuspended();
    }

    /**
     * Used for generic events. It needs tracing enabled, the event type and the ruleset selected
     * in the settings, and a current state that is not waiting for a trigger.
     */
    public boolean isEventTraceable( String aEventType, String aRuleSet )
    {
        boolean result = false;
        if ( isTracingEnabled() && mSettings.isEventTraceable( aEventType ) && mSettings.isRuleSetTraceable( aRuleSet ) )
        {
            if ( !stateStack.currentState().isWaitingForTrigger() )
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Overload for the engine callbacks; instead of testing the ruleset and the trigger itself, it
     * checks the given state's disabled flag, which traceActivityBegin sets when the ruleset is
     * not traceable.
     */
    public boolean isEventTraceable( String aEventType, TracerSessionState currentState )
    {
        boolean result = false;
        if ( isTracingEnabled() && mSettings.isEventTraceable( aEventType ) )
        {
            if ( !currentState.isDisabled() )
            {
                result = true;
            }
        }
        return result;
    }

    public void logTraceEvent( Executable aExecutable, String aEventType, String aEventName, int aStepNumber,
            String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName,
            boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage,
            StringMap aOptionalProperties )
    {
        // The watch rack is consulted only for events that pass this check, so a rejected event
        // never suspends the thread.
        if ( isEventTraceable( aEventType, aRuleSet ) )
        {
            TracerSessionState currentState = stateStack.currentState();
            Vector watchChanges = watchRack.checkStateChanges( aExecutable );
            // Any watch change suspends the current state before the event is built, so the queued
            // event already records the suspension and its changes.
            if ( watchChanges.size() > 0 )
            {
                currentState.setSuspendedWatch();
            }

            TraceEvent event = new TraceEvent( aExecutable, stateStack.currentState(), aEventType, aEventName, aStatus,
                    aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, aParameterPage, aOptionalProperties, mSettings );
            // A negative step number leaves the event's step number unset.
            if ( aStepNumber >= 0 )
            {
                event.setStepNumber( aStepNumber );
            }
            event.setSessionState( currentState );
            event.setWatchChanges( watchChanges );
            eventQueue.putEvent( event );
            // Checked after queuing, so the client receives the event that caused the suspension
            // before the thread stops in suspendedProcessing.
            if ( currentState.isSuspended() )
            {
                suspendedProcessing( aExecutable );
            }
        }
    }

    /**
     * Bypasses every traceable, watch and suspension check and queues the prebuilt event directly.
     */
    public void logTraceEvent (TraceEventBase event)
    {
        eventQueue.putEvent(event);
    }

    /**
     * Pushes a new state for the activity; its flags are decided from the parent state before the
     * push, and the Activity Begin event is then checked against the new state.
     */
    public void traceActivityBegin( Executable context, String ruleset, String className )
    {
        activityStackDepth++;
        activityNumber++;
        TracerSessionState currentState = new TracerSessionState( activityNumber );
        // When the parent is not waiting for a trigger, the ruleset decides whether this activity
        // is disabled, and a pending initialWait suspends only the first traceable activity
        // because the flag is cleared here.
        if ( !stateStack.currentState().isWaitingForTrigger() )
        {
            // check if the ruleset is above the allowable trace level
            // if not then flag state disabled
            if ( !mSettings.isRuleSetTraceable( ruleset ) )
            {
                currentState.setDisabled();
            }
            else
            {
                if ( initialWait )
                {
                    initialWait = false;
                    // This method never calls suspendedProcessing, so the thread holds at the next
                    // traced event that checks isSuspended, such as Step Begin; onIdle clears the
                    // suspension once isWaitExpired reports true.
                    currentState.setSuspendedWait( 60000L );
                }
            }
        }
        else if ( className != null && !className.equals( activityWatchKey ) )
        {
            currentState.setWaitingForTrigger();
        }
        stateStack.push( currentState );

        // A disabled activity queues no Activity Begin, and its nested events are skipped through
        // the same state check.
        if ( isEventTraceable( "Activity Begin", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Activity Begin", className, mSettings );
            if (includePal)
            {
                event.setPalPage(getPalStats(context));
            }

            // Always setstack trace for the first event.
            event.setStackTrace();

            eventQueue.putEvent( event );
        }
    }


    /**
     * Must be called once for each traceActivityBegin. The event uses the ending activity's state
     * and number, and the pop afterwards, which runs even when nothing is traced, restores the
     * parent state for the caller's next events.
     */
    public void traceActivityEnd( Executable context, String className, TraceProfiler traceProfile )
    {
        TracerSessionState currentState = stateStack.currentState();

        if ( isEventTraceable( "Activity End", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Activity End", className, mSettings );
            // traceProfile must be non-null whenever this event is traced.
            event.setElapsed( traceProfile.getElapsedLast() );
            if (includePal)
            {
                event.setPalPage(getPalStats(context));
            }
            eventQueue.putEvent( event );
        }

        stateStack.pop();
        activityStackDepth--;
    }


    /**
     * Parses the Java signature into a class name and an activity name only when no watch changed,
     * then asks the breakpoint rack whether this step of that activity is a breakpoint.
     */
    public void traceActivityStepBegin( Executable context, String aJavaClassName, int step, String stepMethod )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "Step Begin", currentState ) )
        {
            Vector watchChanges = watchRack.checkStateChanges( context );
            if ( watchChanges.size() > 0 )
            {
                currentState.setSuspendedWatch();
            }
            else
            {
                // Parse the class name from the java signature.
                String remainder = null;
                String className = null;
                String activityName = null;
                // Find the first space.
                int pos = aJavaClassName.indexOf( ' ' );
                if ( pos != -1 )
                {
                    remainder = aJavaClassName.substring( pos + 1 ); // Chop off the leading incantation.
                }
                // Find the second space.
                pos = ( remainder != null ) ? remainder.indexOf( ' ' ) : -1;
                // A signature such as a b c d gives className b and activityName c. With a b c the
                // activity name has no trailing space and stays null, and with fewer spaces both
                // names stay null; null names are passed to isBreakPoint as they are.
                if ( pos != -1 )
                {
                    className = remainder.substring( 0, pos ); // Get classname
                    remainder = remainder.substring( pos + 1 ); // Chop off the class.
                    if ( remainder != null )
                    {
                        // Find end of activity name
                        pos = remainder.indexOf( ' ' );
                        if ( pos != -1 )
                        {
                            activityName = remainder.substring( 0, pos );
                        }
                    }
                }

                // Breakpoints are not checked when a watch change has already suspended the state.
                if ( breakPointRack.isBreakPoint( className, activityName, step ) )
                {
                    currentState.setSuspendedBreak();
                }
            }
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Step Begin", aJavaClassName, mSettings );
            event.setStepMethod( stepMethod );
            event.setStepNumber( step );
            event.setSessionState( currentState );
            event.setWatchChanges( watchChanges );
            eventQueue.putEvent( event );
            if ( currentState.isSuspended() )
            {
                suspendedProcessing( context );
            }
        }
    }


    /**
     * Besides the break checks, decides how the status appears. A step that was attempted, or
     * whose latest severity is not -1, reports its real status; otherwise the event is marked
     * skipped with the current skip reason.
     */
    public void traceActivityStepEnd( Executable context, String className, int step, String stepMethod, TraceProfiler traceProfile, boolean attemptedStep )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "Step End", currentState ) )
        {
            ProcessingStatus status = context.getStepStatus();

            Vector watchChanges = watchRack.checkStateChanges( context );
            if ( watchChanges.size() > 0 )
            {
                currentState.setSuspendedWatch();
            }
            else
            {
                // severity 30 is a failure, 20 a warning
                if ( mSettings.statusFailBreak && status.getLatestSeverity() == 30 )
                {
                    currentState.setSuspendedBreak();
                }
                else if ( mSettings.statusWarnBreak )
                {
                    if ( status.getLatestSeverity() == 20 )
                    {
                        currentState.setSuspendedBreak();
                    }
                }
            }
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Step End", className, mSettings );
            event.setElapsed( traceProfile.getElapsedLast() );
            event.setStepMethod( stepMethod );
            event.setStepNumber( step );
            event.setSessionState( currentState );
            event.setWatchChanges( watchChanges );
            if (attemptedStep || status.getLatestSeverity() != -1)
            {
                event.setStepStatus(status);
            }
            else
            {
                String reason = mSkippedStepReason;
                String descrip = "This step was skipped.";
                event.setStepStatusTextInfo(reason, descrip);
            }
            if (includePal)
            {
                event.setPalPage(getPalStats(context));
            }
            eventQueue.putEvent( event );
            if ( currentState.isSuspended() )
            {
                suspendedProcessing( context );
            }
        }

        // Runs whether or not the event was traced, so a skip reason never carries over to a later
        // step.
        mSkippedStepReason = sDefaultSkippedStepReason;
    }

    /**
     * Must be called before the matching traceActivityStepEnd; the reason is used only if that
     * step was not attempted and its latest severity is -1.
     */
    public void traceActivityStepSkip(String aReason)
    {
        mSkippedStepReason = aReason;
    }


    /**
     * Queues a When Begin marker; unlike the step methods it never checks watches or suspends.
     */
    public void traceActivityWhenBegin( Executable context, String className )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "When Begin", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "When Begin", className, mSettings );
            eventQueue.putEvent( event );
        }
    }

    /**
     * Records the boolean result of the when condition, together with the elapsed time from the
     * profiler.
     */
    public void traceActivityWhenEnd( Executable context, String className, boolean status, TraceProfiler traceProfile )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "When End", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "When End", className, mSettings );
            event.setElapsed( traceProfile.getElapsedLast() );
            event.setWhenStatus( status );
            eventQueue.putEvent( event );
        }
    }

    /**
     * Uses the same event type as traceActivityWhenBegin and carries the expression text in the
     * event's step method field.
     */
    public void traceActivityWhenExpressionBegin( Executable context, String aActivityName, String aExpression )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "When Begin", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "When Begin", aActivityName, mSettings );
            event.setStepMethod( aExpression );
            eventQueue.putEvent( event );
        }
    }

    public void traceActivityWhenExpressionEnd( Executable context, String aActivityName, String aExpression, boolean status, TraceProfiler traceProfile )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "When End", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "When End", aActivityName, mSettings );
            event.setElapsed( traceProfile.getElapsedLast() );
            event.setWhenStatus( status );
            event.setStepMethod( aExpression );
            eventQueue.putEvent( event );
        }
    }

    /**
     * Model events carry no step or status; the matching end event adds only the elapsed time.
     */
    public void traceModelBegin( Executable context, String className )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "Model Begin", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Model Begin", className, mSettings );
            eventQueue.putEvent( event );
        }
    }

    public void traceModelEnd( Executable context, String className, TraceProfiler traceProfile )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "Model End", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Model End", className, mSettings );
            event.setElapsed( traceProfile.getElapsedLast() );
            eventQueue.putEvent( event );
        }
    }

    /**
     * Suspends only when exceptionBreak is set; watches are not consulted for exceptions.
     */
    public void traceException( Executable context, Throwable exception, String className, int step )
    {
        TracerSessionState currentState = stateStack.currentState();

        if ( isEventTraceable( "Exception", currentState ) )
        {
            if ( mSettings.exceptionBreak )
            {
                currentState.setSuspendedBreak();
            }
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Exception", className, mSettings );

            // the step number is set before the exception is attached
            event.setStepNumber( step );
            event.setSessionState( currentState );
            event.setException( exception );

            eventQueue.putEvent( event );
            // isSuspended reads the same current state that may have been suspended just above.
            if ( isSuspended() )
            {
                suspendedProcessing( context );
            }
        }
    }

    public void traceAccessDenied( Executable context, ClipboardPage aAccessDumpPage, String aClassName, String aAccessDesc )
    {
        TracerSessionState currentState = stateStack.currentState();
        if ( isEventTraceable( "Access Denied", currentState ) )
        {
            TraceEvent event = new TraceEvent( context, currentState.getActivityNumber(), "Access Denied", aClassName, mSettings );
            event.setAccessDumpPage( aAccessDumpPage );
            event.setAccessDesc( aAccessDesc );
            eventQueue.putEvent( event );
        }
    }

    /**
     * Renumbers activities from the state stack's result, so later activity numbers continue from
     * there, and calls resetQueue on the event queue; no state is popped.
     */
    public void reset()
    {
        activityNumber = stateStack.resetActivityNumbers();
        eventQueue.resetQueue();
    }


    /**
     * Keeps the traced thread here until the current state is no longer suspended, and only then
     * can the calling step, watch or exception method return. Whenever pollCommand returns null
     * the loop calls onIdle and polls again at once, so only a stop command or an expired wait
     * ends it.
     */
    private void suspendedProcessing( Executable context )
    {
        // this is how the client can communicate with the program during a breakpoint

        TracerSessionState currentState = stateStack.currentState();

        while ( currentState.isSuspended() )
        {
            TraceCommand command = commandQueue.pollCommand();
            if ( command != null )
            {
                // command 1: stop, 2: set property, 3: get page
                if ( command.getCommand() == 1 )
                {
                    // The stop command calls JavaBreakpointException.invoke first and only then
                    // clears the suspension, which ends the loop.
                    JavaBreakpointException.invoke();
                    currentState.clearSuspended();
                }
                else if ( command.getCommand() == 2 )
                {
                    // get the target page and property name and the value from the command parms
                    String pageName = command.getParm1();
                    String propertyName = command.getParm2();
                    String propertyValue = command.getParm3();

                    // The names parameter and param, in any case, address the stack frame's
                    // parameter map instead of a clipboard page. Any property name is written into
                    // that map, while clipboard properties are set only if they already exist.
                    if ( pageName.equalsIgnoreCase( "parameter" ) || pageName.equalsIgnoreCase( "param" ) )
                    {
                        // found a param get the parmeter page and set the property value
                        StringMap parameterPage = context.getStackFrame().getParameterPage();
                        // The prior value is read only for the debug message.
                        if ( oLog.isDebugEnabled() )
                        {
                            String priorValue = parameterPage.getString( propertyName );
                            oLog.debug( "setting property [" + pageName + "." + propertyName + "] to [" + propertyValue + "] from [" + priorValue + "]" );
                        }
                        parameterPage.putString( propertyName, propertyValue );
                    }
                    else
                    {
                        ClipboardPage page = context.findPage( pageName );
                        if ( page != null )
                        {
                            ClipboardProperty property = page.getProperty( propertyName );
                            if ( property != null )
                            {
                                if ( oLog.isDebugEnabled() )
                                {
                                    String priorValue = property.getStringValue();
                                    oLog.debug( "setting property [" + pageName + "." + propertyName + "] to [" + propertyValue + "] from [" + priorValue + "]" );
                                }
                                property.setValue( propertyValue );
                            }
                            else
                            {
                                if ( oLog.isInfoEnabled() )
                                {
                                    oLog.info( propertyName + " not found on page " + pageName + " during a property set command." );
                                }
                            }
                        }
                        else
                        {
                            if ( oLog.isInfoEnabled() )
                            {
                                oLog.info( pageName + " page not found during a property set command." );
                            }
                        }
                    }
                }
                else if ( command.getCommand() == 3 )
                {
                    String pageName = command.getParm1();
                    ClipboardPage page = context.findPage( pageName );
                    // The reply goes to the queue carried by the command. A found page is sent as
                    // its XML, with Java pages expanded when isExpandJavaPage is on, wrapped in an
                    // element named after the page; a missing page still produces a type 3 reply
                    // with empty pagedata.
                    TracerCommandQueue replyToQueue = command.getReplyToQueue();
                    if ( page != null )
                    {
                        TraceCommand response = new TraceCommand( 3 );
                        StringBuffer buffer = new StringBuffer( 512 );
                        XMLUtils.simpleEmbedElements( buffer, pageName, TraceEventBase.getPageXML( page, mSettings.isExpandJavaPage() ) );
                        response.setParm1( buffer.toString() );
                        replyToQueue.putCommand( response );
                    }
                    else
                    {
                        TraceCommand response = new TraceCommand( 3 );
                        response.setParm1( "<pagedata></pagedata>" );
                        replyToQueue.putCommand( response );
                    }
                }
            }
            else
            {
                // no command to process
                onIdle( currentState );
            }
        }
    }


    /**
     * Releases a suspension only when the state reports that its wait has expired; otherwise the
     * state stays suspended and the loop polls again.
     */
    private void onIdle( TracerSessionState currentState )
    {
        if ( currentState.isSuspended() )
        {
            if ( currentState.isWaitExpired() )
            {
                currentState.clearSuspended();
            }
        }
    }


    private boolean isTracingEnabled()
    {
        // check for the conditions which allow tracing
        // clientConnected must be true or backgroundWatch must be true
        if ( clientConnected || backgroundWatch )
        {
            return true;
        }
        // tracing is not enabled, for one of three reasons
        // reason 1 client not connected
        // reason 2 not in background watch mode
        // reason 3 client not connected and not in background watch mode

        return false;
    }


    /**
     * The PAL comes from the first executable passed in and is then cached, so later calls return
     * stats from that same PAL even when given another executable.
     */
    private ClipboardPage getPalStats( Executable ex )
    {
        // Get the pal from the executable once and reuse it.
        if (pal == null)
        {
            pal = ex.getPAL();
        }
        return pal.getStats();
    }


    /**
     * Dequeues one message and, when file output is on, appends it to the trace file and flushes
     * after each one; a null message is returned as it is and is not written.
     */
    public String getEventMessage()
    {
        // get the first thing from the queue
        String eventMessage = eventQueue.getEvent();

        // If we are writing to file, then send the message to file too.
        if ((eventWriter != null) && (eventMessage != null))
        {
            // Write the event to the file.
            try
            {
                eventWriter.write(eventMessage);
                eventWriter.flush();
            }
            catch (IOException ioe)
            {
                // Just log this but let processing continue.
                oLog.warn("unable to write trace event to file", ioe);
            }
        }

        return eventMessage;
    }

    public int getEventQueueDepth()
    {
        return eventQueue.getDepth();
    }

    public long getApproximateEventQueueSize()
    {
        return eventQueue.getApproximateSize();
    }

    public boolean isDisableEngineEvents()
    {
        return this.eventQueue.isDisabled();
    }

    /**
     * Both this method and isDisableEngineEvents act on the queue's own flag; the session's
     * traceable checks do not look at it.
     */
    public void disableEngineEvents()
    {
        this.eventQueue.disable();
    }

    public boolean isEventQueueEmpty()
    {
        return this.eventQueue.isEmpty();
    }

    public void closeQueue()
    {
        this.eventQueue.close();
    }

    public String getQueueType()
    {
        return eventQueue.getType();
    }

    /**
     * Puts the current, innermost state into waiting-for-trigger and stores the key that
     * traceActivityBegin compares against class names to end the wait; while waiting,
     * isEventTraceable(String, String) rejects events.
     */
    public void setActivityWatch( String pzInsKey )
    {
        // Start in wait state.
        stateStack.currentState().setWaitingForTrigger();
        this.activityWatchKey = pzInsKey;
    }

    public String getSourceRequestorId()
    {
        return sourceRequestorId;
    }

    public long getLastQueueRead()
    {
        return eventQueue.getLastRead();
    }
}
