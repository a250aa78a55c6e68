/*
 * Runs a data transform that derives a platform version from a cluster's build name and stores it
 * as three integers on the step page. perform walks the pxResults pages of D_Clusters. forEach_1,
 * whenCondition_2 and when_2 copy BuildName from the page whose ClusterName matches
 * Param.ClusterName into Param.BuildName. If that parameter is then empty, when_1 writes a message
 * and ends the transform. Otherwise the version text is cut from BuildName and split on dots into
 * .pyIntegerValue(1) to (3). The step helpers share myStepPage and the scoped TARGET and SOURCE
 * contexts, and report back through the CODE_ constants.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ra_model_setpegaplatformversion_cec80120aa6a32b6ca9a67b721d847cf extends AbstractModel implements Activity , FUASupport, FUAReusable, MetadataAvail
{
  /**
   * A single logger for the class, used only to record exceptions raised while a when condition is
   * evaluated.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SetPegaPlatformVersion.PegaAES_.Model");

  public ra_model_setpegaplatformversion_cec80120aa6a32b6ca9a67b721d847cf(PegaAPI aContext)
  {
    // The constructor goes through the same reset as reuse, so a new instance and a recycled one
    // start from an identical state.
    this.cleanForReuse(aContext);
  }

  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();

    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo traceInfo;

    traceInfo = traceInfo_0;

    this.pega.modelProlog(traceInfo);
    
    // Action-level tracing is switched on if any one of the four begin or end trace events is
    // enabled for this rule.
    setDataTransformBeingTraced(
        (pega.isTraceEnabled("Data Transform Begin", traceInfo) ||
         pega.isTraceEnabled("Data Transform End", traceInfo) ||
         pega.isTraceEnabled("Action Begin", traceInfo) ||
         pega.isTraceEnabled("Action End", traceInfo)));
    
    // This is the page that the later Set steps write .pyIntegerValue and .pyTextValue into; the
    // when helpers swap it and then restore it.
    myStepPage = tools.getStepPage();
    
    try
    {
      ClipboardProperty foreachProp = null;
      // If pxResults is absent, resultsProp is null, the loop is skipped and Param.BuildName keeps
      // whatever value it already had.
      ClipboardProperty resultsProp = pega.findPageWithException("D_Clusters", "Code-Pega-List").getIfPresent("pxResults");

      foreachProp = resultsProp;
      this.actionProlog(traceInfo, "1", "For Each Page In", null, resultsProp);
      if (foreachProp != null)
      {
        Iterator iterator = foreachProp.iterator();
        // This is a one-based count that is published as pyForEachCount before each page is
        // handled. It is only advanced when the step returns CODE_CONTINUE.
        int currentLoopOffset = 1;
        main:
        while (iterator.hasNext())
        {
          tools.putParamValue(/* For Each Count */ "pyForEachCount", Integer.toString(currentLoopOffset));
          ClipboardPage currentPage = ((ClipboardProperty)iterator.next()).getPageValue();
          boolean popTargetContext=false;
          boolean popSourceContext=false;
          try
          {
            ClipboardPage targetPage = null;
            targetPage = currentPage;
            // Each push reports whether it actually pushed a context, and the finally block pops
            // only those that were pushed. This keeps the context stack balanced even when a step
            // throws or exits early.
            popTargetContext = pega.pushScopedStepContext("TARGET", "D_Clusters.pxResults(<CURRENT>)", targetPage);
          
            ClipboardPage sourcePage = null;
            sourcePage = currentPage;
            popSourceContext = pega.pushScopedStepContext("SOURCE", "D_Clusters.pxResults(<CURRENT>)", sourcePage);
          
            // The loop does not stop at the first match. Every page is tested, and as shown when_2
            // always returns CODE_CONTINUE, so the last matching page's BuildName is the one that
            // ends up in Param.BuildName.
            switch(this.forEach_1(currentLoopOffset, /* Source property */ foreachProp.getReference(), traceInfo))
            {
              case CODE_EXIT_MODEL:
                traceActionEnd(traceInfo, "Exit Data Transform", null);
                return;
            
              case CODE_EXIT_ITERATION:
                // This breaks out of the labelled while loop only, so the For Each epilog below
                // still runs.
                break main;
            
              case CODE_CONTINUE: // no-op
            }
            currentLoopOffset++;
        
          }
          finally
          {
            if (popTargetContext) { pega.popScopedStepContext("TARGET"); }
            if (popSourceContext) { pega.popScopedStepContext("SOURCE"); }
          }

        }

      }
      this.actionEpilog(traceInfo, "1", "For Each Page In", null, resultsProp);

      
      // This guard stops the version parsing when no cluster matched or the matched build name was
      // empty.
      if (whenCondition_1(traceInfo))
      {
        ClipboardPage target1 = pega.getScopedStepContext("TARGET");
        this.actionProlog(traceInfo, "2", "When", null, target1);
        
        if (when_1(traceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return;
        }
        
        this.actionEpilog(traceInfo, "2", "When", null, target1);
      }
      
      
      ClipboardPage source1 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target2 = pega.getScopedStepContextIfPresent("TARGET");
      this.actionProlog(traceInfo, "4", "Set Param.PegaVersion", source1, target2);
      /* Set Parameter */ tools.putParamValue("PegaVersion", 'T', (String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] { pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null, new Object[] { tools.getParamValue("BuildName"), Character.valueOf('-') }), Character.valueOf('-') }));
      this.actionEpilog(traceInfo, "4", "Set Param.PegaVersion", source1, target2);
      

      
      ClipboardPage source2 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target3 = pega.getScopedStepContextIfPresent("TARGET");
      this.actionProlog(traceInfo, "6", "Set .pyIntegerValue(1)", source2, target3);
      // This takes the text before the first dot, so "8.5.1" yields 8.
      pega.setViaPropRef(".pyIntegerValue(1)", pRef_2, myStepPage, FUAUtil.parseInt((String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] { tools.getParamValue("PegaVersion"), Character.valueOf('.') })), "sNN", false, true);
      this.actionEpilog(traceInfo, "6", "Set .pyIntegerValue(1)", source2, target3);
      

      
      ClipboardPage source3 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target4 = pega.getScopedStepContextIfPresent("TARGET");
      this.actionProlog(traceInfo, "7", "Set .pyIntegerValue(2)", source3, target4);
      // This takes the text after the first dot and then before the next dot, so "8.5.1" yields
      // "5.1" and then 5.
      pega.setViaPropRef(".pyIntegerValue(2)", pRef_3, myStepPage, FUAUtil.parseInt((String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] { pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null, new Object[] { tools.getParamValue("PegaVersion"), Character.valueOf('.') }), Character.valueOf('.') })), "sNN", false, true);
      this.actionEpilog(traceInfo, "7", "Set .pyIntegerValue(2)", source3, target4);
      

      
      ClipboardPage source4 = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage target5 = pega.getScopedStepContextIfPresent("TARGET");
      this.actionProlog(traceInfo, "8", "Set .pyIntegerValue(3)", source4, target5);
      // This takes the text after the last dot, so "8.5.1" yields 1. A two-part version such as
      // "8.5" would therefore give 5 in both of the last two slots.
      pega.setViaPropRef(".pyIntegerValue(3)", pRef_4, myStepPage, FUAUtil.parseInt((String)pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null, new Object[] { tools.getParamValue("PegaVersion"), Character.valueOf('.') })), "sNN", false, true);
      this.actionEpilog(traceInfo, "8", "Set .pyIntegerValue(3)", source4, target5);
      
    }
    catch (RuntimeException e)
    {
      // The failure is traced as the end of the current action and then rethrown unchanged.
      // modelEpilog in the finally block still runs on this path, on normal completion and on both
      // early returns.
      traceActionEnd(traceInfo, null, e);
      throw e;
    }
    finally
    {
      this.modelEpilog(traceInfo);
    }
  }
  
  /**
   * Runs the body of one loop pass and turns the result of the nested when into a control code for
   * perform. A page that fails the condition yields CODE_CONTINUE.
   */
  private int forEach_1(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo)
  {
    if (whenCondition_2(forEachCounter, iterationTarget, traceInfo))
    {
      ClipboardPage target6 = pega.getScopedStepContext("TARGET");
      this.actionProlog(traceInfo, "1.2", "When", null, target6);
      
      switch(when_2(forEachCounter, iterationTarget, traceInfo))
      {
        // On either exit code the end of the action is traced here, and the epilog for step 1.2 is
        // skipped.
        case CODE_EXIT_ITERATION:
          traceActionEnd(traceInfo, "For Each Page In", null);
          return CODE_EXIT_ITERATION;
      
        case CODE_EXIT_MODEL:
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return CODE_EXIT_MODEL;
      }
      
      
      this.actionEpilog(traceInfo, "1.2", "When", null, target6);
    }
    
    return CODE_CONTINUE;
  }
  
  private boolean whenCondition_2(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo)
  {
    PRStackFrame contextFrame3 = null;
    
    try
    {
      // The current TARGET page becomes the step page, so that .ClusterName resolves against the
      // results page being visited. The finally block puts the previous step page back.
      contextFrame3 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = contextFrame3.getStepPage();
      boolean checkMessage1 = true;
      
      PRStackFrame targetConditionFrame1 = pega.pushStackFrame("When", null, false, true);
      
      try
      {
        pega.activityStepWhenExpressionProlog(traceInfo, ".ClusterName==Param.ClusterName");
        
        try
        {
          // The query reads ClusterName as text using mode 'T', and the result is compared with
          // Param.ClusterName by String.equals.
          boolean result6 = clusterNameQuery.resolveToString(tools, myStepPage, 'T').equals((tools.getParamValue("ClusterName")));
          pega.activityStepWhenExpressionEpilog(traceInfo, ".ClusterName==Param.ClusterName", result6);
          return result6;
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when", anyException);
          // Any runtime failure is rethrown as an indeterminate condition. The message starts with
          // the expression text, so the failing test can be identified.
          throw new IndeterminateConditionalException(".ClusterName==Param.ClusterName " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        // This runs whether the test returned or threw, and hands the When frame back with
        // checkMessage1 set to true.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage1, targetConditionFrame1);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(contextFrame3);
    }
  }
  
  /**
   * Copies BuildName from the SOURCE page into Param.BuildName. Each clipboard access runs inside
   * its own frame, and myStepPage is restored afterwards.
   */
  private int when_2(int forEachCounter, String iterationTarget, RuleTraceInfo traceInfo)
  {
    
    ClipboardPage source5 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target7 = pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(traceInfo, "1.2.1", "Set Param.BuildName", source5, target7);
    // This initial value is overwritten by the query. If the query throws, the exception
    // propagates before any parameter is set.
    String buildName = "";
    PRStackFrame sourceFrame7 = null;
    
    try
    {
      sourceFrame7 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = sourceFrame7.getStepPage();
      
      // Query for property ".BuildName"
      buildName = buildNameQuery.resolveToString(tools, myStepPage,
                                                       'T');
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame7);
    }
    
    /* Set Parameter */
    
    PRStackFrame targetFrame4 = null;
    
    try
    {
      targetFrame4 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = targetFrame4.getStepPage();
      // The parameter is written while the TARGET frame is active. Here TARGET and SOURCE are the
      // same results page.
      tools.putParamValue("BuildName", 'T', buildName);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame4);
    }
    
    this.actionEpilog(traceInfo, "1.2.1", "Set Param.BuildName", source5, target7);
    
    return CODE_CONTINUE;
  }
  
  private boolean whenCondition_1(RuleTraceInfo traceInfo)
  {
    boolean checkMessage2 = true;
    
    PRStackFrame targetConditionFrame2 = pega.pushStackFrame("When", null, false, true);
    
    try
    {
      pega.activityStepWhenExpressionProlog(traceInfo, "Param.BuildName==\"\"");
      
      try
      {
        // An empty Param.BuildName means no results page matched ClusterName, or the matched page
        // had an empty BuildName.
        boolean result10 = (tools.getParamValue("BuildName")).equals("");
        pega.activityStepWhenExpressionEpilog(traceInfo, "Param.BuildName==\"\"", result10);
        return result10;
      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when", anyException);
        throw new IndeterminateConditionalException("Param.BuildName==\"\" " + anyException.getMessage(), anyException);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage2, targetConditionFrame2);
    }
  }
  
  /**
   * Records a failure message in .pyTextValue(1) and traces an Exit step. It returns
   * CODE_EXIT_MODEL so that perform ends before any integer is set.
   */
  private int when_1(RuleTraceInfo traceInfo)
  {
    
    ClipboardPage source6 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target8 = pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(traceInfo, "2.1", "Set .pyTextValue(1)", source6, target8);
    pega.setViaPropRef(".pyTextValue(1)", pRef_11, myStepPage, "Pega Version not set.", "sTN", false, true);
    this.actionEpilog(traceInfo, "2.1", "Set .pyTextValue(1)", source6, target8);
    this.actionProlog(traceInfo, "2.2", "Exit Data Transform", null, null);
    this.actionEpilog(traceInfo, "2.2", "Exit Data Transform", null, null);
    
    return CODE_EXIT_MODEL;
  }
  
  
  private static final Map oMetaData;
  
  static
  {
    // This map holds a single entry and is shared by every instance; getMetadata returns this same
    // map.
    oMetaData = new HashMap(1);
    
    oMetaData.put(".pyCallSuperClassModel", "true");
  
  }
  
  public Map getMetadata()
  {
    return oMetaData;
  }
  
  private static final String[] oDependencies = new String[] {
    "Rule-Obj-Model:SETPEGAPLATFORMVERSION"
  };

  
  /**
   * This is the rule's own dependency record, marked as an inherited dependency and not inline
   * embedded; getDependentRuleInfos returns this same array.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {
    new DependentRuleInfo(
"SETPEGAPLATFORMVERSION"
, "Rule-Obj-Model"
,"PEGAAES-"
, false
,""
,"PegaAES"
,"09-01-01"
,"RULE-OBJ-MODEL PEGAAES- SETPEGAPLATFORMVERSION #20210617T022649.418 GMT"
,"!SETPEGAPLATFORMVERSION"
, true /* inherited dependency */
, false /* isInlineEmbed */
, "ABSOLUTE_ULTIMATE_STEP_PAGE"
, -539849924
)

  };
  
  public void fuaInit()
  {
  }
  
  public void fuaDestroy()
  {
  }
  
  public String[] getUsedRules() {
    return oDependencies;
  }
  
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }
  
  /**
   * This returns a fixed content hash for the class as a whole, independent of any instance.
   */
  public static String getFUAContentHash()
  {
    return "08e5fa613a2019691c054c65bf318c35";
  }
  

  
  /**
   * These are control codes returned by the step helpers. perform continues on 0, leaves the page
   * loop on 1 and ends the whole transform on 2.
   */
  private static final int CODE_CONTINUE = 0;
  
  private static final int CODE_EXIT_ITERATION = 1;
  
  private static final int CODE_EXIT_MODEL = 2;
  
  

  public String getDefinitionAppliesToClass() { return "PegaAES-"; }
  
  
  public String getAspect() { return "Model"; }

  
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo_0;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion() {
    // This builds a new two-element array each call, holding the rule set name and then its
    // version, both taken from traceInfo_0.
    return new String[] { traceInfo_0.getRuleSetName(), traceInfo_0.getRuleSetVersion() };
  }

  
  /**
   * This is the step page currently in scope. It is nulled on reuse and reset by perform from
   * tools.getStepPage() before any step runs.
   */
  private ClipboardPage myStepPage;
  
  
  /**
   * Binds both tools and pega to the one context and clears per-run state. It must run before
   * perform, and the constructor calls it.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    this.tools = aContext;
    this.pega = aContext;
    
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  
  String pz_CurrentRuleKey = "";
  

  /**
   * Each property reference ends with a property name and a subscript. These match the textual
   * reference passed beside it to setViaPropRef, here pyIntegerValue at index 3.
   */
  public static final String[] pRef_4 = new String[] {"" ,"" ,"pyIntegerValue","3"};
  

  public static final String[] pRef_2 = new String[] {"" ,"" ,"pyIntegerValue","1"};
  

  public static final String[] pRef_3 = new String[] {"" ,"" ,"pyIntegerValue","2"};
  

  public static final String[] pRef_11 = new String[] {"" ,"" ,"pyTextValue","1"};
  

  /**
   * These are prebuilt scalar queries that are shared statically. whenCondition_2 and when_2 run
   * them against whichever step page is current at the time.
   */
  private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
  
  private static final ScalarValueQuery buildNameQuery = FUAUtil.createQueryBuilder().scalarProperty("BuildName").buildScalarValueQuery();
  
  /**
   * This trace descriptor is shared by perform and by both unqualified-version accessors, so they
   * all report the same rule identity.
   */
  private static final RuleTraceInfo traceInfo_0 = 
    new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES- SETPEGAPLATFORMVERSION #20210617T022649.418 GMT"
    ,"PegaAES- SetPegaPlatformVersion"
    ,"PegaAES"
    ,"09-01-01"
    ,"20210617T022649.418 GMT"
    );
  
  
}
