package com.lanritec.belvarex.engine.tracer.events;

import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An Event showing parsing operations:
 * <ul>
 * <li>Parse Start of a delimited or XML parse
 * <li>Parse End of a delimited or XML parse
 * </ul>
 */
public class ParseEvent extends TraceEventBase {
    public final static String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: ParseEvent.java,v 1.2 2006/04/26 21:11:03 devuser Exp $");

    private final static LogHelper oLog = new LogHelper(ParseEvent.class);

    /** Event type name. */
    public static final String EVENT_TYPE_PARSERULES = "Parse Rules";

    /** Parse start log event. */
    public static final String EVENT_NAME_PARSE_BEGIN = "Parse Start";

    /** Parse end log event. */
    public static final String EVENT_NAME_PARSE_END = "Parse End";

    /**
     * Not used by the methods in this class.
     */
    public static final String EVENT_TYPE_MAPPING = "Service Mapping";

    /**
     * Private constructor to force the use of log
     */
    private ParseEvent() {
    }

    /**
     * Log the beginning of an delimited parse.
     * 
     * @param theSession TracerSession
     * @param aRulePage com.lanritec.belvarex.pub.clipboard.ClipboardPage
     * @param aParsePage com.lanritec.belvarex.pub.clipboard.ClipboardPage
     */
    public static void logParseDelimitedBegin(TracerSession theSession, ClipboardPage aRulePage,
            ClipboardPage aParsePage) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null || aRulePage == null) {
            // A null session or rule page means nothing is logged; a null parse page is still
            // allowed.
            return;
        }

        // Get the target rule info
        String ruleSet = aRulePage.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_PARSERULES, ruleSet) == false) {
            // Tracing is checked per rule set before the rule key is read or a record is built, so
            // untraced events cost little.
            return;
        }

        // Get the target rule info
        String insKey = aRulePage.getString("pzInsKey");

        ParseEvent eventRecord = new ParseEvent();
        eventRecord.setEventType(EVENT_TYPE_PARSERULES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_PARSE_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        // The step method text is what tells a delimited parse apart from an XML parse, since both
        // share the event type and names.
        eventRecord.setStepMethod("Parse Delimited Begin");
        eventRecord.setPrimaryPage(aParsePage);
        // A null parse page gives a null step page name instead of failing.
        eventRecord.setStepPageName(aParsePage == null ? null : aParsePage.getName());

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of an delimited parse.
     * 
     * @param theSession TracerSession
     * @param aRulePage ClipboardPage the page holding information about the rule
     * @param aParsePage ClipboardPage the context page to be parsed into
     * @param aThrowable the Throwable containing, if there was an exception thrown
     */
    public static void logParseDelimitedEnd(TracerSession theSession, ClipboardPage aRulePage,
            ClipboardPage aParsePage, Throwable aThrowable) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null || aRulePage == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aRulePage.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_PARSERULES, ruleSet) == false) {
            // A begin event may be logged without its end, or the reverse, if tracing changes
            // between the two calls.
            return;
        }

        // Get the target rule info
        String insKey = aRulePage.getString("pzInsKey");

        ParseEvent eventRecord = new ParseEvent();
        eventRecord.setEventType(EVENT_TYPE_PARSERULES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_PARSE_END);
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Parse Delimited End");
        eventRecord.setPrimaryPage(aParsePage);
        eventRecord.setStepPageName(aParsePage == null ? null : aParsePage.getName());

        // With a throwable the status is "Failure" with its message and the throwable is attached;
        // without one it is "Success" with empty text.
        if (aThrowable != null) {
            eventRecord.setStepStatusTextInfo("Failure", aThrowable.getMessage());
            eventRecord.setException(aThrowable);
        } else {
            eventRecord.setStepStatusTextInfo("Success", "");
        }

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the beginning of an Java XML parse.
     * 
     * @param theSession TracerSession
     * @param aRulePage com.lanritec.belvarex.pub.clipboard.ClipboardPage
     * @param aParsePage com.lanritec.belvarex.pub.clipboard.ClipboardPage
     */
    public static void logParseXMLBegin(TracerSession theSession, ClipboardPage aRulePage, ClipboardPage aParsePage) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null || aRulePage == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aRulePage.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_PARSERULES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aRulePage.getString("pzInsKey");

        ParseEvent eventRecord = new ParseEvent();
        eventRecord.setEventType(EVENT_TYPE_PARSERULES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_PARSE_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        // Same as the delimited begin except for this step method text.
        eventRecord.setStepMethod("Parse XML Begin");
        eventRecord.setPrimaryPage(aParsePage);
        eventRecord.setStepPageName(aParsePage == null ? null : aParsePage.getName());

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of an java XML parse.
     * 
     * @param theSession TracerSession
     * @param aRulePage com.lanritec.belvarex.pub.clipboard.ClipboardPage
     * @param aParsePage ClipboardPage the context of the parse
     * @param aThrowable Throwable the exception which occurred durring the parse
     */
    public static void logParseXMLEnd(TracerSession theSession, ClipboardPage aRulePage, ClipboardPage aParsePage,
            Throwable aThrowable) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null || aRulePage == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aRulePage.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_PARSERULES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aRulePage.getString("pzInsKey");

        ParseEvent eventRecord = new ParseEvent();
        eventRecord.setEventType(EVENT_TYPE_PARSERULES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_PARSE_END);
        // Set the event key
        eventRecord.setEventKey(insKey);

        // Same as the delimited end except for this step method text.
        eventRecord.setStepMethod("Parse XML End");
        eventRecord.setPrimaryPage(aParsePage);
        eventRecord.setStepPageName(aParsePage == null ? null : aParsePage.getName());

        if (aThrowable != null) {
            eventRecord.setStepStatusTextInfo("Failure", aThrowable.getMessage());
            eventRecord.setException(aThrowable);
        } else {
            eventRecord.setStepStatusTextInfo("Success", "");
        }

        theSession.logTraceEvent(eventRecord);
    }
}
