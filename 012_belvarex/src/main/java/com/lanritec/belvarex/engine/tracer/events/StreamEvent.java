package com.lanritec.belvarex.engine.tracer.events;

import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An Event showing stream operations:
 * <ul>
 * <li>Stream Begin
 * <li>Stream End
 * </ul>
 */
public class StreamEvent extends TraceEventBase {
    /**
     * Logs stream rule begin and end events using the rule set and key the caller passes, not read
     * from a rule page.
     */
    public final static String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: StreamEvent.java,v 1.2 2006/04/26 21:11:03 devuser Exp $");

    private final static LogHelper oLog = new LogHelper(StreamEvent.class);

    /** Event type name. */
    public static final String EVENT_TYPE_STREAMRULES = "Stream Rules";

    /**
     * Private constructor to force the use of log
     */
    private StreamEvent() {
    }

    /**
     * Log a stream rules begin event.
     */
    public static void logStreamBegin(TracerSession theSession, String aRuleSet, String aInsKey, Executable exec) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            // Only the session is checked; a null executable fails once the event is traceable.
            return;
        }

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_STREAMRULES, aRuleSet) == false) {
            return;
        }

        StreamEvent eventRecord = new StreamEvent();
        eventRecord.setEventType(EVENT_TYPE_STREAMRULES);
        // Set the event name
        eventRecord.setEventName(EVENT_TYPE_STREAMRULES);
        // Set the event key
        eventRecord.setEventKey(aInsKey);

        ClipboardPage primary = exec.getPrimaryPage();
        eventRecord.setPrimaryPage(primary);
        // The primary page may be null; the step page name is then null too.
        eventRecord.setStepPageName(primary == null ? null : primary.getName());
        eventRecord.setParameterPage(exec.getParameterPage());

        eventRecord.setStepMethod("Stream Begin");

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log a stream rules end event.
     */
    public static void logStreamEnd(TracerSession theSession, String aRuleSet, String aInsKey, Executable exec) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_STREAMRULES, aRuleSet) == false) {
            return;
        }

        StreamEvent eventRecord = new StreamEvent();
        eventRecord.setEventType(EVENT_TYPE_STREAMRULES);
        // Set the event name
        eventRecord.setEventName(EVENT_TYPE_STREAMRULES);
        // Set the event key
        eventRecord.setEventKey(aInsKey);

        ClipboardPage primary = exec.getPrimaryPage();
        eventRecord.setPrimaryPage(primary);
        // Same fields as the begin event, read from the executable at the time of the end call.
        eventRecord.setStepPageName(primary == null ? null : primary.getName());
        eventRecord.setParameterPage(exec.getParameterPage());

        eventRecord.setStepMethod("Stream End");

        theSession.logTraceEvent(eventRecord);
    }
}
