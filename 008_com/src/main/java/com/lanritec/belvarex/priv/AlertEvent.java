/*
 * Builds an alert as a fluent object and logs it once. A static factory fixes the alert type
 * ("performance", "security" or "exception"), and only performance alerts carry observed and
 * threshold KPI values; the others get 0. Optional with* calls attach trace lists, PAL stats, a
 * throwable or a parameter page. A final call picks the requestor context and returns the shared
 * AlertLogEvent, whose log() passes this alert to ILogHelper.alert. The package-private getters
 * are how the logger reads the fields back.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.List;

public class AlertEvent
{
  private static final String VERSION = ModuleVersion.register ("$Id:$");
  
  private static final LogHelper oLog = new LogHelper(AlertEvent.class);
  
  private PegaRequestor requestor;
  private String        messageID;
  private String        message;
  private long          observedKPI;
  private long          thresholdKPI;
  private StringMap     parameterPageData;
  private Throwable     throwable;
  private boolean       shouldLogStackTraceFromThrowable = false;
  private String        alertType;
  private List<HashMap<String,Number>> anyAdditionalPalStats;
  private List<List>    anyAdditionalTraceLists;
  private boolean        includeThisRequestorTraceList;
  private boolean       includeThisRequestorPalStats;
  private boolean ignoreCurrentRequestor;
  private String operatorId;
  private String appNameAndVersion;
  private String correlationId;
  
  // Handed out to callers; logs this alert at most once
  private final AlertLogEvent logEvent = new AlertLogEvent() {
    private boolean sent = false;
    @Override
    public void log(ILogHelper oLog) {
      // sent is set only after oLog.alert returns. If alert throws, the flag stays false and log
      // may be called again; after one success, every later call throws.
      if (sent)
          throw new IllegalStateException("Alert already logged");
        oLog.alert(AlertEvent.this);
        sent = true;
    }
  };
    
  /**
   * Private so that alerts are only made through the newXxxAlert factories, which always set the
   * alert type.
   */
  private AlertEvent (){};
  
  public static AlertEvent newPerformanceAlert(String messageID, String message, long observedKPI, long thresholdKPI){
    return newAlert(messageID, message, observedKPI, thresholdKPI, "performance");
  }
  
  /**
   * Shared by all three public factories. For example, newSecurityAlert("id","msg") ends up with
   * observedKPI 0, thresholdKPI 0 and alertType "security".
   */
  private static AlertEvent newAlert(String messageID, String message,
      long observedKPI, long thresholdKPI, String alertType)
  {
    AlertEvent toReturn = new AlertEvent();
    toReturn.message=message;
    toReturn.messageID = messageID;
    toReturn.observedKPI=observedKPI;
    toReturn.thresholdKPI=thresholdKPI;
    toReturn.alertType=alertType;
    return toReturn;
  }

  public static AlertEvent newSecurityAlert(String messageID, String message){
    return newAlert(messageID, message, 0, 0, "security");
  }
  
  public static AlertEvent newExceptionAlert(String messageID, String message){
    return newAlert(messageID, message, 0, 0, "exception");
  }
  
  public AlertEvent withTracelistInformation(
      List<List> anyAdditionalTraceLists)
  {
    this.anyAdditionalTraceLists = anyAdditionalTraceLists;
    return this;
  }
  
  public AlertEvent withPalStatsInformation(
      List<HashMap<String, Number>> anyAdditionalPalStats)
  {
    this.anyAdditionalPalStats = anyAdditionalPalStats;
    return this;
  }
    
  public AlertEvent withThrowable(Throwable throwable){
    this.throwable = throwable;
    return this;
  }
  
  public AlertEvent setShouldLogStackTraceFromThrowable(
      boolean aShouldLogStackTraceFromThrowable) {
    this.shouldLogStackTraceFromThrowable = aShouldLogStackTraceFromThrowable;
    return this;
  }

  public AlertEvent withParameterPage(StringMap parameterPage){
    this.parameterPageData = parameterPage;
    return this;
  }
  
  /**
   * Ends the chain. It rejects a null requestor and clears what an earlier requestor call set, so
   * only this requestor's settings hold. It returns the same logEvent instance every time, so
   * logging twice through any of these calls throws.
   */
  public AlertLogEvent withCustomRequestor(PegaRequestor requestor, boolean includeThisRequestorTraceList, boolean includeThisRequestorPalStats){
    if(requestor==null)
      throw new IllegalArgumentException("Asked for custom requestor related alert without passing requestor");
    clearRequestorRelatedFields();
    
    this.requestor = requestor;
    this.includeThisRequestorPalStats = includeThisRequestorPalStats;
    this.includeThisRequestorTraceList = includeThisRequestorTraceList;
    return logEvent;
  }
  
  /**
   * Sets ignoreCurrentRequestor, so the identity is given only by the three strings passed here.
   */
  public AlertLogEvent withoutRequestor(String operatorId, String appNameAndVersion, String correlationId){
    clearRequestorRelatedFields();
    this.operatorId = operatorId;
    this.appNameAndVersion = appNameAndVersion;
    this.correlationId = correlationId;
    this.ignoreCurrentRequestor = true;
    return logEvent;
  }
  
  public AlertLogEvent withCurrentRequestor(boolean includeThisRequestorTraceList, boolean includeThisRequestorPalStats){
    clearRequestorRelatedFields();
    this.includeThisRequestorPalStats = includeThisRequestorPalStats;
    this.includeThisRequestorTraceList = includeThisRequestorTraceList;
    return logEvent;
  }
  
  /**
   * Also nulls appNameAndVersion, so a setAppNameAndVersion call made before any with*Requestor
   * call is lost. Call it after the requestor choice if the value must survive.
   */
  private void clearRequestorRelatedFields(){
    this.ignoreCurrentRequestor = false;
    this.requestor = null;
    this.operatorId = null;
    this.appNameAndVersion = null;
    this.correlationId = null;
    this.includeThisRequestorPalStats = false;
    this.includeThisRequestorTraceList=false;
  }

  PegaRequestor getRequestor() {
    return requestor;
  }

  String getMessageID() {
    return this.messageID;
  }

  String getMessage() {
    return message;
  }

  long getObservedKPI() {
    return observedKPI;
  }
  
  long getThresholdKPI() {
    return thresholdKPI;
  }

  StringMap getParameterPageData() {
    return parameterPageData;
  }

  Throwable getThrowable() {
    return throwable;
  }
  
  boolean shouldLogStackTraceFromThrowable(){
    return this.shouldLogStackTraceFromThrowable;
  }

  String getAlertType() {
    return alertType;
  }

  List<HashMap<String, Number>> getAnyAdditionalPalStats() {
    return anyAdditionalPalStats;
  }

  List<List> getAnyAdditionalTraceLists() {
    return anyAdditionalTraceLists;
  }
  
  boolean isIncludeThisRequestorTraceList() {
    return includeThisRequestorTraceList;
  }
  
  boolean isIncludeThisRequestorPalStats() {
    return includeThisRequestorPalStats;
  }
  
  boolean isIgnoreCurrentRequestor() {
    return ignoreCurrentRequestor;
  }

  String getOperatorId() {
    return operatorId;
  }

  String getAppNameAndVersion() {
    return appNameAndVersion;
  }

  /**
   * Public setter that can be chained, unlike the package-private getters. Its value holds only if
   * no with*Requestor call follows it.
   */
  public AlertEvent setAppNameAndVersion(String aAppNameAndVersion) {
    appNameAndVersion = aAppNameAndVersion;
    return this;
  }

  String getCorrelationId() {
    return correlationId;
  }

  public interface AlertLogEvent {
    public void log(ILogHelper oLog);
  }
}
