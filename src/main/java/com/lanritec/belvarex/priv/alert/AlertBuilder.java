package com.lanritec.belvarex.priv.alert;

import com.lanritec.ibm.icu.text.DecimalFormat;
import com.lanritec.ibm.icu.text.NumberFormat;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.session.ClientPageLoadTracker;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A builder class to populate and alert using a fluent interface design pattern.
 */
public class AlertBuilder 
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); 
  private static final LogHelper oLog = new LogHelper(AlertBuilder.class);  
  /** Responsible for masking the requestor id based on a set of rules */
  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
  
  /** Enumeration of alert types. Users of this builder indicate what type of
   * alert they're creating. */
  public static enum AlertType { PERFORMANCE, EXCEPTION, OTHER };
  
  private final Alert alert = new Alert();
  private boolean built;
  private final AlertBuildContext context;
  
  /** Build an alert using a builder context.
   * 
   * @param context A context defining how the alert will be built.
   */
  AlertBuilder(final AlertBuildContext context)
  {
    this.built = false;
    this.context = context; 
  }
  
  /** Set up the alert with a message in it.
   *
   * @param msgID a message ID
   * @param message A message
   * @return the builder for chaining
   */
  public AlertBuilder withMessage(final String msgID, final String message) 
  {
    this.alert.setMessage(msgID, message);
    return this;
  }
  
  /** Set up the alert with its KPI values.
   *
   * @param observed the observed value
   * @param threshold the threshold value
   * @return the builder for chaining
   */
  public AlertBuilder withKPIs(final long observed, final long threshold) 
  {
    this.alert.setKPIs(observed, threshold);
    return this;
  }   

  /**
   * Set up the alert with a logger name in it.
   * 
   * @param logger the logger name
   * @return the builder for chaining
   */
  public AlertBuilder withLoggerName(final String logger) 
  {
    this.alert.setLoggerName(logger);
    return this;
  }  
  
  
  /** If a parameter page data exists, set it into the alert 
   * 
   * @param aParameterPageData is a StringMap containing the parameter page data, or null if
   * no parameter page exists
   * @return the builder for chaining
   */
  public AlertBuilder withParameterPage(final StringMap aParameterPageData) 
  {    
    // The message ID must be set first because it decides whether the parameter page is truncated;
    // for "PEGA0031" the contents are kept at full length.
    if (StringUtils.isBlank(this.alert.getMessageID()))
    {
      throw new IllegalStateException("To build alert's parameter page we need to know message ID already");
    }
    // obfuscate password fields from parameter page.
    this.alert.setParameterPageData(AlertStringOperationsHelper.lhProcessParameterPage(aParameterPageData, !"PEGA0031".equals(this.alert.getMessageID()), context));
    return this;
  }
  
  /** Tell the alert builder that the requestor doesn't exist. If the requestor
   * is stale, "StaleRequestor" is set in place of the requestor id.
   * 
   * @param staleRequestor - If true, requestor is stale/timed out/destroyed
   * @return the builder for chaining
   */
  public AlertBuilder withoutRequestor(final boolean staleRequestor)
  {
    // Called before the stale marker so an alert without a requestor still carries this node's ID
    // when the engine is available.
    ensureNodeSet();
    
    if (staleRequestor)
      this.alert.setReqId("StaleRequestor");
    
    return this;
  }  
   
  /** Add information describing the requestor associated with this alert to the alert. 
   * <p/>
   * @param userId is the user id of the requestor associated with this alert
   * @param ruleAppNameAndVersion is the application name and version of the requestor associated with this alert
   * @param correlationID is the correlation id of the requestor to associate with this alert
   * @return the builder for chaining
   */
  public AlertBuilder withRequestorInfo(final String userId, final String ruleAppNameAndVersion, final String correlationID)
  {
    ensureNodeSet();
    this.alert.setCorrelationID(AlertStringOperationsHelper.lhEncodeString(correlationID));
    this.alert.setRuleAppNameAndVersion(AlertStringOperationsHelper.lhEncodeString(ruleAppNameAndVersion));
    this.alert.setUserId(AlertStringOperationsHelper.lhEncodeString(userId));
    
    return this;
  }
  
  
  /** Add information describing the requestor associated with this alert to the alert. 
   * 
   * @param aRequestor the requestor to associate this alert with.
   * @return the builder for chaining
   */
  public AlertBuilder withRequestor(final PegaRequestor aRequestor)
  {
    // The node ID comes from the requestor's own node, so it replaces any ID set earlier;
    // ensureNodeSet below then finds it already set and does nothing.
    final PegaNode thisNode = (PegaNode)aRequestor.getNode();
    this.alert.setNodeId(aRequestor.getNode().getNodeUniqueID());
    
    ensureNodeSet();
    this.alert.setReqId(mRequestorIdMasker.mask(aRequestor.getId()));
        
    if(!"PEGA0069".equals(this.alert.getMessageID())) { // no last input for PEGA0069 alerts
      this.alert.setLastInput(aRequestor.getLastInputForDiagnostic());
    }
    // Tenant fields exist only from alert version 7 on; older versions leave them untouched.
    if (context.alertVersion() >= 7) 
    {
      if ( thisNode.isMultiTenantEnvironment() ) 
      {
        this.alert.setTenantInfo(LogContext.get("tenantid"), aRequestor.getTenantIDHash());
      }
      else 
      {
        this.alert.setTenantInfo("NA","NA");
      }
      
    }
    setupUserId(aRequestor);
    
    // A correlation ID in the log context wins; the requestor's own ID, masked, is used only when
    // that one is blank.
    String correlationID = LogContext.get("CorrelationId");
    
    if (StringUtils.isBlank(correlationID))
    {
      correlationID = mRequestorIdMasker.mask(aRequestor.getCorrelationId());
    }
    
    this.alert.setCorrelationID(AlertStringOperationsHelper.lhEncodeString(correlationID));

    final Map diagMap = aRequestor.getDiagnosticMap();

    // A SECU0001 message of the form "activity@message" carries the activity
    // that caused the error in front of the actual message.
    if ( SecurityAlertCode.SECU0001.toString().equals( this.alert.getMessageID() )
        &&
        this.alert.getMessage().contains("@") 
       )
    {
      // Splits at the first "@" only, so an "@" inside the message text stays in workaround[1].
      // Example: "ActA@bad @input" gives activity "ActA" and message "bad @input".
      final String[] workaround = this.alert.getMessage().split("@",2);

      this.alert.setMessage(SecurityAlertCode.SECU0001.toString(), workaround[1]);
      this.alert.setDiagnosticData( null, workaround[0]);
    }

    else
    {
      // The map values are cast to String, so a non-String entry under these keys throws
      // ClassCastException.
      this.alert.setDiagnosticData((String)diagMap.get("lastStep"), (String)diagMap.get("firstActivity"));
    }

    final PAL pal = aRequestor.getPAL();
    if (pal != null)
    {
      this.alert.setInteractionNumber(pal.getInteraction());
    }
    
    return this;
  }

  /** Add the performance data: PAL data, and trace lists from the requestor and any additional
   * trace lists to the alert.
   * 
   * @param aRequestor the requestor to associate this alert with.
   * @param anyAdditionalPalStats any additional stats to associate with this alert.
   * @param anyAdditionalTraceLists any additional trace lists to associate with this alert
   * @param includeThisRequestorTraceList which if true will include this requestors trace list
   * @param includeThisRequestorPalStats which if true will include this requestors pal stats in the alert.
   * @return the builder for chaining
   */
  public AlertBuilder withPerformanceData(final PegaRequestor aRequestor, final List<HashMap<String, Number>> anyAdditionalPalStats, final List<List> anyAdditionalTraceLists, final boolean includeThisRequestorTraceList, final boolean includeThisRequestorPalStats)
  {
    if (includeThisRequestorTraceList)
    {
      this.alert.addTraceList(aRequestor.getTraceList());
    }
    
    if ( anyAdditionalTraceLists != null )
    {
      this.alert.addTraceList(anyAdditionalTraceLists);
    }
    
    boolean isPALSnap = true;
    // The message ID must already be set, otherwise this throws NullPointerException. Only
    // "PEGA0020" takes the non-snapshot diff statistics.
    if (this.alert.getMessageID().equals("PEGA0020"))
    {
      isPALSnap = false;
    }
    
    if ( anyAdditionalPalStats != null )
    {
      // Replaces any PAL stats already present, and it runs before this requestor's own diff is
      // added, so that diff is never lost.
      this.alert.setPalStats(anyAdditionalPalStats);
    }
    
    if ( includeThisRequestorPalStats )
    {
      this.alert.addPalStat(aRequestor.getDiffStatistics(isPALSnap));
    }
    
    if((this.alert.getPalStats() != null) && (this.alert.getPalStats().size() > 0))
    {
      DecimalFormat df = new DecimalFormat();                                             
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);
      df.setDecimalSeparatorAlwaysShown(true);
      NumberFormat nf = NumberFormat.getInstance();
      StringBuilder mStatArray = StringBuilderFactory.acquire(4096);
      for (Iterator<HashMap<String, Number>> statIt = this.alert.getPalStats().iterator(); statIt.hasNext(); )
      {
        final HashMap<String, Number> palStat = statIt.next();
        for (String key : palStat.keySet()) 
        {
          // pxProcessCPU is always left out of the PAL string.
          if (key.equals("pxProcessCPU"))
          {
            // skip, we don't do this
          }
          else
          {
            final Number value = palStat.get(key);
            // Zero values are dropped, so a stat that is all zeros adds nothing.
            if ( value.doubleValue() != 0 )  // skip 0 data
            {
              // Integers are printed with no decimals. Other numbers always get exactly two
              // decimals, so 1.5 becomes "1.50".
              if (value instanceof Integer)
              {                                                                            
                mStatArray.append(key).append("=").append(nf.format(value)).append(";");
              }
              else
              {
                mStatArray.append(key).append("=").append(df.format(value)).append(";");
              }
            }
          }
        }
      }
      // When nothing was appended the pooled builder is handed back and the PAL string stays
      // unset.
      if (mStatArray.length() > 0)
      {
        this.alert.setPalString(StringBuilderFactory.exchangeForString(mStatArray));
      }
      else
      {
        StringBuilderFactory.release(mStatArray);
      }
    }
    
    return this;
  }
  
  /** Make sure the alert node ID is set */
  private void ensureNodeSet() 
  {
    // Only fills in a node ID that is still "NA", so an ID from the requestor or an override is
    // never replaced.
    if (this.alert.getNodeId().equals("NA") && BelvaRex.getEngine() != null && BelvaRex.getEngine().getNode() != null )
      this.alert.setNodeId(BelvaRex.getEngine().getNodeUniqueID());
  }
  
  /** A composite method which sets thread details as well as the requestor into the alert.
   * 
   * @param aRequestor the requestor to associate this alert with.
   * @param thread the thread involved in the alert.
   * @param type associated with this alert.
   * @return the builder for chaining
   */
  public AlertBuilder withCurrentRequestor(final PegaRequestor aRequestor, final PegaThread thread, final AlertType type)
  {
    // Runs first so that the requestor's node, message-dependent fields and correlation ID are set
    // before the thread details.
    withRequestor(aRequestor);

    // Takes the name of the JVM thread that builds the alert; the PegaThread name is stored apart,
    // below.
    this.alert.setThreadName(AlertStringOperationsHelper.lhEncodeString(Thread.currentThread().getName()));

    final PublicAPI publicApi = thread.getPublicAPI();
    if ( publicApi != null )
    {
      final PRStackFrame stackFrame = publicApi.getStackFrame();
      if (stackFrame != null)
      {
        withPRStackFrame(stackFrame, type);
      }
    }
    
    final ClientPageLoadTracker clientPageLoadTracker = aRequestor.getClientPageLoadTracker();
    if (clientPageLoadTracker != null)
    {
      this.alert.setClientPageLoadId(clientPageLoadTracker.getClientPageLoadId());
    }

    // Overwrites any app name set by withRequestorInfo or withAppNameAndVersion called earlier.
    this.alert.setRuleAppNameAndVersion(LogContext.get("app"));
    
    this.alert.setPegaThreadName(thread.getName());
    // Updates are held off while the ruleset list is read, and the old flag is put back in
    // finally, even when the read throws.
    boolean oldValue=((PegaAuthorization)(thread.getAuthorization())).setAvoidUpdate(true);
    
    try
    {
      this.alert.setEncodedRulesetList(thread.getAuthorization().getEncodedRuleSetList());
    }
    finally
    {
      ((PegaAuthorization)(thread.getAuthorization())).setAvoidUpdate(oldValue);
    }
    
    this.alert.setPersonalRulesetYN(thread);
    this.alert.setWorkPool(thread.getThreadPage().getString("pxCurrentWorkPool"));
    
    return this;
  }
  
  /** Set the userid from the requestor into the alert.
   * 
   * @param aRequestor the requestor associated with this alert.
   */
  private void setupUserId(final PegaRequestor aRequestor)
  {
    final ClipboardPage reqPage = aRequestor.getRequestorPage();
    String userId = AlertStringOperationsHelper.lhEncodeString(reqPage != null ? reqPage.getString("pxUserIdentifier") : null);
    
    alert.setUserId(userId);
  }

  
  /** Set information from the stack frame associated with the alert into the alert.
   * 
   * @param stackFrame the stack frame associated with the alert.
   * @param alertType associated with this alert
   */
  private void withPRStackFrame(final PRStackFrame stackFrame, final AlertType alertType)
  {
    
    // A parameter page already set, for example by withParameterPage, is kept. OTHER alerts never
    // take the frame's page. This page is always truncated.
    if ( alert.getParameterPageData().equals("NA") && alertType != AlertType.OTHER && context.includeParamPageInAlerts())
    {
      
      StringMap sm = stackFrame.getParameterPage();
      
      if (sm != null)
      {
        // obfuscate password fields from parameter page.
       alert.setParameterPageData(AlertStringOperationsHelper.lhProcessParameterPage(sm, true, context));
      }
    }
    
    final ClipboardPage primaryPage = stackFrame.getPrimaryPage();
    if (primaryPage != null)
    {
      String level1 = !StringUtils.isBlank(primaryPage.getClassName()) ? primaryPage.getClassName() : "NA";
      String level2 = !StringUtils.isBlank(primaryPage.getName()) ? primaryPage.getName() : "NA";
      alert.setPrimaryPageInfo( level1,  level2);
    }
    
    final ClipboardPage stepPage = stackFrame.getStepPage();
    if (stepPage != null)
    {
      String level1 = !StringUtils.isBlank(stepPage.getClassName()) ? stepPage.getClassName() : "NA";
      String level2 = !StringUtils.isBlank(stepPage.getName()) ? stepPage.getName() : "NA";
      alert.setStepPageInfo( level1,  level2);
    }
    
    // The trace starts at this frame and walks back through earlier frames, up to the configured
    // depth.
    alert.setPRStackTrace(AlertStringOperationsHelper.buildStackFrameTrace(stackFrame, context.alertStackDepth()));
  }
  
  /** Set the application name and version in the alert.
   * 
   * @param app the application name and version
   * @return the builder for chaining
   */
  public AlertBuilder withAppNameAndVersion(final String app)
  {
    this.alert.setRuleAppNameAndVersion(app);
    return this;
  }
  
  /**  Set the thread name in the alert.
   * 
   * @param threadName the thread name
   * @return the builder for chaining
   */
  public AlertBuilder withThreadName(final String threadName)
  {
    this.alert.setThreadName(threadName);
    return this;
  }
  
  /** Set the stack in the alert.
   * 
   * @param stack the stack, or blank for none
   * @return the builder for chaining
   */
  public AlertBuilder withStack(final String stack)
  {
    // A blank stack is stored as "NA".
    this.alert.setStack(StringUtils.isBlank(stack)? "NA" : stack);
    return this;
  }
  
  /** Set the unique alert into the alert.
   * 
   * @param uniqueAlert the unique alert value
   * @return the builder for chaining
   */
  public AlertBuilder withUniqueAlert(final int uniqueAlert)
  {
    this.alert.setUniqueAlert(uniqueAlert);
    return this;
  }
  
  /** Add a set of custom overrides to the alert. Only the node id override is applied.
   * @param overrides the overrides, may be null
   * @return the builder for chaining
   */
  public AlertBuilder withCustomOverrides(final Map<String, String> overrides)
  {
    if (null != overrides)
    {
      // The override is applied only when it is non-empty.
      if ( StringUtils.isNoneEmpty( overrides.get("alert/override/node/id")) )
      {
        this.alert.setNodeId(overrides.get("alert/override/node/id")); 
      }
    }
    return this;
  }
  

  /** Build the alert and return it.
   * 
   * @return the built alert.
   */
  public Alert build() 
  {
    // A builder makes one alert; a second build throws, because the same mutable Alert would
    // otherwise be handed out twice.
    if (this.built)
    {
      throw new IllegalStateException("Alert already built, create new builder to get new one");
    }
    this.built = true;
    return this.alert;
  }
}
