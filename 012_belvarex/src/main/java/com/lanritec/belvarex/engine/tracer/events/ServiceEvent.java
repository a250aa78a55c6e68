package com.lanritec.belvarex.engine.tracer.events;

import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.List;
import java.util.Map;

/**
 * Static helpers that log service start and end and inbound and outbound data mapping as tracer
 * events; the mapping events use the mapping event type but are gated by the services type.
 */
public class ServiceEvent extends TraceEventBase {
    public final static String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: ServiceEvent.java,v 1.3 2006/04/26 21:11:03 devuser Exp $");

    private final static LogHelper oLog = new LogHelper(ServiceEvent.class);

    /** Event type name. */
    public static final String EVENT_TYPE_SERVICES = "Services";

    /** Log event item. */
    public static final String EVENT_NAME_SERVICE_BEGIN = "Service Start";

    /** Log event item. */
    public static final String EVENT_NAME_SERVICE_END = "Service End";

    public static final String EVENT_NAME_MAPPING_BEGIN = "Mapping Begin";

    public static final String EVENT_NAME_MAPPING_END = "Mapping End";

    public static final String EVENT_TYPE_MAPPING = "Service Mapping";

    /**
     * Private constructor to force the use of log
     */
    private ServiceEvent() {
    }

    /**
     * Log the start of a service, including the XML of the service rule.
     * 
     * @param theSession TracerSession
     * @param aServiceRule com.lanritec.belvarex.pub.clipboard.ClipboardPage
     */
    public static void logServiceBegin(TracerSession theSession, ClipboardPage aServiceRule) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            // Only the session is checked for null; a null service rule fails on the next line.
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_SERVICES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_SERVICE_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setOptionalPropertiesDescription("Service Rule");
        // The rule page XML has its header and root element stripped before it is shown as the
        // optional content.
        eventRecord.setOptionalPropertiesContent(XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(aServiceRule
                .getXML((byte) 42, true))));

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of a service with its success or failure status.
     * 
     * @param theSession TracerSession
     * @param aServiceRule ClipboardPage the page holding information about the service rule
     * @param aStatusValue boolean true if the service succeeded
     */
    public static void logServiceEnd(TracerSession theSession, ClipboardPage aServiceRule, boolean aStatusValue) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_SERVICES);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_SERVICE_END);

        // Only the status is recorded; this end event has no step method or page.
        eventRecord.setStepStatusTextInfo(aStatusValue ? "Success" : "Failure", "");
        // Set the event key
        eventRecord.setEventKey(insKey);

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the start of inbound data mapping, with the request headers, properties and parameters.
     */
    public static void logInboundDataMappingBegin(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage, ParameterPage aParameterPage, Map aHeaders, Map aProperties, List aParameters) {
        // The record is built only after both early returns.
        ServiceEvent eventRecord = null;
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            // Traceability is checked with the services type even though the record gets the
            // mapping type.
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);

        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Inbound Map Begin");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());
        eventRecord.setParameterPage(aParameterPage);

        // The pooled buffer is handed back to the factory by the exchange call below, so it must
        // not be used afterwards.
        StringBuffer dataBuf = StringBufferFactory.acquire(1024);

        XMLUtils.simpleEmbedElements(dataBuf, "requestheaders", eventRecord.mapToXml(aHeaders));

        XMLUtils.simpleEmbedElements(dataBuf, "requestproperties", eventRecord.mapToXml(aProperties));

        // Headers and properties are maps and parameters a list, each wrapped in its own element,
        // in this order.
        XMLUtils.simpleEmbedElements(dataBuf, "requestparameters", eventRecord.listToXml(aParameters));

        eventRecord.setOptionalPropertiesDescription("Request Data");
        eventRecord.setOptionalPropertiesContent(StringBufferFactory.exchangeForString(dataBuf));

        theSession.logTraceEvent(eventRecord);

    }

    /**
     * Log the start of inbound data mapping.
     */
    public static void logInboundDataMappingBegin(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage, ParameterPage aParameterPage) {
        ServiceEvent eventRecord = null;
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);

        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Inbound Map Begin");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());
        eventRecord.setParameterPage(aParameterPage);

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of inbound data mapping with the given status.
     */
    public static void logInboundDataMappingEnd(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage, ParameterPage aParameterPage, String aStatus) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_END);

        // The caller supplies the status text as is, without a Success or Failure mapping.
        eventRecord.setStepStatusTextInfo(aStatus, "");
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Inbound Map End");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());
        eventRecord.setParameterPage(aParameterPage);

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the start of outbound data mapping.
     * 
     * @param theSession TracerSession
     * @param aServiceRule ClipboardPage the page holding information about the service rule
     * @param aServicePage ClipboardPage the service page being mapped from
     */
    public static void logOutboundDataMappingBegin(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_BEGIN);
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Outbound Map Begin");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of outbound data mapping, with the response conditions, headers, properties and parameters.
     */
    public static void logOutboundDataMappingEnd(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage, ClipboardPage aConditionPage, String aStatus, Map aHeaders, Map aProperties,
            List aParameters) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_END);

        eventRecord.setStepStatusTextInfo(aStatus, "");
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Outbound Map End");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());

        StringBuffer dataBuf = StringBufferFactory.acquire(1024);

        // Response conditions are added only when a condition page is given; the headers,
        // properties and parameters always are.
        if (aConditionPage != null) {
            XMLUtils.simpleEmbedElements(
                    dataBuf,
                    "responseconditions",
                    XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(aConditionPage
                            .getXML((byte) 42, true))));
        }

        XMLUtils.simpleEmbedElements(dataBuf, "responseheaders", eventRecord.mapToXml(aHeaders));

        XMLUtils.simpleEmbedElements(dataBuf, "responseproperties", eventRecord.mapToXml(aProperties));

        XMLUtils.simpleEmbedElements(dataBuf, "responseparameters", eventRecord.listToXml(aParameters));

        eventRecord.setOptionalPropertiesDescription("Response Data");
        eventRecord.setOptionalPropertiesContent(StringBufferFactory.exchangeForString(dataBuf));

        theSession.logTraceEvent(eventRecord);
    }

    /**
     * Log the end of outbound data mapping, with the XML of the response conditions page.
     */
    public static void logOutboundDataMappingEnd(TracerSession theSession, ClipboardPage aServiceRule,
            ClipboardPage aServicePage, ClipboardPage aConditionPage, String aStatus) {
        // Some necessary conditions to meet before we do anything
        if (theSession == null) {
            return;
        }

        // Get the target rule info
        String ruleSet = aServiceRule.getString("pyRuleSet");

        // Return if this event cannot be traced
        if (theSession.isEventTraceable(EVENT_TYPE_SERVICES, ruleSet) == false) {
            return;
        }

        // Get the target rule info
        String insKey = aServiceRule.getString("pzInsKey");

        ServiceEvent eventRecord = new ServiceEvent();
        eventRecord.setEventType(EVENT_TYPE_MAPPING);
        // Set the event name
        eventRecord.setEventName(EVENT_NAME_MAPPING_END);

        eventRecord.setStepStatusTextInfo(aStatus, "");
        // Set the event key
        eventRecord.setEventKey(insKey);

        eventRecord.setStepMethod("Outbound Map End");
        eventRecord.setPrimaryPage(aServicePage);
        eventRecord.setStepPageName(aServicePage == null ? null : aServicePage.getName());
        // The description is set even when there is no condition page, leaving the content empty.
        eventRecord.setOptionalPropertiesDescription("Response Conditions Page");

        if (aConditionPage != null) {
            eventRecord.setOptionalPropertiesContent(XMLUtils.simpleStripRoot(XMLUtils
                    .simpleStripHeader(aConditionPage.getXML((byte) 42, true))));
        }

        theSession.logTraceEvent(eventRecord);
    }
}
