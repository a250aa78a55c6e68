/*
 * Holds the details gathered for one alert: message ID and text, observed and threshold KPI
 * values, request, tenant, user, page and stack information, and trace and PAL lists. The setters
 * are package-private, so only code in this package fills in values, and builder(context) returns
 * an AlertBuilder created over the given context. Callers outside the package read the values
 * through the public getters. Most string details start as "NA", so an unset detail reads as not
 * available instead of null.
 */
package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Alert
{

  /**
   * Unique ID for this class...works as registration.
   *
   */
  private static final String
    VERSION = ModuleVersion.register("$Id:$");

  /**
   * For affected info that is not available.
   */
  public static final String
    INFO_NOT_AVAILABLE               = "NA";

  /**
   * Helper for logging.
   */
  private static final LogHelper
    oLog = new LogHelper(Alert.class);

  /**
   * Most details default to INFO_NOT_AVAILABLE. sNow, logger, messageID and message start null,
   * correlationID starts empty, and personalRulesetYN stays "?" until setPersonalRulesetYN picks
   * "Y" or "N".
   */
  private String
    sNow,
    threadName                       = INFO_NOT_AVAILABLE,
    pegaThreadName                   = INFO_NOT_AVAILABLE,
    logger,
    reqId                            = INFO_NOT_AVAILABLE,
    tenantIdHash                     = INFO_NOT_AVAILABLE,
    tenantName                       = INFO_NOT_AVAILABLE,
    nodeId                           = INFO_NOT_AVAILABLE,
    lastInput                        = INFO_NOT_AVAILABLE,
    userId                           = INFO_NOT_AVAILABLE,
    lastStep                         = INFO_NOT_AVAILABLE,
    firstAct                         = INFO_NOT_AVAILABLE,
    workPool                         = INFO_NOT_AVAILABLE,
    ruleAppNameAndVersion            = INFO_NOT_AVAILABLE,
    encodedRulesetList               = INFO_NOT_AVAILABLE,
    personalRulesetYN                = "?",                 // not enough info gathered for this instance
    palString                        = INFO_NOT_AVAILABLE,
    parameterPageData                = INFO_NOT_AVAILABLE,
    primaryPageClass                 = INFO_NOT_AVAILABLE,
    primaryPageName                  = INFO_NOT_AVAILABLE,
    sStack                           = INFO_NOT_AVAILABLE,
    stepPageClass                    = INFO_NOT_AVAILABLE,
    stepPageName                     = INFO_NOT_AVAILABLE,
    prStackTrace                     = INFO_NOT_AVAILABLE,
    correlationID                    = "",
    clientPageLoadId                 = INFO_NOT_AVAILABLE,
    messageID,
    message;

  /**
   * Both KPI values stay 0 until setKPIs is called.
   */
  private long
    observedKPI,
    thresholdKPI;

  /**
   * Stays -1 unless setInteractionNumber is called.
   */
  private int
    interactionNumber                = -1;

  /**
   * Both lists start empty with zero capacity. The getters hand out these same list objects, so a
   * caller that adds to them changes this alert.
   */
  private List
    traceLists                       = new ArrayList(0),
    palStats                         = new ArrayList(0);

  private boolean
    bCurrentRequestor                = false;

  /**
   * Stays 0 unless setUniqueAlert is called.
   */
  private int
    uniqueAlert;
  
  //Setters
  void setMessage(String msgID, String message)
  {
    this.messageID = msgID;
    this.message = message;
  }

  void setKPIs(long observed, long threshold)
  {
    this.observedKPI = observed;
    this.thresholdKPI = threshold;
  }

  void setLoggerName(String logger)
  {
    this.logger = logger;
  }

  void setParameterPageData(String parameterPage)
  {
    this.parameterPageData = parameterPage;
  }

  void setStack(String stack)
  {
    this.sStack = stack;
  }

  void setPrimaryPageInfo(String clazz, String name)
  {
    this.primaryPageClass = clazz;
    this.primaryPageName = name;
  }

  void setStepPageInfo(String clazz, String name)
  {
    this.stepPageClass = clazz;
    this.stepPageName = name;
  }

  void setPRStackTrace(String stack)
  {
    this.prStackTrace = stack;
  }

  /**
   * Blank or null input is ignored and the previous value is kept, which is "NA" if nothing was
   * set before; setUserId and setDiagnosticData follow the same rule.
   */
  void setWorkPool(String workPool)
  {
    if(!StringUtils.isBlank(workPool))
    {
      this.workPool = workPool;
    }
  }

  void setPersonalRulesetYN(PegaThread thread)
  {
    // The thread and its authorization must be non-null, since both are dereferenced. Only a null
    // personal ruleset name gives "N", so even an empty name gives "Y".
    if(thread.getAuthorization().getPersonalRuleSetName()==null)
    {
      personalRulesetYN = "N";
    }
    else
    {
      personalRulesetYN = "Y";
    }
  }

  void setEncodedRulesetList(String encodedRulesetList)
  {
    // Unlike setWorkPool, only null maps to "NA" here, and an empty string is stored as it is;
    // setLastInput behaves the same way.
    if (encodedRulesetList == null)
    {
      this.encodedRulesetList = INFO_NOT_AVAILABLE;
    }
    else
    {
      this.encodedRulesetList = encodedRulesetList;
    }
  }

  void setRuleAppNameAndVersion(String appName)
  {
    ruleAppNameAndVersion = appName;
  }

  /**
   * setPegaThreadName, setReqId and setNodeId store their argument unchecked, so a null argument
   * replaces the "NA" default.
   */
  void setPegaThreadName(String name)
  {
    pegaThreadName = name;
  }

  void setReqId(String aReqId)
  {
    reqId = aReqId;
  }

  void setNodeId(String aNodeId)
  {
    nodeId = aNodeId;
  }

  void setLastInput(String aLastInput)
  {
    if (aLastInput == null)
    {
      lastInput = INFO_NOT_AVAILABLE;
    }
    else
    {
      lastInput = aLastInput;
    }
  }

  void setTenantInfo(String tenantName, String tenantIdHash)
  {
    // Each blank value, e.g. "" or "  ", becomes "NA" instead of keeping the earlier value, so a
    // second call can erase tenant details set by the first.
    this.tenantName = StringUtils.isBlank(tenantName) ? INFO_NOT_AVAILABLE : tenantName;
    this.tenantIdHash = StringUtils.isBlank(tenantIdHash) ? INFO_NOT_AVAILABLE : tenantIdHash;
  }

  void setUserId(String userId)
  {
    if(!StringUtils.isBlank(userId))
    {
      this.userId = userId;
    }
  }

  void setCorrelationID(String aCorrelationID)
  {
    correlationID = aCorrelationID;
  }

  void setDiagnosticData(String lastStep, String firstActivity)
  {
    // The two values are checked separately, so a blank lastStep still lets a non-blank
    // firstActivity through.
    if(!StringUtils.isBlank(lastStep))
    {
      this.lastStep = lastStep;
    }
    if(!StringUtils.isBlank(firstActivity))
    {
      this.firstAct = firstActivity;
    }
  }

  void setInteractionNumber(int aInteractionNumber)
  {
    interactionNumber = aInteractionNumber;
  }

  void addTraceList(Object element)
  {
    traceLists.add(element);
  }

  /**
   * Replaces the list instead of copying into it. Later addPalStat calls add to the caller's list,
   * and a null argument makes those calls throw NullPointerException.
   */
  void setPalStats(List stats)
  {
    palStats = stats;
  }

  void addPalStat(Object o)
  {
    this.palStats.add(o);
  }

  void setPalString(String palString)
  {
    this.palString = palString;
  }

  void setThreadName(String threadName)
  {
    this.threadName = threadName;
  }

  void setClientPageLoadId(String loadId)
  {
    clientPageLoadId = loadId;
  }

  void setUniqueAlert(int alert)
  {
    uniqueAlert = alert;
  }

  /**
   * Each call creates a new AlertBuilder over the given context.
   */
  public static AlertBuilder builder(AlertBuildContext context)
  {

    return new AlertBuilder(context);
  }

  public String getMessageID()
  {
    return messageID;
  }

  public String getParameterPageData()
  {
    return parameterPageData;
  }

  public String getNodeId()
  {
    return nodeId;
  }

  public List getPalStats()
  {
    return palStats;
  }

  public long getObservedKPI()
  {
    return observedKPI;
  }

  public long getThresholdKPI()
  {
    return thresholdKPI;
  }

  public String getTenantName()
  {
    return tenantName;
  }

  public String getsNow()
  {
    return sNow;
  }

  public String getThreadName()
  {
    return threadName;
  }

  public String getPegaThreadName()
  {
    return pegaThreadName;
  }

  public String getLogger()
  {
    return logger;
  }

  public String getReqId()
  {
    return reqId;
  }

  public String getTenantIdHash()
  {
    return tenantIdHash;
  }

  public String getLastInput()
  {
    return lastInput;
  }

  public String getUserId()
  {
    return userId;
  }

  public String getLastStep()
  {
    return lastStep;
  }

  public String getFirstAct()
  {
    return firstAct;
  }

  public String getWorkPool()
  {
    return workPool;
  }

  public String getRuleAppNameAndVersion()
  {
    return ruleAppNameAndVersion;
  }

  public String getEncodedRulesetList()
  {
    return encodedRulesetList;
  }

  public String getPersonalRulesetYN()
  {
    return personalRulesetYN;
  }

  public String getPalString()
  {
    return palString;
  }

  public String getPrimaryPageClass()
  {
    return primaryPageClass;
  }

  public String getPrimaryPageName()
  {
    return primaryPageName;
  }

  public String getsStack()
  {
    return sStack;
  }

  public String getStepPageClass()
  {
    return stepPageClass;
  }

  public String getStepPageName()
  {
    return stepPageName;
  }

  public String getPrStackTrace()
  {
    return prStackTrace;
  }

  public String getCorrelationID()
  {
    return correlationID;
  }

  public String getMessage()
  {
    return message;
  }

  public int getInteractionNumber()
  {
    return interactionNumber;
  }

  /**
   * Within this class, entries are added only by addTraceList, in the order of the calls.
   */
  public List getTraceLists()
  {
    return traceLists;
  }

  public int getUniqueAlert()
  {
    return uniqueAlert;
  }

  /**
   * Stays "NA" unless setClientPageLoadId supplied a value, and that value may itself be null.
   */
  public String getClientPageLoadId()
  {
    return clientPageLoadId;
  }


}
