/*
 * Fills one trace event record, through setters inherited from TraceEventBaseImpl, from the
 * current state of an executable. The record holds the thread name, rule info, event type and
 * name, step page, parameter page and activity name. One main constructor takes local variables
 * and a rule in use. The other takes an explicit status, stack trace flag, event key, step method,
 * page choice and optional properties. The key-only constructor delegates to the first main
 * constructor. Each main constructor hands the settings and the executable's thread to the base
 * class before reading anything else. Both dereference the executable, its thread, its stack frame
 * and the settings without a null check.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.monitor.internal.tracer.events.TraceEventBaseImpl;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;

/**
 * A  TraceEvent represents an event that occurs during the execution of a PRPC Activity.
 */
public class TraceEvent extends TraceEventBaseImpl
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TraceEvent.java,v 1.33 2006/06/06 19:45:35 devuser2 Exp $");
    private static final LogHelper oLog = new LogHelper(TraceEvent.class);

    public final static String EVENT_UNKNOWN        = "Unknown";
    public final static String EVENT_ACTIVITY_BEGIN = "Activity Begin";
    public final static String EVENT_ACTIVITY_END   = "Activity End";
    public final static String EVENT_STEP_BEGIN     = "Step Begin";
    public final static String EVENT_STEP_END       = "Step End";
    public final static String EVENT_WHEN_BEGIN     = "When Begin";
    public final static String EVENT_WHEN_END       = "When End";
    public final static String EVENT_MODEL_BEGIN    = "Model Begin";
    public final static String EVENT_MODEL_END      = "Model End";
    public final static String EVENT_EXCEPTION      = "Exception";
    public final static String EVENT_ACCESS_DENIED  = "Access Denied";

    
    public TraceEvent()
    {
    }

    /**
     * This constructor should only be used for the step begin/end events and enable us to
     * relieve a lot of repeated code for those implementations.
     */
    /**
     * An event that names no rule in use but a key of its own (the class of a denied access, say).
     */
    public TraceEvent(IExecutable executable,
                      int aActivityNumber,
                      String aEventType,
                      String aEventKey,
                      TracerSettings aSettings)
    {
        // Delegates with null local variables and a null rule, so the delegated constructor sets
        // no key. The key passed in is therefore applied here, after the delegated constructor
        // returns.
        this(executable, aActivityNumber, aEventType, null, null, aSettings);
        setEventKey( aEventKey );
    }

    public TraceEvent(IExecutable executable,
                      int aActivityNumber,
                      String aEventType,
                      StringMap aLocalVars,
                      RuleTraceInfo aRuleInUse,
                      TracerSettings aSettings)
    {
        super(aSettings, executable.getThread());
        boolean abbreviatedEvents = aSettings.isAbbreviateEvents();
                          
        // prepared the thread name
        ClipboardPage threadPage = executable.getThread().getThreadPage();
        if( threadPage != null )
        {
            // When the thread has no thread page, the thread name is not set here.
            setThreadName(threadPage.getString( "pxThreadName" ));
        }
            
        // The number is stored as decimal text; for example, 12 becomes "12".
        setActivityNumber( Integer.toString( aActivityNumber ) );
        setRuleTraceInfo( aRuleInUse );
        if( aRuleInUse != null )
        {
            // The event key comes from the rule's instance key only when a rule is given.
            setEventKey( aRuleInUse.getInsKey() );
        }
        setLocalVariableContent( aLocalVars );
        setEventType(aEventType);
        // In this constructor the event name always equals the event type.
        setEventName(aEventType);
            
        // page
        ClipboardPage page = executable.getStepPage();
        // The step page is preferred, and the executable's primary page is used only when there is
        // no step page.
        if( page == null )
        {
           page = executable.getPrimaryPage();
        }
        if( page != null )
        {
           String pageName = page.getReference();
           // An empty page reference is recorded as "=unnamed=" so the event still shows a page
           // name.
           if (pageName.length() < 1)
           {
              pageName = "=unnamed=";
              setStepPageName(pageName);
           }
           else
           {
              setStepPageName(pageName);
           }
        }
        // Called even when both pages are null, in which case null is passed on.
        setPrimaryPageData(page);

        // parameters
        StringMap parameterPage = executable.getStackFrame().getParameterPage();
        if( parameterPage != null )
        {
            setParameterPage( parameterPage );
            // The activity name is read from the parameter page's "pyActivity" entry.
            setActivityName( parameterPage.getString("pyActivity") );
        }
    }

    public TraceEvent( IExecutable      aExecutable, 
                       TracerSessionState aState,
                       String           aEventType, 
                       String           aEventName,
                       String           aStatus,
                       String           aClassInstanceName,
                       String           aStepMethodName,
                       boolean          aStackTrace,
                       ClipboardPage    aPrimaryPage,
                       boolean          aConsiderPassedPrimaryPage,
                       StringMap        aParameterPage,
                       StringMap        aOptionalProperties,
                       RuleTraceInfo    aRuleInUse,
                       TracerSettings   aSettings)
    {
        super(aSettings, aExecutable.getThread());
        boolean abbreviatedEvents = aSettings.isAbbreviateEvents();
        
        // Only this constructor records a session state.
        setSessionState(aState);
        setRuleTraceInfo(aRuleInUse);

        // prepare the thread name
        ClipboardPage threadPage = aExecutable.getThread().getThreadPage();
        if( threadPage != null )
        {
            setThreadName(threadPage.getString( "pxThreadName" ));
        }

        // prepare remaining properties
        if(aEventType != null && !aEventType.trim().equals(""))
        {
            setEventType(aEventType);
        }
        else
        {
            // A null, empty or all-blank type is recorded as EVENT_UNKNOWN.
            setEventType(EVENT_UNKNOWN);
        }
            
        if(aEventName != null && !aEventName.trim().equals(""))
        {
            setEventName(aEventName);
        }
        else
        {
            // This falls back to the aEventType argument as it was passed, not to EVENT_UNKNOWN. A
            // blank type therefore leaves the name blank as well.
            setEventName(aEventType);
        }
            
        if(aStatus != null && !aStatus.trim().equals(""))
        {                
            // The status text is XML-encoded and passed with an empty second argument. Without a
            // status, the executable's own step status is used instead.
            setStepStatusTextInfo(XMLUtils.encodeString(aStatus), "");
        }
        else {
            setStepStatus(aExecutable.getStepStatus());
        }
            
        if(aStackTrace){
            if (abbreviatedEvents)
            {
                // With abbreviated events set, fixed placeholder text replaces the stack trace,
                // and no trace is captured.
                setStackTrace("stack trace pruned");
            }
            else
            {
                // The trace is that of the constructing thread at this moment, XML-encoded.
                setStackTrace(XMLUtils.encodeString(StackTrace.getStackTrace()));
            }
        }
                
        // set the custom class name
        if(aClassInstanceName != null){
            // This is the only place this constructor sets the event key, so with a null class
            // instance name and a rule, no key is set here.
            setEventKey(XMLUtils.encodeString(aClassInstanceName));
        }
        
        // set the step method name
        if(aStepMethodName != null){
            setStepMethod(XMLUtils.encodeString(aStepMethodName));
        }                
        
        // page: the passed page is taken as it is when the caller asks so; otherwise, without one,
        // the step page and then the executable's primary page stand in for it.
        ClipboardPage page = aPrimaryPage;
        if( page == null && !aConsiderPassedPrimaryPage )
        {
           // For example, with a null page and a false flag, the step page is used. If that is
           // also null, the primary page is used.
           page = aExecutable.getStepPage();
           if( page == null )
           {
              page = aExecutable.getPrimaryPage();
           }
        }
        setPrimaryPageData(page);

        // parameters
        StringMap parameterPage;
        if( aParameterPage != null )
        {
           parameterPage = aParameterPage;
        }
        else
        {
           // The stack frame's parameter page is consulted only when no parameter page was passed.
           parameterPage = aExecutable.getStackFrame().getParameterPage();
        }
        if( parameterPage != null )
        {
            setParameterPage( parameterPage );
            setActivityName( parameterPage.getString("pyActivity") );
        }
        
        // optional props
        if(aOptionalProperties != null){
            if (abbreviatedEvents)
            {
                // With abbreviated events set, a fixed message replaces the properties. With a
                // null map, nothing is set.
                setOptionalPropertiesContent("<message>pruned optional properties</message>");
            }
            else
            {
                // The map is converted by the inherited mapToXml.
                setOptionalPropertiesContent(mapToXml(aOptionalProperties));
            }
        }
    }

}
