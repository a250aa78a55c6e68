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
    public static final String COPYRIGHT =
                "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: TracerSession.java,v 1.32 2006/04/27 19:56:36 devuser Exp $");

    private final static LogHelper oLog =
        new LogHelper(TracerSession.class);

    private TracerEventQueue eventQueue = null;
    public final TracerCommandQueue commandQueue = new TracerCommandQueue();
    public final TracerBreakPointRack breakPointRack = new TracerBreakPointRack();
    public final TracerWatchRack watchRack = new TracerWatchRack();

    private String targetRequestorId;

    private String sourceRequestorId;

    private TracerSettings mSettings;

    private int activityStackDepth;
    private int activityNumber;
    private TracerStateStack stateStack;

    private boolean clientConnected = false;
    protected boolean backgroundWatch = false;

    private boolean requestorActive = true;

    private PAL pal = null;

    private Writer eventWriter;

    private static final String sDefaultSkippedStepReason = "SKIPPED";
    private String mSkippedStepReason = sDefaultSkippedStepReason;

    protected boolean initialWait = false;

    /**
     * Include the PAL statistics with tracer events.
     */
    private static boolean includePal = false;

    /**
     * Also write all events to a file in the temp directory.
     */
    private static boolean serializeEvents = false;

    /**
     * Both flags are read once when the class loads and shared by all sessions; changing the
     * settings later has no effect until the class is reloaded.
     */
    static
    {
        // Check to see if PAL data should be included with tracer events.
        String include = Settings.getSetting("tracer/pal/include");
        String serialize = Settings.getSetting("tracer/pal/serialize");

        // A missing setting, or any value other than "true" (case ignored), turns the feature off.
        includePal = (include == null) ? false : include.equalsIgnoreCase("true");

        if(includePal) {
            oLog.infoForced("PAL data will be included with trace events.");
        }

        serializeEvents = (serialize == null) ? false : serialize.equalsIgnoreCase("true");
        if(serializeEvents) {
            oLog.infoForced("Trace event data will be serialized to the temp directory on the server.");
        }

    }

    protected TracerSession(String aTargetRequestorId)
    {
        this.sourceRequestorId = null;

        this.targetRequestorId = aTargetRequestorId;
        mSettings = new TracerSettings();
        ctor();
        // This runs after ctor, so it applies on top of the settings that ctor has adjusted.
        mSettings.setTraceAllEventTypes(true);
    }

    protected TracerSession(String aSourceRequestorId, String aTargetRequestorId, Map aParamMap)
    {
        this.sourceRequestorId = aSourceRequestorId;
        this.targetRequestorId = aTargetRequestorId;

        mSettings = new TracerSettings(aParamMap);
        ctor();
    }

    protected TracerSession(String aSourceRequestorId, String aTargetRequestorId, TracerSettings aTracerSettings)
    {
        this.sourceRequestorId = aSourceRequestorId;
        this.targetRequestorId = aTargetRequestorId;

        mSettings = aTracerSettings;
        ctor();
    }

    private void ctor()
    {
        // initialize internal objects

        if(mSettings.isAbbreviateEvents()) {
            // Abbreviated events use a bounded queue.
            eventQueue = new TracerEventQueue(300);
        }
        else {
            eventQueue = new TracerEventQueue();
        }

        // when tracing another requestor, trace all rulesets
        if (!targetRequestorId.equalsIgnoreCase(sourceRequestorId))
        {
            mSettings.setTraceAllRulesets(true);
        }

        // initialize tracking variables
        activityStackDepth = 0;
        activityNumber = 0;

        // initialize the suspended stack
        stateStack = new TracerStateStack();

        // always add a default initialized state to the stack
        // the default state has activity number of 0
        stateStack.push(new TracerSessionState(0));

        if(serializeEvents) {
            try {
                OutputStream fos = new FileOutputStream(getEventFile(targetRequestorId));
                eventWriter = new OutputStreamWriter(fos, "UTF-8");

                // Write the "root" header.
                eventWriter.write("<root>");

            }
            catch(IOException ex) {
                // If opening the file fails, the writer is null and serialization is skipped for
                // this session only.
                eventWriter= null;
                oLog.warn("no events will be written to file", ex);
            }
        }
    }

    public static File getEventFile(String requestorId) {
       // The file is named from the target requestor id, so two sessions on the same target write
       // to the same file.
       File eventFile = new File(Settings.getTempPath(), requestorId + ".trc");
       return eventFile;
    }

    public void closeEventWriter() {
        if(eventWriter != null) {
            try {
              // This appends the closing root element and then closes the stream. The writer field
              // is not cleared, so a later getEventMessage would write to a closed writer and log
              // a warning.
              eventWriter.write("</root>");
              eventWriter.flush();
              eventWriter.close();
            }
            catch(IOException ioe) {
                oLog.warn("unable to close event writer", ioe);
            }
       }
    }

    public boolean isClientConnected()
    {
        return clientConnected;
    }

    public void setClientConnected(boolean value)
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

    public void setSettings(TracerSettings value)
    {
        mSettings = value;
    }

    public void updateSettings(Map aParamMap)
    {
        mSettings.update(aParamMap);
    }

    public boolean isSuspended()
    {
        return stateStack.currentState().isSuspended();
    }

    /**
     * @return true, if this type of event is traceable for this ruleset.
     */
    public boolean isEventTraceable(String aEventType, String aRuleSet)
    {
        boolean result = false;

        // Nothing is traced unless a client is connected or a background watch is active; the
        // event type check comes before the ruleset check.
        if(isTracingEnabled())
        {
            // quick check to see if this type of event is ever traceable
            if(mSettings.isEventTraceable(aEventType))
            {
                // ruleset check is last
                if(mSettings.isRuleSetTraceable(aRuleSet))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * @return true, if this type of event is traceable in the given state.
     */
    public boolean isEventTraceable(String aEventType, TracerSessionState currentState)
    {
        boolean result = false;

        if(isTracingEnabled())
        {
            // quick check to see if this type of event is ever traceable
            if(mSettings.isEventTraceable(aEventType))
            {
                // a disabled state is not traced
                if(!currentState.isDisabled())
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     *  Log a trace event, suspending processing if a watch fires or the session is suspended.
     */
    public void logTraceEvent(Executable aExecutable, String aEventType, String aEventName, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties)
    {
        if (isEventTraceable(aEventType, aRuleSet))
        {
            TracerSessionState currentState = stateStack.currentState();

            // check state changes for watches
            Vector watchChanges = watchRack.checkStateChanges(aExecutable);
            if (watchChanges.size() > 0)
            {
                // A watch change suspends even when the state was not already suspended; the event
                // still carries the watch changes for the client.
                currentState.setSuspendedWatch();
            }

            // The state is passed in the constructor and also set again afterwards. Both refer to
            // the same object, because nothing changes the stack in between.
            TraceEvent event = new TraceEvent(aExecutable, stateStack.currentState(),
                                              aEventType, aEventName, aStatus, aClassInstanceName,
                                              aStepMethodName, aStackTrace,
                                              PrimaryPage, ParameterPage,
                                              OptionalProperties, mSettings);
            event.setSessionState(currentState);
            event.setWatchChanges(watchChanges);

            // queue event for backend
            eventQueue.putEvent(event);

            if (currentState.isSuspended())
            {
                suspendedProcessing(aExecutable);
            }
        }
    }

    /**
     * Log an arbitrary, already built event.
     *
     * @param event The TraceEvent to log.
     */
    public void logTraceEvent(TraceEventBase event)
    {
        // queue the given event for backend
        eventQueue.putEvent(event);
    }

    /**
     * Trace activity begin event.
     *
     * @param context activity context
     */
    public void traceActivityBegin(Executable context, String ruleset, String className)
    {
        // The depth and number both rise here; only the depth falls again in traceActivityEnd, so
        // activity numbers are unique for the session until reset.
        activityStackDepth++;
        activityNumber++;

        // the state is popped again on activity end
        TracerSessionState currentState = new TracerSessionState(activityNumber);

        // RULESET ONLY applies to activity begin and lower
        if (!mSettings.isRuleSetTraceable(ruleset))
        {
            currentState.setDisabled();
        }
        else if (initialWait)
        {
            initialWait = false;
            // The wait expires after 60000 ms (one minute); onIdle then clears the suspension even
            // if no command arrives.
            currentState.setSuspendedWait(60000L);
        }

        // The new state is pushed before the traceability check, so the begin event is judged by
        // this activity's own disabled flag.
        stateStack.push(currentState);

        if (isEventTraceable("Activity Begin", currentState))
        {
            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Activity Begin", className, mSettings);

            if(includePal) {
                event.setPalPage(getPalStats(context));
            }

            event.setStackTrace();
            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace activity end event.
     */
    public void traceActivityEnd(Executable context, String className, TraceProfiler traceProfile)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Activity End", currentState))
        {
            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(),  "Activity End", className, mSettings);

            event.setElapsed(traceProfile.getElapsedLast());

            if(includePal) {
                event.setPalPage(getPalStats(context));
            }

            eventQueue.putEvent(event);
        }

        // The pop runs even when the end event is not traced. This keeps the stack balanced with
        // the push in traceActivityBegin, whether or not the begin event was traced.
        stateStack.pop();
        activityStackDepth--;
    }

    /**
     * Trace activity step begin event.
     *
     * @param context activity context
     * @param aJavaClassName java class name
     * @param step step number
     * @param stepMethod step method name
     */
    public void traceActivityStepBegin(Executable context, String aJavaClassName, int step, String stepMethod)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Step Begin", currentState))
        {
            // Check state changes for watches
            Vector watchChanges = watchRack.checkStateChanges(context);
            if (watchChanges.size() > 0)
            {
                currentState.setSuspendedWatch();
            }
            else
            {
                // The name is split on spaces: the second token is taken as the
                // class name and the third as the activity name, which are then
                // checked against the breakpoints.
                String remainder = null;
                String className = null;
                String activityName = null;
                int pos;

                // Worked example: for "A B C D", className is "B" and activityName is "C". For "A
                // B C" activityName is null, and for "A B" both are null.
                pos = aJavaClassName.indexOf(' ');
                if (pos != -1)
                {
                    // extract the remainder
                    remainder = aJavaClassName.substring(pos+1);
                }

                pos = (remainder == null) ? -1 : remainder.indexOf(' ');
                if (pos != -1)
                {
                    // extract the className and the remainder
                    className = remainder.substring(0,pos);
                    remainder = remainder.substring(pos+1);

                    if (remainder != null)
                    {
                        pos = remainder.indexOf(' ');
                        if (pos != -1)
                        {
                            // extract the activityName
                            activityName = remainder.substring(0,pos);
                        }
                    }

                }

                // if this step is break point, suspend event stream processing
                if (breakPointRack.isBreakPoint(className, activityName, step))
                {
                    currentState.setSuspendedBreak();
                }
            }

            // queue event for backend
            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Step Begin", aJavaClassName, mSettings);
            event.setStepMethod(stepMethod);
            event.setStepNumber(step);
            event.setSessionState(currentState);
            // When the step was not traced through the watch branch, watchChanges is still the
            // vector returned by checkStateChanges, so an empty vector is attached rather than
            // null.
            event.setWatchChanges(watchChanges);

            eventQueue.putEvent(event);

            if (currentState.isSuspended())
            {
                suspendedProcessing(context);
            }
        }
    }

    /**
     * Trace activity step end event.
     *
     * @param context activity context
     */
    public void traceActivityStepEnd(Executable context, String className, int step, String stepMethod, TraceProfiler traceProfile, boolean attemptedStep)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Step End", currentState))
        {
            ProcessingStatus status = context.getStepStatus();

            // check state changes for watches
            Vector watchChanges = watchRack.checkStateChanges(context);
            if (watchChanges.size() > 0)
            {
                currentState.setSuspendedWatch();
            }
            else if (mSettings.statusFailBreak)
            {
                // if fail breaks are enabled and the step failed (severity 30), suspend
                if (status.getLatestSeverity() == 30)
                {
                    currentState.setSuspendedBreak();
                }
            }
            if (mSettings.statusWarnBreak && watchChanges.size() == 0)
            {
                // if warn breaks are enabled and the step warned (severity 20), suspend
                if (status.getLatestSeverity() == 20)
                {
                    currentState.setSuspendedBreak();
                }
            }

            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Step End", className,mSettings);

            event.setElapsed(traceProfile.getElapsedLast());
            event.setStepMethod(stepMethod);
            event.setStepNumber(step);
            event.setSessionState(currentState);
            event.setWatchChanges(watchChanges);

            // a step not attempted and without a severity (-1) was skipped
            if (!attemptedStep && status.getLatestSeverity() == -1)
            {
                event.setStepStatusTextInfo(mSkippedStepReason,"This step was skipped.");
            }
            else
            {
                event.setStepStatus(status);
            }

            if(includePal) {
                event.setPalPage(getPalStats(context));
            }

            // queue event for backend
            eventQueue.putEvent(event);

            if (currentState.isSuspended())
            {
                suspendedProcessing(context);
            }
        }

        // A skipped step reason only applies to the step just ended,
        // so restore the default for the next step.
        mSkippedStepReason = sDefaultSkippedStepReason;
    }


    /**
     * Sets the reason reported for the next skipped step.
     */
    public void traceActivityStepSkip(String aReason)
    {
      mSkippedStepReason = aReason;
    }

    /**
     * Trace activity when begin event.
     *
     * @param context activity context
     */
    public void traceActivityWhenBegin(Executable context, String className)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("When Begin", currentState))
        {
            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber() , "When Begin", className,  mSettings);

            eventQueue.putEvent(event);
        }
    }


    /**
     * Trace activity when end event.
     *
     * @param context activity context
     */
    public void traceActivityWhenEnd(Executable context, String className, boolean status, TraceProfiler traceProfile)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("When End", currentState))
        {
            TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "When End", className, mSettings);

            event.setElapsed(traceProfile.getElapsedLast());
            event.setWhenStatus(status);

            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace activity when expression begin event.
     *
     * @param aActivityName activity name
     * @param aExpression expression text
     */
    public void traceActivityWhenExpressionBegin(Executable context, String aActivityName, String aExpression)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("When Begin", currentState))
        {
            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "When Begin", aActivityName,
                                              mSettings);

            event.setStepMethod(aExpression);
            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace activity when expression end event.
     *
     * @param aActivityName activity name
     * @param aExpression expression text
     * @param status when expression result
     */
    public void traceActivityWhenExpressionEnd(Executable context, String aActivityName, String aExpression, boolean status, TraceProfiler traceProfile)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("When End", currentState))
        {
            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "When End", aActivityName,
                                              mSettings);

            event.setElapsed(traceProfile.getElapsedLast());
            event.setWhenStatus(status);
            event.setStepMethod(aExpression);
            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace model begin event.
     *
     * @param context execution context
     * @param className java class name
     */
    public void traceModelBegin(Executable context, String className)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Model Begin", currentState))
        {
            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "Model Begin",
                                              className,
                                              mSettings);

            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace model end event.
     */
    public void traceModelEnd(Executable context, String className,
                              TraceProfiler traceProfile)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Model End", currentState))
        {
            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "Model End",
                                              className,
                                              mSettings);

            event.setElapsed(traceProfile.getElapsedLast());

            eventQueue.putEvent(event);
        }
    }

    /**
     * Trace exception event.
     *
     * @param context activity context
     */
    public void traceException(Executable context, Throwable exception,
                               String className, int step)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Exception", currentState))
        {
            if (mSettings.exceptionBreak)
            {
                currentState.setSuspendedBreak();
            }

            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "Exception",
                                              className,
                                              mSettings);
            event.setStepNumber(step);
            event.setSessionState(currentState);

            event.setException(exception);

            // queue event for backend
            eventQueue.putEvent(event);

            // This uses isSuspended, which reads the top of the stack; that is the same state as
            // currentState here, since nothing is pushed in between.
            if (isSuspended())
            {
                suspendedProcessing(context);
            }
        }
    }

    /**
     * Trace access denied event.
     *
     * @param context activity context
     */
    public void traceAccessDenied(Executable context,
                                  ClipboardPage aAccessDumpPage,
                                  String aClassName, String aAccessDesc)
    {
        TracerSessionState currentState = stateStack.currentState();

        if (isEventTraceable("Access Denied", currentState))
        {
            TraceEvent event = new TraceEvent(context,
                                              currentState.getActivityNumber(),
                                              "Access Denied", aClassName,
                                              mSettings);

            event.setAccessDumpPage(aAccessDumpPage);
            event.setAccessDesc(aAccessDesc);

            eventQueue.putEvent(event);
        }
    }

    /**
     * Reset all trace data.
     */
    public void reset()
    {
        // reset current state activity numbers.
        activityNumber = stateStack.resetActivityNumbers();

        // discard existing events; events not yet read by the client are lost.
        eventQueue.resetQueue();
    }

    private void suspendedProcessing(Executable context)
    {
        TracerSessionState currentState = stateStack.currentState();

        // Execute queued commands until the session is no longer suspended.
        while (currentState.isSuspended())
        {
            // poll for commands; if none are found, handle idle processing
            // and poll again
            TraceCommand command = commandQueue.pollCommand();

            if (command != null)
            {
                //=======================================================
                // Java Break Point Command Handler (command 1)
                //=======================================================
                if (command.getCommand() == 1)
                {
                    JavaBreakpointException.invoke();

                    // unsuspend after the breakpoint
                    currentState.clearSuspended();
                }
                else if (command.getCommand() == 2)
                {
                    //=======================================================
                    // Set Property Command Handler (command 2)
                    //=======================================================
                    String pageName = command.getParm1();
                    String propertyName = command.getParm2();
                    String propertyValue = command.getParm3();

                    // The page names "parameter" and "param" (any case) address the current stack
                    // frame's parameter page rather than a clipboard page. Such a value is put
                    // even when no prior value exists.
                    if (pageName.equalsIgnoreCase("parameter") || pageName.equalsIgnoreCase("param"))
                    {
                        // set parameter value
                        StringMap parameterPage = context.getStackFrame().getParameterPage();

                        if (oLog.isDebugEnabled())
                        {
                            String priorValue = parameterPage.getString(propertyName);
                            oLog.debug("setting property ["+pageName+"."+propertyName+"] to ["+propertyValue+"] from ["+priorValue+"]");
                        }

                        parameterPage.putString(propertyName, propertyValue);
                    }
                    else
                    {
                        // set property value
                        ClipboardPage page = context.findPage(pageName);
                        if (page != null)
                        {
                            ClipboardProperty property = page.getProperty(propertyName);

                            if (property != null)
                            {
                                if (oLog.isDebugEnabled())
                                {
                                    String priorValue = property.getStringValue();
                                    oLog.debug("setting property ["+pageName+"."+propertyName+"] to ["+propertyValue+"] from ["+priorValue+"]");
                                }

                                // A missing page or property is only logged at info level and the
                                // command is otherwise ignored; no reply is sent for command 2.
                                property.setValue(propertyValue);
                            }
                            else
                            {
                                // property not found
                                if (oLog.isInfoEnabled())
                                {
                                    oLog.info(propertyName + " not found on page " + pageName + " during a property set command.");
                                }
                            }
                        }
                        else
                        {
                            // page not found
                            if (oLog.isInfoEnabled())
                            {
                                oLog.info(pageName + " page not found during a property set command.");
                            }
                        }
                    }
                }
                else if (command.getCommand() == 3)
                {
                    //=======================================================
                    // GetPage Command Handler (command 3)
                    //=======================================================
                    String pageName = command.getParm1();

                    ClipboardPage page = context.findPage(pageName);
                    TracerCommandQueue replyToQueue = command.getReplyToQueue();

                    if (page != null)
                    {
                        // create a command and put it in the response queue
                        TraceCommand response = new TraceCommand(3);

                        // place the page into an XML parm with the proper embedding
                        StringBuffer buffer = new StringBuffer(512);
                        // The page XML is embedded in an element named after the requested page
                        // name.
                        XMLUtils.simpleEmbedElements(buffer, pageName, TraceEventBase.getPageXML(page,mSettings.isExpandJavaPage()));

                        // load the parm and place response in the queue
                        response.setParm1(buffer.toString());
                        replyToQueue.putCommand(response);
                    } else {
                        // send an empty XML document as the page data.
                        TraceCommand response = new TraceCommand(3);

                        // load the parm and place response in the queue
                        response.setParm1("<pagedata></pagedata>");
                        replyToQueue.putCommand(response);
                    }
                }
            }
            else
            {
                // idle thread
                onIdle(currentState);
            }
        }
    }

    /**
     * Processes idle time while suspended.
     */
    private void onIdle(TracerSessionState currentState)
    {
        // auto unsuspend once a suspended wait has expired
        if (currentState.isSuspended() && currentState.isWaitExpired())
        {
            currentState.clearSuspended();
        }
    }

    /**
     * Tracing is enabled while a client is connected or a background watch is active.
     *
     * @return True, if tracing is permitted
     */
    private boolean isTracingEnabled()
    {
        if (!clientConnected && !backgroundWatch)
        {
            return false;
        }

        return true;
    }

    private ClipboardPage getPalStats(Executable ex)
    {
        // The PAL is taken from the first executable seen and cached for the life of the session;
        // later calls use that PAL even for other executables.
        if(pal == null) {
            pal = ex.getPAL();
        }
        return pal.getStats();
    }

    /**
     * Returns the trace message of the next queued event, or null if there is none.
     * The message is also written to the event file when serialization is enabled.
     */
    public StringBuffer getEventMessage()
    {
        TraceEventBase event = eventQueue.getEvent();

        if (event == null)
        {
            return null;
        }

        // allocate space for the message
        // stringbuffer will grow as large as it needs to be.
        StringBuffer eventMessage = new StringBuffer(16384);
        // The message is built before the file write, so a file write failure never affects what
        // is returned.
        eventMessage.append(event.getTraceMessage());

        if(eventWriter != null) {
            try {
                eventWriter.write(eventMessage.toString());
                eventWriter.flush();
            }
            catch(IOException ioe) {
                oLog.warn("unable to write trace event to file", ioe);
            }
         }

         return eventMessage;
    }

    /**
     * Get eventQueueDepth for currently connected client
     *
     * @return integer event queue size
     */
    public int getEventQueueDepth()
    {
        return eventQueue.getDepth();
    }

    public long getApproximateEventQueueSize() {
        return eventQueue.approximateSize;
    }

    public boolean isDisableEngineEvents() {
        return eventQueue.isDisabled();
    }

    public void disableEngineEvents() {
        eventQueue.disable();
    }

    public boolean isEventQueueEmpty() {
        return eventQueue.isEmpty();
    }
}
