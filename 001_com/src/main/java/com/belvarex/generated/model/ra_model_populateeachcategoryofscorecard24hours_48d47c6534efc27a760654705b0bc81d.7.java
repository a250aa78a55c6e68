package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

/*
 * Generated model class. This part holds the step that writes the
 * time-saved text, the static metadata and property references, the
 * prepared queries, and the trace information that the class relies on.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
  private int otherwiseWhen_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");

    // The step label and "6.1.5.27.1" appear again in actionEpilog below; both calls must pass the
    // same values so the trace pairs them.
    actionProlog(pz_CurrentTraceInfo, "6.1.5.27.1", "Set .TimeSaved", source, target);

    // Stays empty if computing the text throws; the exception then leaves this method before
    // TARGET is written, so .TimeSaved is never set to an empty string by this path.
    String timeSavedText = "";

    PRStackFrame frameSource = null;
    try {
      // The time is read from the SOURCE page in the PegaAES-Work-Action frame; myStepPage must
      // point at that page while scalarValueQuery_71 resolves pxCreateDateTime.
      frameSource = pega.pushStackFrame("PegaAES-Work-Action", null, pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = frameSource.getStepPage();

      // "<hours> HR <minutes mod 60> MIN" since creation, with ".0" removed
      timeSavedText = (String) pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] { new StringBuilder(String.valueOf(Double.toString(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[] { scalarValueQuery_71.resolveToString(tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "h" })).doubleValue()))).append(" HR ").append(BigDecimal.valueOf(((Double) pega.resolveMethodCall("DateTimeDifference--(String,String,String)", "DateTimeDifference", null, null, new Object[] { scalarValueQuery_71.resolveToString(tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), "m" })).doubleValue()).remainder(BigDecimal.valueOf(60L)).format(-1, -1)).append(" MIN").toString(), ".0", "" });

    } finally {
      // Popping in finally restores the previous step page even when the difference call or the
      // replace fails, so later steps do not run against the SOURCE page.
      this.myStepPage = pega.popStackFrameAndReturnStepPage(frameSource);
    }
    // The TARGET frame is pushed only after the SOURCE frame is popped; the two frames are never
    // active together.
    PRStackFrame frameTarget = null;
    try {
      // Writing happens in the PegaAES-Data-TopOffenders-Urgency frame on the TARGET page, not on
      // the page the time was read from.
      frameTarget = pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = frameTarget.getStepPage();

      // pRef_119 is the reference for TimeSaved; the ".TimeSaved" text and the reference name the
      // same property.
      pega.setViaPropRef(".TimeSaved", ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d.pRef_119, myStepPage, timeSavedText, "sTN", false, true);

    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(frameTarget);
    }

    // Reached only when both frames were pushed and popped without an exception.
    actionEpilog(pz_CurrentTraceInfo, "6.1.5.27.1", "Set .TimeSaved", source, target);

    // Always returns CODE_CONTINUE (0), so this step never ends the iteration or the model.
    return 0;
  }

  /**
   * Holds one entry, .pyCallSuperClassModel, which is put into it once in the static block below.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  /**
   * Return codes for the step methods: 0 continues, 1 exits the current iteration, 2 exits the
   * whole model.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Set for the length of each pushed frame and restored from the value returned when the frame is
   * popped.
   */
  private ClipboardPage myStepPage;

  public Map getMetadata() {
    return oMetaData;
  }

  /**
   * Nothing is held between uses, so there is nothing to set up here or release in fuaDestroy.
   */
  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * A fixed value; it changes only when this class is generated again.
   */
  public static String getFUAContentHash() {
    return "d9676ca6d856b42663c3be748229f9fd";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-Data-Scorecard-Snapshot";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call: rule set name first, then its version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Resets per-use state so a pooled instance starts from the new context; tools and pega become
   * the same object.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = this.pega = aContext;
    myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";

  public static final String[] pRef_20;
  public static final String[] pRef_88;
  public static final String[] pRef_92;
  public static final String[] pRef_14;
  public static final String[] pRef_100;
  public static final String[] pRef_1;
  public static final String[] pRef_2;
  public static final String[] pRef_107;
  public static final String[] pRef_111;
  public static final String[] pRef_36;
  public static final String[] pRef_68;
  public static final String[] pRef_80;
  public static final String[] pRef_32;
  public static final String[] pRef_13;
  public static final String[] pRef_96;
  public static final String[] pRef_44;
  public static final String[] pRef_15;
  public static final String[] pRef_52;
  public static final String[] pRef_56;
  public static final String[] pRef_11;
  public static final String[] pRef_119;
  public static final String[] pRef_76;
  public static final String[] pRef_65;
  public static final String[] pRef_48;
  public static final String[] pRef_24;
  public static final String[] pRef_40;
  public static final String[] pRef_12;
  public static final String[] pRef_28;
  public static final String[] pRef_6;
  public static final String[] pRef_84;
  public static final String[] pRef_103;
  private static final ScalarValueQuery scalarValueQuery_7;
  private static final ScalarValueQuery scalarValueQuery_59;
  private static final ScalarValueQuery scalarValueQuery_23;
  private static final PropertyQuery propertyQuery_74;
  private static final ScalarValueQuery scalarValueQuery_3;
  private static final ScalarValueQuery scalarValueQuery_87;
  private static final ScalarValueQuery scalarValueQuery_91;
  private static final ScalarValueQuery scalarValueQuery_75;
  private static final ScalarValueQuery scalarValueQuery_79;
  private static final ScalarValueQuery scalarValueQuery_51;
  private static final ScalarValueQuery scalarValueQuery_95;
  private static final ScalarValueQuery scalarValueQuery_35;
  private static final ScalarValueQuery scalarValueQuery_27;
  private static final ScalarValueQuery scalarValueQuery_47;
  private static final ScalarValueQuery scalarValueQuery_83;
  private static final ScalarValueQuery scalarValueQuery_62;
  private static final ScalarValueQuery scalarValueQuery_19;
  private static final ScalarValueQuery scalarValueQuery_31;
  private static final ScalarValueQuery scalarValueQuery_43;
  private static final ScalarValueQuery scalarValueQuery_71;
  private static final ScalarValueQuery scalarValueQuery_110;
  private static final ScalarValueQuery scalarValueQuery_39;
  private static final ScalarValueQuery scalarValueQuery_55;
  private static final ScalarValueQuery scalarValueQuery_8;
  private static final ScalarValueQuery scalarValueQuery_4;
  private static final ScalarValueQuery scalarValueQuery_99;
  private static final RuleTraceInfo oTraceInfo_0;

  static {
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:POPULATEEACHCATEGORYOFSCORECARD24HOURS" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("POPULATEEACHCATEGORYOFSCORECARD24HOURS", "Rule-Obj-Model", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT POPULATEEACHCATEGORYOFSCORECARD24HOURS #20210617T022648.686 GMT", "!POPULATEEACHCATEGORYOFSCORECARD24HOURS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1969698721) };
    pRef_20 = new String[] { "", "", "WorkObjectID", "" };
    pRef_88 = new String[] { "", "", "IsWebUserAffected", "" };
    pRef_92 = new String[] { "", "", "PriorityTrend", "" };
    // "<last>" addresses the last entry of the Categories list, while "<append>" in pRef_11 adds a
    // new entry; the steps that set the label must run before those that fill the last entry.
    pRef_14 = new String[] { "", "", "Categories", "<last>", "ShowCategoryRangeAndTotalTime", "" };
    pRef_100 = new String[] { "", "", "ProblemCorrelation", "" };
    pRef_1 = new String[] { "", "", "ScorecardType", "" };
    pRef_2 = new String[] { "", "", "SourceApplication", "" };
    pRef_107 = new String[] { "", "", "CurrentWeekKPIPerActionItem", "" };
    pRef_111 = new String[] { "", "", "LastWeekKPIPerActionItem", "" };
    pRef_36 = new String[] { "", "", "StatusWork", "" };
    pRef_68 = new String[] { "", "", "LastEvent", "" };
    pRef_80 = new String[] { "", "", "IsBatchAffected", "" };
    pRef_32 = new String[] { "", "", "pyDescription", "" };
    pRef_13 = new String[] { "", "", "Categories", "<last>", "RowNumberColor", "" };
    pRef_96 = new String[] { "", "", "ImpactedApplication", "" };
    pRef_44 = new String[] { "", "", "Urgency", "" };
    pRef_15 = new String[] { "", "", "Categories", "<last>", "ActionItemDetails", "" };
    pRef_52 = new String[] { "", "", "LastWeekOccurrences", "" };
    pRef_56 = new String[] { "", "", "TrackingReference", "" };
    pRef_11 = new String[] { "", "", "Categories", "<append>", "pyLabel", "" };
    pRef_119 = new String[] { "", "", "TimeSaved", "" };
    pRef_76 = new String[] { "", "", "TotalImpactTime", "" };
    pRef_65 = new String[] { "", "", "LastOccurred", "" };
    pRef_48 = new String[] { "", "", "CurrentWeekOccurrences", "" };
    pRef_24 = new String[] { "", "", "WorkObjectKey", "" };
    pRef_40 = new String[] { "", "", "AssignedTo", "" };
    pRef_12 = new String[] { "", "", "Categories", "<last>", "ReactionTimeOrImpactLabel", "" };
    pRef_28 = new String[] { "", "", "pyLabel", "" };
    pRef_6 = new String[] { "", "", "Name", "" };
    pRef_84 = new String[] { "", "", "IsServiceAffected", "" };
    pRef_103 = new String[] { "", "", "KPIType", "" };
    scalarValueQuery_7 = FUAUtil.createQueryBuilder().scalarProperty("CurrentCluster").buildScalarValueQuery();
    scalarValueQuery_59 = FUAUtil.createQueryBuilder().scalarProperty("KPIType").buildScalarValueQuery();
    scalarValueQuery_23 = FUAUtil.createQueryBuilder().scalarProperty("pzInsKey").buildScalarValueQuery();
    // The same property as scalarValueQuery_75, built as a PropertyQuery instead of a scalar value
    // query.
    propertyQuery_74 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildPropertyQuery();
    scalarValueQuery_3 = FUAUtil.createQueryBuilder().scalarProperty("CurrentApplication").buildScalarValueQuery();
    scalarValueQuery_87 = FUAUtil.createQueryBuilder().scalarProperty("IsWebUserAffected").buildScalarValueQuery();
    scalarValueQuery_91 = FUAUtil.createQueryBuilder().scalarProperty("pyUrgencyWorkAdjust").buildScalarValueQuery();
    scalarValueQuery_75 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPI").buildScalarValueQuery();
    scalarValueQuery_79 = FUAUtil.createQueryBuilder().scalarProperty("IsBatchAffected").buildScalarValueQuery();
    scalarValueQuery_51 = FUAUtil.createQueryBuilder().scalarProperty("LastWeekOccurrences").buildScalarValueQuery();
    scalarValueQuery_95 = FUAUtil.createQueryBuilder().scalarProperty("ImpactedApplication").buildScalarValueQuery();
    scalarValueQuery_35 = FUAUtil.createQueryBuilder().scalarProperty("pyStatusWork").buildScalarValueQuery();
    scalarValueQuery_27 = FUAUtil.createQueryBuilder().scalarProperty("pyLabel").buildScalarValueQuery();
    scalarValueQuery_47 = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();
    scalarValueQuery_83 = FUAUtil.createQueryBuilder().scalarProperty("IsServiceAffected").buildScalarValueQuery();
    scalarValueQuery_62 = FUAUtil.createQueryBuilder().scalarProperty("LastEvent").buildScalarValueQuery();
    scalarValueQuery_19 = FUAUtil.createQueryBuilder().scalarProperty("pyID").buildScalarValueQuery();
    scalarValueQuery_31 = FUAUtil.createQueryBuilder().scalarProperty("pyDescription").buildScalarValueQuery();
    scalarValueQuery_43 = FUAUtil.createQueryBuilder().scalarProperty("pxUrgencyWork").buildScalarValueQuery();
    // Read in otherwiseWhen_2 as the start time for the hour and minute differences to the current
    // time.
    scalarValueQuery_71 = FUAUtil.createQueryBuilder().scalarProperty("pxCreateDateTime").buildScalarValueQuery();
    scalarValueQuery_110 = FUAUtil.createQueryBuilder().scalarProperty("LastWeekKPI").buildScalarValueQuery();
    scalarValueQuery_39 = FUAUtil.createQueryBuilder().scalarProperty("pyAssignedOperator").buildScalarValueQuery();
    scalarValueQuery_55 = FUAUtil.createQueryBuilder().scalarProperty("TrackingReference").buildScalarValueQuery();
    scalarValueQuery_8 = FUAUtil.createQueryBuilder().scalarProperty("SourceApplication").buildScalarValueQuery();
    scalarValueQuery_4 = FUAUtil.createQueryBuilder().scalarProperty("Name").buildScalarValueQuery();
    scalarValueQuery_99 = FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
    // Its rule set name and version are what getRuleSetForUnqualifiedVersion returns.
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-SCORECARD-SNAPSHOT POPULATEEACHCATEGORYOFSCORECARD24HOURS #20210617T022648.686 GMT", "PegaAES-Data-Scorecard-Snapshot PopulateEachCategoryOfScorecard24Hours", "PegaAES", "09-01-01", "20210617T022648.686 GMT");
  }

}
