package com.belvarex.generated.html_section;

import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ra_stream_registeractivities_7eb0bb20000aad05f2d98a0200924f31 extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.WebAllowable    {

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_HTML_Section.RegisterActivities.Data_Portal.Stream");

  private static Map<String,String[]> oCellRuntimeParamsMap = new HashMap<String,String[]>();
  private static Map<String,String> oControlPathsMap = new HashMap<String,String>();
  private static Map<String,com.lanritec.belvarex.priv.generator.AssemblyParameters> oAssemblyParamsMap = null;
  private static final int pzChecksum = -1730754844;
  private static boolean pz_isValidAssembly = true;


  private Map mParentStreamProperties = null;
  protected String pz_CurrentRuleKey;
  private com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities controlRuntimeUtilities = null;

  public ra_stream_registeractivities_7eb0bb20000aad05f2d98a0200924f31(com.lanritec.belvarex.priv.PegaAPI aContext)   {
    cleanForReuse(aContext);
    controlRuntimeUtilities = tools.getControlUtilities();
    initAssemblyParameters(tools);

  }
  public static Map<String,com.lanritec.belvarex.priv.generator.AssemblyParameters> getAssemblyParametersMap(com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools) {

    initAssemblyParameters(tools);

    Map<String,com.lanritec.belvarex.priv.generator.AssemblyParameters> clone = new HashMap<String,com.lanritec.belvarex.priv.generator.AssemblyParameters>();
    clone.putAll(oAssemblyParamsMap);
    return clone;

  } //getAssemblyParametersMap

  public static void initAssemblyParameters(com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools)
  {
    try {
      if (oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()) {
        oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);
        if(oAssemblyParamsMap != null && !oAssemblyParamsMap.isEmpty())
        {
          oControlPathsMap = null;
          oCellRuntimeParamsMap= null;
        }
      }
    } catch (java.lang.IllegalStateException ilex) {
      //Set all controls as invalid
      pz_isValidAssembly = false;
    }
  } //initAssemblyParameters

  @Override
  public boolean isAllowedInWeb() {

      return true;
  }
  private static String pxUniqueStreamHash = "ba970d6dd9fe11a872cc31eda0cb860040342b4d";
  private boolean pxIsNonTemplateStream = false;

  private char previousTemplatingStatus = '\u0000';

  public void execute()   {

    if (!pz_isValidAssembly) {
      throw new com.lanritec.belvarex.pub.PRRuntimeException("Invalid Section Assembly " );
    }
    previousTemplatingStatus = '\u0000';
    pzAuto.beginStream(pega);
    initRequiredPages();

    // set up page context
    pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();
    // set the content type
    mStreamResponse.setContentType("text/html;charset=UTF-8");
    try {
      pxUniqueStreamHash = "ba970d6dd9fe11a872cc31eda0cb860040342b4d";

      // Register the section with the runtime context tree
      pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("RegisterActivities", pxUniqueStreamHash);

      pxIsNonTemplateStream = hasNonTemplateMethod_1();
      pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", pxUniqueStreamHash);

      if (!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream, true, pxUniqueStreamHash + "_1", false)) {

        pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
        return;
      }
      if (previousTemplatingStatus == '\u0000') {
        previousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
      }
      pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream", String.valueOf(pxIsNonTemplateStream));
        pxIsNonTemplateStream = true;
        pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(pxUniqueStreamHash + "_1");

        String prevRuleKey = pz_CurrentRuleKey;
        pz_CurrentRuleKey = "RULE-HTML-SECTION @BASECLASS REGISTERACTIVITIES #20210726T070642.563 GMT";
        String prevClass = mStreamResponse.getJspBaseClass();
        mStreamResponse.setJspBaseClass("Rule-HTML-Section");
        Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
        mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);
        if (mParentStreamProperties == null) {
          mParentStreamProperties = pega.getStreamProperties();
  	   if (mParentStreamProperties == null) {
             mParentStreamProperties = Collections.EMPTY_MAP;
  	   }
        }
        pega.setStreamProperties(oStreamProperties_1);

        try {
          if(pega.streamProlog(oTraceInfo_0)) {

            if(!pzDispatchToInvokedMethod()){
              performStream_1();
            }
          }

        } catch (Throwable thr) {
          pzSection.abortComponent();

          oLog.error(pzAuto.getException().getSectionMsg(), thr);
          throw new com.lanritec.belvarex.pub.PRRuntimeException(pzAuto.getException().getSectionMsg()+" : "+thr.getMessage(), thr);
        }
        finally {
          mStreamResponse.setPropertyDefinitions(prevPropDefs);
          mStreamResponse.setJspBaseClass(prevClass);
          pz_CurrentRuleKey = prevRuleKey;
          pega.streamEpilog(oTraceInfo_0,false);
          pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();
          pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
          pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);
        }
    }
    catch(Throwable ex) {
      handleError(ex);
    }
    finally {
      pzAuto.finishStream();

      // release page context
      if (pega.getJSPFactory() != null) {
        pega.getJSPFactory().releasePageContext(pageContext);
      }

      // return request to the pool
      pega.returnHTTPServletRequest(request);
    }
  }


  public void fuaInit() {
  }
  public void fuaDestroy() {
  }
  private static final String[] oDependencies = {
      "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", 
      "Rule-HTML-Section:REGISTERACTIVITIES",};
  @Override
  public String[] getUsedRules() {
      return oDependencies;
  }
private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
      new com.lanritec.belvarex.priv.generator.DependentRuleInfo(  "PZASSEMBLEPREPROCESS",  "Rule-Obj-Activity",  "RULE-HTML-SECTION",  true,  "Rule-HTML-Section",  "Pega-UIEngine",  "08-03-01",  "RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT",  "!PZASSEMBLEPREPROCESS",  true,  false,  "ABSOLUTE_IS_NOT_PRIMARY", 1),
      new com.lanritec.belvarex.priv.generator.DependentRuleInfo(  "REGISTERACTIVITIES",  "Rule-HTML-Section",  "@BASECLASS",  false,  "",  "PegaAES",  "09-04-01",  "RULE-HTML-SECTION @BASECLASS REGISTERACTIVITIES #20210726T070642.563 GMT",  "!REGISTERACTIVITIES",  true,  false,  "ABSOLUTE_ULTIMATE_STEP_PAGE", -1730754844),};

  @Override
  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
  }
  public static String getFUAContentHash()
  {
      return "ba2d7236d1a03ea2fbffb87ff461fbc9";
  }

  public String getDefinitionAppliesToClass() {
    return "@baseclass";
  }
  public String getAspect() {
    return "Stream";
  }

  private void performStream_1() throws Throwable {
    registerActivity0(tools,  "@baseclass.GetTenantNameFeedback");

    tools.appendString(" ");

    registerActivity1(tools,  "@baseclass.ShowLogoffTimer");

    tools.appendString(" ");

    registerActivity2(tools,  "@baseclass.ReturnTenantAndThreadName");

    tools.appendString(" ");

    registerActivity3(tools,  "@baseclass.doUIAction");

    tools.appendString(" ");

    registerActivity4(tools,  "Work-.Open");

    tools.appendString(" ");

    registerActivity5(tools,  "@baseclass.pzTransformAndRun");

    tools.appendString(" ");

    registerActivity6(tools,  "PegaAES-UI-EventViewer.PreChartPointClick");

    tools.appendString(" ");

    registerActivity7(tools,  "PegaAES-Data-Alert.DisplayAlert");

    tools.appendString(" ");

    registerActivity8(tools,  "PegaAES-Data-Exception.DisplayException");

    tools.appendString(" ");

    registerActivity9(tools,  "@baseclass.ShowCaseInPortal");

    tools.appendString(" <!-- Enterprise health related start --> ");

    registerActivity10(tools,  "PegaAES-Data-IndicatorChange.ShowIC");

    tools.appendString(" ");

    registerActivity11(tools,  "PegaAES-Data-IndicatorChange.ShowIndicatorReport");

    tools.appendString(" ");

    registerActivity12(tools,  "PegaAES-Data-Indicator.DeleteNodeWithoutData");

    tools.appendString(" ");

    registerActivity13(tools,  "PegaAES-UI-EnterpriseHealth.SetupClusterHealth");

    tools.appendString(" ");

    registerActivity14(tools,  "PegaAES-Data-Indicator.DeleteNode");

    tools.appendString(" ");

    registerActivity15(tools,  "PegaAES-Data-Indicator.CreateClusterRule");

    tools.appendString(" ");

    registerActivity16(tools,  "PegaAES-Data-Indicator.CreateNodeRule");

    tools.appendString(" ");

    registerActivity17(tools,  "PegaAES-Data-Indicator.RemoveIndicatorRule");

    tools.appendString(" ");

    registerActivity18(tools,  "PegaAES-Data-Indicator.GetHandleForIndicator");

    tools.appendString(" ");

    registerActivity19(tools,  "PegaAES-Data-Cluster.ShowNodeHarness");

    tools.appendString(" ");

    registerActivity20(tools,  "PegaAES-Data-Indicator.GetSingleNodeStatusAsJSON");

    tools.appendString(" ");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage ActionPage = ((com.lanritec.belvarex.priv.PegaAPI)tools).getUIEngine().getUIActionPage("openUrlInWindow");

    ActionPage.getPage("pyActionAPI").putString("pyActivity",  "PegaAES-Data-IndicatorChange.ShowIndicatorReport");

    ActionPage.getPage("pyActionAPI").putString("pyUseAlternateUrlBase",  "false");

    ((com.lanritec.belvarex.priv.PegaAPI)tools).getUIEngine().getUIAction(ActionPage).register();

    ActionPage.removeFromClipboard();

    tools.appendString(" <!-- Enterprise health related end --> ");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage UIActionPage = ((com.lanritec.belvarex.priv.PegaAPI)tools).getUIEngine().getUIActionPage("openWorkByHandle");

    com.lanritec.belvarex.pub.clipboard.ClipboardPage actionAPI = UIActionPage.getPage("pyActionAPI");
    actionAPI.putString("pyKey",  tools.findPage("pxThread").getProperty("AssignmentHandle").getStringValue());

    ((com.lanritec.belvarex.priv.PegaAPI)tools).getUIEngine().getUIAction(UIActionPage).register();

    UIActionPage.removeFromClipboard();
  }

  private static final Map oPropDefinitions_1 = null;
  private static final Map oStreamProperties_1;
  static {
    oStreamProperties_1 = new HashMap();
    oStreamProperties_1.put("pyRuleAvailable","Yes");
    oStreamProperties_1.put("pyCircumstanceDateProp","");
    oStreamProperties_1.put("pyCircumstanceVal","");
    oStreamProperties_1.put("pyMethodStatus","");
    oStreamProperties_1.put("pyClassName","@baseclass");
    oStreamProperties_1.put("pyCircumstanceProp","");
    oStreamProperties_1.put("pzInsKey","RULE-HTML-SECTION @BASECLASS REGISTERACTIVITIES #20210726T070642.563 GMT");
    oStreamProperties_1.put("pxObjClass","Rule-HTML-Section");
    oStreamProperties_1.put("pyCircumstanceDate","");
    oStreamProperties_1.put("pyRuleEnds","");
    oStreamProperties_1.put("pyRuleStarts","");
    oStreamProperties_1.put("pyJavaGenerateAPIVersion","04-02");
    oStreamProperties_1.put("pyXMLType","");
    oStreamProperties_1.put("pyRuleSet","PegaAES");
    oStreamProperties_1.put("pyCorrType","");
    oStreamProperties_1.put("pyStreamName","RegisterActivities");
    oStreamProperties_1.put("pyRuleSetVersion","09-04-01");
  };
  private boolean hasNonTemplateMethod_1() {
    return true;
  }
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0 = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-SECTION @BASECLASS REGISTERACTIVITIES #20210726T070642.563 GMT","@baseclass RegisterActivities","PegaAES","09-04-01","20210726T070642.563 GMT");
  public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo_0;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
  }
  private boolean hasNonTemplateComponent() {
      return true;
  }

  private static void registerActivity0(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(0, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static java.lang.invoke.MethodHandle linkFunctionHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
          } catch (ReflectiveOperationException error) {
              linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
          } catch (LinkageError error) {
              linked = LinkageCell.keep(1, null, error);
          }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType linkFunctionType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class);
  }

  private static java.lang.invoke.MethodType registerActivityType() {
      return java.lang.invoke.MethodType.methodType(void.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class);
  }

  private static void registerActivity1(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(2, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(2, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity2(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(3, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(3, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity3(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(4, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(4, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity4(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(5, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(5, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity5(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(6, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(6, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity6(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(7, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(7, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity7(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(8, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(8, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity8(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(9, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(9, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity9(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(10, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(10, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity10(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(11, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(11, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity11(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(12, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(12, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity12(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(13, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(13, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity13(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(14);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(14, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(14, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity14(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(15);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(15, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(15, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity15(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(16);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(16, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(16, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity16(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(17);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(17, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(17, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity17(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(18);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(18, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(18, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity18(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(19);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(19, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(19, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity19(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(20);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(20, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(20, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static void registerActivity20(final com.lanritec.belvarex.pub.runtime.PublicAPI param0, final java.lang.String param1) {
      LinkageCell linked = LinkageCell.cells.get(21);
      if(linked == null) {
          try {
              linked = LinkageCell.keep(21, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
          } catch (LinkageError error) {
              linked = LinkageCell.keep(21, null, error);
          }
      }
      try {
          ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
          throw LinkageCell.<RuntimeException>pass(thrown);
      }
  }

  private static final class LinkageCell {

      static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(22);

      final java.lang.Object value;

      final java.lang.LinkageError error;

      LinkageCell(java.lang.Object value, java.lang.LinkageError error) {
          this.value = value;
          this.error = error;
      }

      static LinkageCell keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
          LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
          return LinkageCell.cells.get(cell);
      }

      java.lang.Object get() {
          if(error != null)
              throw error;
          return value;
      }

      static java.lang.Object site(java.lang.invoke.MethodHandle linkage, java.lang.Object ... arguments) {
          try {
              java.lang.Object made = linkage.invokeWithArguments(arguments);
              if(!(made instanceof java.lang.invoke.CallSite))
                  throw new java.lang.ClassCastException();
              if(!(((java.lang.invoke.CallSite) made).getTarget().type().equals((java.lang.invoke.MethodType) arguments[2])))
                  throw new java.lang.invoke.WrongMethodTypeException();
              return made;
          } catch (java.lang.Error error) {
              throw error;
          } 
           catch (java.lang.Throwable fault) {
              throw new java.lang.BootstrapMethodError(fault);
          }
      }

      static java.lang.Object constant(java.lang.invoke.MethodHandle linkage, java.lang.Object ... arguments) {
          try {
              if(linkage.type().parameterCount() < 2 || (!(java.lang.invoke.MethodHandles.Lookup.class.isAssignableFrom(linkage.type().parameterType(0)))))
                  throw new java.lang.BootstrapMethodError();
              return ((java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])).invoke(linkage.invokeWithArguments(arguments));
          } catch (java.lang.Error error) {
              throw error;
          } 
           catch (java.lang.Throwable fault) {
              throw new java.lang.BootstrapMethodError(fault);
          }
      }

      static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
          if(error.getCause() instanceof java.lang.LinkageError)
              return (java.lang.LinkageError) error.getCause();
          java.lang.LinkageError reversed = new java.lang.IncompatibleClassChangeError(error.getMessage());
          if(error instanceof java.lang.IllegalAccessException)
              reversed = new java.lang.IllegalAccessError(error.getMessage());
          if(error instanceof java.lang.NoSuchMethodException)
              reversed = new java.lang.NoSuchMethodError(error.getMessage());
          if(error instanceof java.lang.NoSuchFieldException)
              reversed = new java.lang.NoSuchFieldError(error.getMessage());
          reversed.initCause(error.getCause() == null ? error : error.getCause());
          return reversed;
      }

      static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
          throw (T) thrown;
      }
  }
  
}
