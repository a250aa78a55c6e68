package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * This interface implements security event logging mechanism for system and custom events
 *
 */
public interface ISecurityEventLogger extends ICustomEventLogger
{
    /**
     *This is used to log login/Authentication events
     *
     *These are serious but typically user originated event categories and not system errors
     *Relying ont the UI logging of TRX errors is not adequate
     * @param pPublicAPI      - the thread which initiated event
     * @param pEventName     - name of the event
     * @param pEventCategory - category of the event
     * @param pEventSource   - source of the event (e.g. user)
     * @param pMessageMap    - map containing other information relevant to the event
     */
    void logAuthenticationEvent(PublicAPI pPublicAPI, String pEventName, String pEventCategory, String pEventSource, Map<String, String> pMessageMap);

    /**
     * This is used to log OAuth2 security events
     *
     * @param pThread - the thread which initiated event
     * @param pEventName - name of the event
     * @param pEventCategory - category of the event
     * @param pEventSource - source of the event (e.g. user)
     * @param pMessageMap - map containing other information relevant to the event
     */
    void logOAuth2SecurityEvent(PublicAPI pThread, String pEventName, String pEventCategory, String pEventSource, Map<String, String> pMessageMap);

    /**
     *This is used to log data access events
     *
     *These are mostly system originated events
     *
     * @param pPublicAPI      - the thread which initiated event
     * @param pEventName     - name of the event
     * @param pEventCategory - category of the event
     * @param pEventSource   - source of the event (e.g. user)
     * @param pMessageMap    - map containing other information relevant to the event
     */
    void logDataAccessEvent(PublicAPI pPublicAPI, String pEventName, String pEventCategory, String pEventSource, Map<String, String> pMessageMap);

    /**
     *This is used to log security administrative events
     *
     *These are serious but typically user originated event categories
     *Relying on the UI logging of TRX errors is not adequate
     * @param pPublicAPI      - the thread which initiated event
     * @param pEventName     - name of the event
     * @param pEventCategory - category of the event
     * @param pEventSource   - source of the event (e.g. user)
     * @param pMessageMap    - map containing other information relevant to the event
     */
    void logSecurityAdministrationEvent(PublicAPI pPublicAPI, String pEventName, String pEventCategory, String pEventSource, Map<String, String> pMessageMap);
    
    /**
     * This is used to log security events in a generic way
     *
     * These are mostly system originated events 
     *
     * @param pPublicAPI      - the thread which initiated event
     * @param pEventType     - type of the event (Authentication, Security....)
     * @param pEventName     - name of the event
     * @param pEventSource   - source of the event (e.g. user)
     * @param pEventCategory - category of the event
     * @param pMessageMap    - map containing other information relevant to the event
     */
    public void logDefaultEvent(PublicAPI pPublicAPI, String pEventType, String pEventName, 
                                String pEventSource, String pEventCategory, Map<String, String> pMessageMap);

    /**
     * Load SecEvent Log Settings from PROD_AUDIT_CONFIG table 
     *
     * 
     * @param pPRThread     - the thread 
     */
    public void loadSecEventLogSettings(PRThread pPRThread, ClipboardPage p);

    /**
     * alreadyFound is a boxed Boolean and may be null, so implementations must handle null as well
     * as true and false.
     */
    public boolean isEventLoggable(PublicAPI pPublicAPI, String eventType, Boolean alreadyFound);

    public void initializeCache(PRThread pPRThread, String cacheName);

}
