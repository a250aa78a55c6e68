/*
 * Builds and records tracer events for a service call: the start and end of the service, inbound
 * and outbound data mapping, and the serialized request and response messages. Callers use the
 * shared instance from getInstance. Each log method builds a fresh event from the session's
 * settings and the given thread, fills in the type, name, key, step and optional content, and
 * passes it to TracerSession.logTraceEvent. Most methods first ask the session whether the service
 * rule's ruleset is traceable; mapping events are gated by the "Services" setting although they
 * are logged under "Service Mapping". Message events instead take their type from a static map
 * keyed by the upper-cased service type, and each older overload without a thread argument
 * forwards with a null thread.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.ServiceEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements an Service event
 */

public class ServiceEventImpl extends TraceEventBaseImpl implements ServiceEvent
{
  private static final long serialVersionUID = 4263675009800358782L;
  
  private static final String VERSION = ModuleVersion.register("$Id: ServiceEventImpl.java 85276 2014-03-26 14:15:06Z ChrisTaylor $");

  private static final LogHelper oLog =
    new LogHelper(ServiceEventImpl.class);
  
  // Service Types

  public static final String SERVICE_TYPE_SOAP = "SOAP";
  /**
   * These constants are the keys of ServiceEventTypes. Lookups upper-case the caller's type first,
   * so the keys must stay upper case.
   */
  public static final String SERVICE_TYPE_SAP = "SAP";
  public static final String SERVICE_TYPE_DOTNET = "DOTNET";

  // Service Event Types that go with those service types

  public static final String EVENT_TYPE_SOAP_MESSAGES = "SOAP Messages";

  /**
   * These step names are used as-is for every registered service type, SAP and DOTNET included.
   */
  public static final String EVENT_STEP_SOAP_REQUEST = "SOAP Request Message";
  public static final String EVENT_STEP_SOAP_RESPONSE = "SOAP Response Message";
  
  // Map of service types to service event types.
  
  private static HashMap<String, String> ServiceEventTypes = new HashMap<String, String>();

  /**
   * Every registered service type maps to the same event type, "SOAP Messages". For a type missing
   * here, getServiceEventType returns null, and logServiceRequest then logs nothing and returns
   * false.
   */
  static
  {
    ServiceEventTypes.put(SERVICE_TYPE_SOAP, EVENT_TYPE_SOAP_MESSAGES);
    ServiceEventTypes.put(SERVICE_TYPE_SAP, EVENT_TYPE_SOAP_MESSAGES);
    ServiceEventTypes.put(SERVICE_TYPE_DOTNET, EVENT_TYPE_SOAP_MESSAGES);
  }
  
  /**
   * Given a service type such as SOAP, return the appropriate Event Type
   * to use when tracing this Service Type.
   * 
   * Returns null if the service type is not registered.
   */
  private static String getServiceEventType(String aServiceType)
  {
    // Only the caller's value is upper-cased: "soap" becomes "SOAP" and yields "SOAP Messages",
    // while "REST" yields null. aServiceType must be non-null, because toUpperCase is called on it
    // directly.
    return ServiceEventTypes.get(aServiceType.toUpperCase());
  }

  /**
   * Constructor
   */
  private ServiceEventImpl() 
  {
  	super();
  }
  
  private ServiceEventImpl(TracerSession aSession, PRThread aThread) 
  {
  	// The thread goes to the base class together with the session's settings; the deprecated
  	// overloads pass null here.
  	super(aSession.getSettings(), aThread);
  }
  
  /**
   * This instance is built with the no-argument constructor, so it carries no session settings. It
   * only serves as the receiver for the log methods, each of which builds its own event.
   */
  private final static ServiceEvent gInstance = new ServiceEventImpl();

  /**
   * Get static instance of this factory
   */
  public final static ServiceEvent getInstance()
  {
  	return gInstance;
  }
  
  /**
   * Log service request
   * 
   * @param aSession        tracer session to which we will log
   * @param aServiceRule    rule of service
   * @param aServiceType    kind of service (e.g. "SOAP")
   * @param aServiceRequest the service request serialized to a string
   * @return true if the request is being traced, false if not.
   */
  public boolean logServiceRequest(TracerSession aSession, 
  		                             ClipboardPage aServiceRule, 
  		                             String        aServiceType,
  		                             String        aServiceRequest,
                                   PRThread aThread)
  
  {
  	// This flag stays false unless an event is actually handed to the session, so callers learn
  	// whether this request is being traced.
  	boolean tracingRequest = false;
  	if (aSession != null)
  	{
      // aServiceRule must be non-null whenever aSession is, since its ruleset is read before any
      // other check.
      String ruleSet = aServiceRule.getString("pyRuleSet");
      String serviceEventType = getServiceEventType(aServiceType);
      
      // The service event type may be null if we haven't registered that service type 
      // in our Service Event Types map above.  If there is a valid service event type then 
      // log it once we determine the service is traceable for that kind of service.
      
      if (serviceEventType != null && aSession.isEventTraceable(serviceEventType, ruleSet))
      {
        // The event is built only after both checks pass, so an untraced request costs just one
        // map lookup and one isEventTraceable call.
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        // The type and the name are both the mapped event type, for example "SOAP Messages" for a
        // SOAP, SAP or DOTNET service.
        event.setEventType (serviceEventType);
        event.setEventName (serviceEventType);
        
        // Step.
        event.setStepMethod(EVENT_STEP_SOAP_REQUEST);
        
        // Put the serialize service request into the optional properties.
        StringMap hm = new HashStringMap();
        // The message text is stored under the key "SOAP Message" whatever the service type. The
        // step name given to setStepMethod is also passed along with the map.
        hm.put("SOAP Message", aServiceRequest);
        event.setOptionalProperties(hm, EVENT_STEP_SOAP_REQUEST);
        
        // Done
        aSession.logTraceEvent(event);
        tracingRequest = true;
      }
  	}
  	return tracingRequest;
  }
  
  /**
   * Log service request
   * 
   * @deprecated Please call {@link #logServiceRequest(TracerSession, ClipboardPage, String, String, PRThread)}
   */
  public boolean logServiceRequest(TracerSession aSession, 
                                   ClipboardPage aServiceRule, 
                                   String        aServiceType,
                                   String        aServiceRequest)
  
  {
    // Forwards with a null thread and returns the same traced flag.
    return this.logServiceRequest(aSession, aServiceRule, aServiceType, aServiceRequest, null);
  }

  /**
   * Log service response
   */
  public void logServiceResponse(TracerSession aSession, 
                                 ClipboardPage aServiceRule, 
                                 String        aServiceType,
                                 String        aServiceResponse, PRThread aThread)
  {
  	if (aSession != null)
  	{
      ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
      String serviceEventType = getServiceEventType(aServiceType);
      event.setEventType (serviceEventType);
      event.setEventName (serviceEventType);

      // Step.
      event.setStepMethod(EVENT_STEP_SOAP_RESPONSE);
      
      // Default an unset interaction to 1.
      if (event.mInteraction == -1)
      {
        event.mInteraction = 1;
      }
      
      // Put the serialize service response into the optional properties.
      StringMap hm = new HashStringMap();
      // The response uses the same key as the request message, so both traces present their
      // payload under one name.
      hm.put("SOAP Message", aServiceResponse);
      event.setOptionalProperties(hm, EVENT_STEP_SOAP_RESPONSE);
      
      // Done
      aSession.logTraceEvent(event);
  	}
  }

  /**
   * Log service response
   * 
   * @deprecated Please call {@link #logServiceResponse(TracerSession, ClipboardPage, String, String, PRThread)}
   */
  public void logServiceResponse(TracerSession aSession, 
                                 ClipboardPage aServiceRule, 
                                 String        aServiceType,
                                 String        aServiceResponse)
  {
    // Forwards with a null thread when the session is non-null.
    if (aSession != null) logServiceResponse(aSession, aServiceRule, aServiceType, aServiceResponse, null);
  }
  
  /**
   * Log service begin
   */
  public void logServiceBegin(TracerSession aSession, ClipboardPage aServiceRule, PRThread aThread)
  {
  	if (aSession != null)
  	{
      // aServiceRule must be non-null whenever aSession is, because its ruleset is read first.
      String ruleSet = aServiceRule.getString("pyRuleSet");

      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Services");
        event.setEventName ("Service Start");
        event.setEventKey(serviceInsKey);
        // The description labels the optional content. That content is the service rule page
        // rendered to XML, with its header stripped first and then its root element.
        event.setOptionalPropertiesDescription("Service Rule");
        
        // Log the service rule as an XML snapshot.
        event.setOptionalPropertiesContent(XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(aServiceRule.getXML((byte) 42, true))));
        
        // Done.
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log service begin
   * 
   * @deprecated Please call {@link #logServiceBegin(TracerSession, ClipboardPage, PRThread)}
   */
  public void logServiceBegin(TracerSession aSession, ClipboardPage aServiceRule)
  {
    this.logServiceBegin(aSession, aServiceRule, null);
  }
  
  /**
   * Log service end
   */
  public void logServiceEnd(TracerSession aSession, ClipboardPage aServiceRule, boolean aStatusValue, PRThread aThread)
  {
    if (aSession != null)
    {
      String ruleSet = aServiceRule.getString("pyRuleSet");

      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Services");
        event.setEventName ("Service End");
        // true records Success and false records Failure, both with empty text. Unlike the mapping
        // end methods, this one sets no step method.
        event.setStepStatusTextInfo(aStatusValue ? "Success" : "Failure", "");
        event.setEventKey(serviceInsKey);
  
        // Done.
        aSession.logTraceEvent(event);
      }
    }
  }

  /**
   * Log service end
   * 
   * @deprecated Please call {@link #logServiceEnd(TracerSession, ClipboardPage, boolean, PRThread)}
   */
  public void logServiceEnd(TracerSession aSession, ClipboardPage aServiceRule, boolean aStatusValue)
  {
    this.logServiceEnd(aSession, aServiceRule, aStatusValue, null);
  }

  /**
   * Log inbound mapping begin
   */
  public void logInboundDataMappingBegin(TracerSession    aSession, 
                                         ClipboardPage    aServiceRule,
                                         ClipboardPage    aServicePage,
                                         ParameterPage    aParameterPage,
                                         Map              aHeaders,
                                         Map              aProperties,
                                         List             aParameters,
                                         PRThread aThread)
  {
  	ServiceEventImpl event = null;
  	if (aSession != null)
  	{
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      // Mapping events are gated by the "Services" trace setting, yet they are logged under the
      // separate "Service Mapping" type.
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping Begin");
        event.setEventKey(serviceInsKey);

        // Step.
        event.setStepMethod("Inbound Map Begin");
        event.setPrimaryPageData(aServicePage);
        event.setParameterPage(aParameterPage);
        
        // 1024 is only the starting capacity. Three elements are added in fixed order,
        // requestheaders, requestproperties and requestparameters, each built by
        // simpleEmbedElements from a tag name and the XML that mapToXml or listToXml makes from
        // the argument. The buffer is turned into a string by exchangeForString below and is not
        // used after that.
        StringBuilder inputBuffer = StringBuilderFactory.acquire(1024);
        XMLUtils.simpleEmbedElements(inputBuffer, "requestheaders", event.mapToXml(aHeaders));
        XMLUtils.simpleEmbedElements(inputBuffer, "requestproperties", event.mapToXml(aProperties));
        XMLUtils.simpleEmbedElements(inputBuffer, "requestparameters", event.listToXml(aParameters));
        
        // "Request Data" labels the string taken from the buffer, which becomes the event's
        // optional content.
        event.setOptionalPropertiesDescription("Request Data");
        event.setOptionalPropertiesContent(StringBuilderFactory.exchangeForString(inputBuffer));
        // Done
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log inbound mapping begin
   * 
   * @deprecated Please call {@link #logInboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, Map, Map, List, PRThread)}
   */
  public void logInboundDataMappingBegin(TracerSession    aSession, 
                                         ClipboardPage    aServiceRule,
                                         ClipboardPage    aServicePage,
                                         ParameterPage    aParameterPage,
                                         Map              aHeaders,
                                         Map              aProperties,
                                         List             aParameters)
  {
    // Forwards with a null thread.
    logInboundDataMappingBegin(aSession, aServiceRule, aServicePage, aParameterPage, aHeaders, aProperties, aParameters, null);
  }
  
  /**
   * Log inbound mapping begin
   */
  public void logInboundDataMappingBegin(TracerSession    aSession, 
                                         ClipboardPage    aServiceRule,
                                         ClipboardPage    aServicePage,
                                         ParameterPage    aParameterPage, PRThread aThread)
  {
    // This overload records the same Inbound Map Begin step as the one above, but without request
    // headers, properties or parameters, so no optional content is set.
    ServiceEventImpl event = null;
    if (aSession != null)
    {
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping Begin");
        event.setEventKey(serviceInsKey);
  
        // Step.
        event.setStepMethod("Inbound Map Begin");
        event.setPrimaryPageData(aServicePage);
        event.setParameterPage(aParameterPage);
        
        // Done
        aSession.logTraceEvent(event);
      }
    }
  }

  /**
   * Log inbound mapping begin
   * 
   * @deprecated Please call {@link #logInboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, PRThread)}
   */
  public void logInboundDataMappingBegin(TracerSession    aSession, 
                                         ClipboardPage    aServiceRule,
                                         ClipboardPage    aServicePage,
                                         ParameterPage    aParameterPage)
  {
    this.logInboundDataMappingBegin(aSession, aServiceRule, aServicePage, aParameterPage, null);
  }

  /**
   * Log inbound mapping end
   */
  public void logInboundDataMappingEnd(TracerSession    aSession, 
                                       ClipboardPage    aServiceRule,
                                       ClipboardPage    aServicePage,
                                       ParameterPage    aParameterPage,
                                       String           aStatus,
                                       PRThread aThread)
  {
  	
  	if (aSession != null)
  	{
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping End");
        // aStatus is stored as given, with empty text; no Success or Failure value is derived
        // here.
        event.setStepStatusTextInfo(aStatus, "");
        event.setEventKey(serviceInsKey);

        // Step.
        event.setStepMethod("Inbound Map End");
        event.setPrimaryPageData(aServicePage);
        // Inbound end carries the parameter page; the outbound mapping methods below do not set
        // one.
        event.setParameterPage(aParameterPage);
        
        // Done
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log inbound mapping end
   * 
   * @deprecated Please call {@link #logInboundDataMappingEnd(TracerSession, ClipboardPage, ClipboardPage, ParameterPage, String, PRThread)}
   */
  public void logInboundDataMappingEnd(TracerSession    aSession, 
                                       ClipboardPage    aServiceRule,
                                       ClipboardPage    aServicePage,
                                       ParameterPage    aParameterPage,
                                       String           aStatus)
  {
    // Forwards with a null thread.
    this.logInboundDataMappingEnd(aSession, aServiceRule, aServicePage, aParameterPage, aStatus, null);
  }
  
  /**
   * Log outbound mapping begin
   */
  public void logOutboundDataMappingBegin(TracerSession    aSession, 
                                          ClipboardPage    aServiceRule,
                                          ClipboardPage    aServicePage, PRThread aThread)
  {
  	if (aSession != null)
  	{
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping Begin");
        event.setEventKey(serviceInsKey);
  
        // Step.
        event.setStepMethod("Outbound Map Begin");
        // The outbound begin event has neither a parameter page nor optional content, unlike the
        // inbound begin event with maps.
        event.setPrimaryPageData(aServicePage);
        
        // Done
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log outbound mapping begin
   * 
   * @deprecated Please call {@link #logOutboundDataMappingBegin(TracerSession, ClipboardPage, ClipboardPage, PRThread)}
   */
  public void logOutboundDataMappingBegin(TracerSession    aSession, 
                                          ClipboardPage    aServiceRule,
                                          ClipboardPage    aServicePage)
  {
    // Forwards with a null thread.
    this.logOutboundDataMappingBegin(aSession, aServiceRule, aServicePage, null);
  }

  /**
   * Log outbound mapping end
   */
  public void logOutboundDataMappingEnd(TracerSession    aSession, 
                                        ClipboardPage    aServiceRule,
                                        ClipboardPage    aServicePage,
                                        ClipboardPage    aConditionPage,
                                        String           aStatus,
                                        Map              aHeaders,
                                        Map              aProperties,
                                        List             aParameters,
                                        PRThread         aThread)
  {
  	if (aSession != null)
  	{
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping End");
        event.setStepStatusTextInfo(aStatus, "");
        event.setEventKey(serviceInsKey);

        // Step.
        event.setStepMethod("Outbound Map End");
        event.setPrimaryPageData(aServicePage);
        
        // The responseconditions element is added only when a condition page is given, rendered to
        // XML the same way as the service rule in logServiceBegin. The headers, properties and
        // parameters elements are embedded on every call, in that order, after it.
        StringBuilder inputBuffer = StringBuilderFactory.acquire(1024);
        if (aConditionPage != null) XMLUtils.simpleEmbedElements(inputBuffer, "responseconditions", XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(aConditionPage.getXML((byte) 42, true))));
        XMLUtils.simpleEmbedElements(inputBuffer, "responseheaders", event.mapToXml(aHeaders));
        XMLUtils.simpleEmbedElements(inputBuffer, "responseproperties", event.mapToXml(aProperties));
        XMLUtils.simpleEmbedElements(inputBuffer, "responseparameters", event.listToXml(aParameters));
        
        // "Response Data" labels the string taken from the buffer.
        event.setOptionalPropertiesDescription("Response Data");
        event.setOptionalPropertiesContent(StringBuilderFactory.exchangeForString(inputBuffer));

        // Done
        aSession.logTraceEvent(event);
      }
  	}
  }

  /**
   * Log outbound mapping end
   * 
   * @deprecated Please call   public void logOutboundDataMappingEnd(TracerSession aSession, ClipboardPage aServiceRule, ClipboardPage aServicePage, ClipboardPage aConditionsRule, String aStatus, Map aHeaders, Map aProperties, List aParameters, PRThread aThread)
   */
  public void logOutboundDataMappingEnd(TracerSession    aSession, 
                                        ClipboardPage    aServiceRule,
                                        ClipboardPage    aServicePage,
                                        ClipboardPage    aConditionPage,
                                        String           aStatus,
                                        Map              aHeaders,
                                        Map              aProperties,
                                        List             aParameters)
  {
    // Forwards with a null thread.
    this.logOutboundDataMappingEnd(aSession, aServiceRule, aServicePage, aConditionPage, aStatus, aHeaders, aProperties, aParameters, null);
  }
  
  /**
   * Log outbound mapping end
   */
  public void logOutboundDataMappingEnd(TracerSession    aSession, 
                                        ClipboardPage    aServiceRule,
                                        ClipboardPage    aServicePage,
                                        ClipboardPage    aConditionPage,
                                        String           aStatus, PRThread aThread)
  {
    if (aSession != null)
    {
      String ruleSet = aServiceRule.getString("pyRuleSet");
  
      if (aSession.isEventTraceable("Services", ruleSet))
      {
        String serviceInsKey = aServiceRule.getString("pzInsKey");
        
        ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
        event.setEventType ("Service Mapping");
        event.setEventName ("Mapping End");
        event.setStepStatusTextInfo(aStatus, "");
        event.setEventKey(serviceInsKey);

        // Step.
        event.setStepMethod("Outbound Map End");
        event.setPrimaryPageData(aServicePage);
        // The description is set even when no condition page is given, in which case no content
        // follows it.
        event.setOptionalPropertiesDescription("Response Conditions Page");
        
        // The content is the condition page as XML, with the header and then the root stripped, as
        // in logServiceBegin.
        if (aConditionPage != null) event.setOptionalPropertiesContent(XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(aConditionPage.getXML((byte) 42, true))));
        // Done
        aSession.logTraceEvent(event);
      }
    }
  }

  /**
   * Log outbound mapping end
   * 
   * @deprecated Please call {@link #logOutboundDataMappingEnd(TracerSession, ClipboardPage, ClipboardPage, ClipboardPage, String, PRThread)}
   */
  public void logOutboundDataMappingEnd(TracerSession    aSession, 
                                        ClipboardPage    aServiceRule,
                                        ClipboardPage    aServicePage,
                                        ClipboardPage    aConditionPage,
                                        String           aStatus)
  {
    // Forwards with a null thread.
    this.logOutboundDataMappingEnd(aSession, aServiceRule, aServicePage,  aConditionPage, aStatus, null);
  }

  /**
   * Log the start of a service running in lightweight clipboard mode
   */
  public void logNewGenPageBegin(TracerSession aSession, String serviceInsKey, PRThread aThread)
  {
    
    // aSession must be non-null, since it is dereferenced when the event is built. The event
    // reuses the "Services" type and "Service Start" name of logServiceBegin and differs from it
    // only in its step text.
    ServiceEventImpl event = new ServiceEventImpl(aSession, aThread);
    event.setEventType ("Services");
    event.setEventName ("Service Start");
    event.setEventKey(serviceInsKey);

    // Step.
    event.setStepMethod("Service is using Lightweight clipboard mode");

    // Done
    aSession.logTraceEvent(event);
  }
  
}
