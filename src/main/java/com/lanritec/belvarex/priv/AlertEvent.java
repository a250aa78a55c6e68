/*
 * Models one alert and is built in steps. A static factory fixes the type, message and KPI values.
 * Optional with-methods chain on the same instance. Then exactly one requestor-mode call chooses
 * custom, current or no requestor and returns the alert's single AlertLogEvent, whose log method
 * passes the alert to ILogHelper.alert. Package-private getters expose the collected state to
 * logging code in this package.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.List;

/**
 * A class to model an alert event, while following a semi-fluent interface for more concise calls
 *
 */
public class AlertEvent
{
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: AlertEvent.java 0 2019-10-10 14:59:40Z - $");
    
    private static final LogHelper oLog = new LogHelper(AlertEvent.class);
    
    private PegaRequestor requestor;
    private String messageID;
    private String message;
    /**
     * Set only by newPerformanceAlert; security and exception alerts carry 0 here and in
     * thresholdKPI.
     */
    private long observedKPI;
    private long thresholdKPI;
    private StringMap parameterPageData;
    private Throwable throwable;
    private boolean shouldLogStackTraceFromThrowable=false;
    private String alertType;
    
    /**
     * Both extra lists may stay null when no with-method was called or when null was passed.
     */
    private List<HashMap<String, Number>> anyAdditionalPalStats;
    private List<List> anyAdditionalTraceLists;

    /**
     * Requestor-mode flags; clearRequestorRelatedFields resets all three to false before each
     * requestor-mode call sets them.
     */
    private boolean includeThisRequestorTraceList;
    private boolean includeThisRequestorPalStats;
    private boolean ignoreCurrentRequestor;

    // for requestor-independent alerts, the request data is held here
    private String operatorId;
    private String appNameAndVersion;
    private String correlationId;

    /**
     * One instance per alert, and every requestor-mode method returns it, so its sent flag guards
     * the whole alert. sent is set only after alert returns, so if alert throws, log can be called
     * again.
     */
    private final AlertLogEvent logEvent = new AlertLogEvent()
    {
        // Simple implementation to make sure the alert is logged only once
        private boolean sent=false;
        
        @Override
        public void log(ILogHelper oLog)
        {
              if(sent) {
                  throw new IllegalStateException("Alert already logged");
              }
              oLog.alert(AlertEvent.this);
              sent=true;
        }
    };
    
    private AlertEvent()
    {
        // private constructor - use one of the newXX methods to create alerts
    }
    
    /** performance related alert */
    public static AlertEvent newPerformanceAlert(String messageID,String message,long observedKPI,long thresholdKPI)
    {
        return newAlert(messageID, message, observedKPI, thresholdKPI, alertTypePerformance);
    }

    /**
     * The shared factory behind the three public ones; each passes one of the alertType constants.
     */
    private static AlertEvent newAlert(String messageID, String message, long observedKPI, long thresholdKPI, String alertType)
    {
       AlertEvent ev=new AlertEvent();
       ev.message=message;
       ev.messageID=messageID;
       ev.observedKPI=observedKPI;
       ev.thresholdKPI=thresholdKPI;
       ev.alertType=alertType;
       return ev;
    }

    
    /** security related alert */ 
    public static AlertEvent newSecurityAlert(String aMessageID, String aMessage)
    {
        return newAlert(aMessageID, aMessage,0,0,alertTypeSecurity);
    }
    
    /** exception related alert */
    public static AlertEvent newExceptionAlert(String aMessageID, String aMessage)
    {
        return newAlert(aMessageID, aMessage,0,0,alertTypeException);
    }
    
    
    
    
 
    /** with trace list information (if available) - may be null */
    public AlertEvent withTracelistInformation(List<List> anyAdditionalTraceLists)
    {
        this.anyAdditionalTraceLists = anyAdditionalTraceLists;
        return this;
    }

    /** with Pal Stats information (if available) - may be null */
    public AlertEvent withPalStatsInformation(List<HashMap<String,Number>> anyAdditionalPalStats)
    {
        this.anyAdditionalPalStats = anyAdditionalPalStats;
        return this;
    }


    /** with a stack trace from a Throwable (if available) - may be null */
    public AlertEvent withThrowable(Throwable throwable)
    {
        this.throwable=throwable;
        return this;
    }
    
    /**
     * This method will set the shouldLogStackTraceFromThrowable field, that controls
     * if the stack trace from an associated exception should be logged
     * @param anShouldLogStackTraceFromThrowable boolean value
     * @return updated AlertEvent
     */
    public AlertEvent setShouldLogStackTraceFromThrowable(boolean anShouldLogStackTraceFromThrowable)
    {
      this.shouldLogStackTraceFromThrowable = anShouldLogStackTraceFromThrowable;
      return this;
    }

    public AlertEvent withParameterPage(StringMap p)
    {
        this.parameterPageData = p;
        return this;
    }

    /**
     * Attaches the given requestor to the alert
     * 
     * Invoke only once per alert!
     * 
     * @param requestor
     */
    public AlertLogEvent withCustomRequestor(PegaRequestor requestor
            , boolean addTracelist
            , boolean addPalStats
            )
    {
        // The check runs before any field is cleared, so a null requestor leaves the earlier
        // requestor settings intact.
        if(requestor==null) {
            throw new IllegalArgumentException("Asked for custom requestor related alert without passing requestor");
        }
       
        clearRequestorRelatedFields();
        
        this.requestor=requestor;
        this.includeThisRequestorPalStats=addPalStats;
        this.includeThisRequestorTraceList=addTracelist;
        return logEvent;
    }

    /** This special type of alert request only makes sense if there is NO requestor present
     */
    public AlertLogEvent withoutRequestor(String operatorId,String appNameAndVersion,String correlationId)
    {
        // Clearing sets the include flags to false, so this mode attaches no trace list or stats
        // from any requestor.
        clearRequestorRelatedFields();
        
        this.operatorId=operatorId;
        this.appNameAndVersion=appNameAndVersion;
        this.correlationId=correlationId;
        
        this.ignoreCurrentRequestor=true;
        
        return logEvent;
    }


    /**
     * Leaves requestor null and ignoreCurrentRequestor false; that is how this mode differs from
     * withCustomRequestor and withoutRequestor.
     */
    public AlertLogEvent withCurrentRequestor(boolean addTraceList, boolean addPalStats)
    {
        clearRequestorRelatedFields();
        
        this.includeThisRequestorPalStats=addPalStats;
        this.includeThisRequestorTraceList=addTraceList;
        return logEvent;
    }

    /**
     * Every requestor-mode call runs this first, so the last such call wins and no field from an
     * earlier mode survives.
     */
    private void clearRequestorRelatedFields()
    {
        this.ignoreCurrentRequestor=false;
        
        this.requestor=null;
        this.operatorId=null;
        this.appNameAndVersion=null;
        this.correlationId=null;
        this.includeThisRequestorPalStats=false;
        this.includeThisRequestorTraceList=false;
    }


    // getters
    
    PegaRequestor getRequestor()
    {
        return requestor;
    }

    String getMessageID()
    {
        return messageID;
    }

    String getMessage()
    {
        return message;
    }

    long getObservedKPI()
    {
        return observedKPI;
    }
    
    long getThresholdKPI()
    {
        return thresholdKPI;
    }

    StringMap getParameterPageData()
    {
        return parameterPageData;
    }

    Throwable getThrowable()
    {
        return throwable;
    }

    
    
    boolean shouldLogStackTraceFromThrowable()
    {
      return shouldLogStackTraceFromThrowable;
    }

    String getAlertType()
    {
        return alertType;
    }

    List<HashMap<String, Number>> getAnyAdditionalPalStats()
    {
        return anyAdditionalPalStats;
    }

    List<List> getAnyAdditionalTraceLists()
    {
        return anyAdditionalTraceLists;
    }

    
    
    boolean isIncludeThisRequestorTraceList()
    {
        return includeThisRequestorTraceList;
    }

    boolean isIncludeThisRequestorPalStats()
    {
        return includeThisRequestorPalStats;
    }

    boolean isIgnoreCurrentRequestor()
    {
        return ignoreCurrentRequestor;
    }

    String getOperatorId()
    {
        return operatorId;
    }

    String getAppNameAndVersion()
    {
        return appNameAndVersion;
    }

    /**
     * clearRequestorRelatedFields resets this field, so a value set before a later requestor-mode
     * call is lost.
     */
    public AlertEvent setAppNameAndVersion(String aAppNameAndVersion)
    {
      this.appNameAndVersion = aAppNameAndVersion;
      return this;
    }

    String getCorrelationId()
    {
        return correlationId;
    }

    /**
     * These strings are stored in alertType by the three factories and returned as-is by
     * getAlertType.
     */
    private static final String alertTypeException="exception";
    private static final String alertTypePerformance="performance";
    private static final String alertTypeSecurity="security";
    
 
    /**
     * The type returned by the requestor-mode calls; logging is the only step it allows after the
     * alert is set up.
     */
    public interface AlertLogEvent
    {

       void  log(ILogHelper oLog);
    }
    
}
