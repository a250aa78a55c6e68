package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Generated data transform that fills the top-offender urgency fields from the source work page
 * and runs the conditional branches that depend on the iteration state.
 */
public class ra_model_populateeachcategoryofscorecard24hours_48d47c6534efc27a760654705b0bc81d extends AbstractModel
        implements Activity, FUASupport, FUAReusable, MetadataAvail {
  /**
   * This field is the step page of whichever stack frame is currently pushed. Every push assigns
   * it, and every finally block resets it from the pop, so it always matches the frame that is
   * active at that moment.
   */
  private ClipboardPage myStepPage;

  // ============================================================
  // Property references
  // ============================================================
  public static final String[] pRef_20;
  public static final String[] pRef_88;
  public static final String[] pRef_92;
  public static final String[] pRef_100;
  public static final String[] pRef_36;
  public static final String[] pRef_68;
  public static final String[] pRef_80;
  public static final String[] pRef_32;
  public static final String[] pRef_96;
  public static final String[] pRef_44;
  public static final String[] pRef_52;
  public static final String[] pRef_56;
  public static final String[] pRef_76;
  public static final String[] pRef_65;
  public static final String[] pRef_48;
  public static final String[] pRef_24;
  public static final String[] pRef_40;
  public static final String[] pRef_28;
  public static final String[] pRef_84;
  public static final String[] pRef_103;

  // ============================================================
  // Cached query objects
  // ============================================================
  private static final ScalarValueQuery scalarValueQuery_59;
  private static final ScalarValueQuery scalarValueQuery_23;
  private static final PropertyQuery propertyQuery_74;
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
  private static final ScalarValueQuery scalarValueQuery_39;
  private static final ScalarValueQuery scalarValueQuery_55;
  private static final ScalarValueQuery scalarValueQuery_99;

  /**
   * This runs one pass of the for-each loop. It copies fields from the SOURCE work page onto the
   * TARGET urgency page, one step at a time in a fixed order. It returns 0 when every step has
   * run, or 2 when a When or Otherwise branch asks to exit the data transform.
   */
  private int forEach_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    // --- Set .WorkObjectID ---
    ClipboardPage workObjectIdSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    // The IfPresent lookups feed only the trace prolog and epilog, so those pages may be null. The
    // actual reads and writes use getScopedStepContext instead.
    ClipboardPage workObjectIdTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.1", "Set .WorkObjectID", workObjectIdSource, workObjectIdTarget);
    String workObjectIdValue = "";
    PRStackFrame workObjectIdSourceFrame = null;
    try {
      // The read happens inside a frame pushed on SOURCE. The finally block pops that frame even
      // when the query throws, so the stack and myStepPage stay balanced for the steps that
      // follow.
      workObjectIdSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = workObjectIdSourceFrame.getStepPage();
      workObjectIdValue = scalarValueQuery_19.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectIdSourceFrame);
    }
    PRStackFrame workObjectIdTargetFrame = null;
    try {
      // The write happens in its own frame on TARGET. Reading and writing are kept in separate
      // frames, so the source query always resolves against the work page and the set always lands
      // on the urgency page.
      workObjectIdTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = workObjectIdTargetFrame.getStepPage();
      // The value resolved from SOURCE is written as-is onto TARGET. The empty-string start value
      // only stands until the query returns, because an exception from the query leaves this step
      // before the set.
      this.pega.setViaPropRef(".WorkObjectID", pRef_20, this.myStepPage, workObjectIdValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectIdTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.1", "Set .WorkObjectID", workObjectIdSource, workObjectIdTarget);

    // --- Set .WorkObjectKey ---
    ClipboardPage workObjectKeySource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage workObjectKeyTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.2", "Set .WorkObjectKey", workObjectKeySource, workObjectKeyTarget);
    String workObjectKeyValue = "";
    PRStackFrame workObjectKeySourceFrame = null;
    try {
      workObjectKeySourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = workObjectKeySourceFrame.getStepPage();
      workObjectKeyValue = scalarValueQuery_23.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectKeySourceFrame);
    }
    PRStackFrame workObjectKeyTargetFrame = null;
    try {
      workObjectKeyTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = workObjectKeyTargetFrame.getStepPage();
      this.pega.setViaPropRef(".WorkObjectKey", pRef_24, this.myStepPage, workObjectKeyValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(workObjectKeyTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.2", "Set .WorkObjectKey", workObjectKeySource, workObjectKeyTarget);

    // --- Set .pyLabel ---
    ClipboardPage labelSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage labelTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.3", "Set .pyLabel", labelSource, labelTarget);
    String labelValue = "";
    PRStackFrame labelSourceFrame = null;
    try {
      labelSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = labelSourceFrame.getStepPage();
      labelValue = scalarValueQuery_27.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(labelSourceFrame);
    }
    PRStackFrame labelTargetFrame = null;
    try {
      labelTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = labelTargetFrame.getStepPage();
      this.pega.setViaPropRef(".pyLabel", pRef_28, this.myStepPage, labelValue, "sTN64", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(labelTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.3", "Set .pyLabel", labelSource, labelTarget);

    // --- Set .pyDescription ---
    ClipboardPage descriptionSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage descriptionTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.4", "Set .pyDescription", descriptionSource, descriptionTarget);
    String descriptionValue = "";
    PRStackFrame descriptionSourceFrame = null;
    try {
      descriptionSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = descriptionSourceFrame.getStepPage();
      descriptionValue = scalarValueQuery_31.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(descriptionSourceFrame);
    }
    PRStackFrame descriptionTargetFrame = null;
    try {
      descriptionTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = descriptionTargetFrame.getStepPage();
      this.pega.setViaPropRef(".pyDescription", pRef_32, this.myStepPage, descriptionValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(descriptionTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.4", "Set .pyDescription", descriptionSource, descriptionTarget);

    // --- Set .StatusWork ---
    ClipboardPage statusWorkSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage statusWorkTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.5", "Set .StatusWork", statusWorkSource, statusWorkTarget);
    String statusWorkValue = "";
    PRStackFrame statusWorkSourceFrame = null;
    try {
      statusWorkSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = statusWorkSourceFrame.getStepPage();
      statusWorkValue = scalarValueQuery_35.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(statusWorkSourceFrame);
    }
    PRStackFrame statusWorkTargetFrame = null;
    try {
      statusWorkTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = statusWorkTargetFrame.getStepPage();
      this.pega.setViaPropRef(".StatusWork", pRef_36, this.myStepPage, statusWorkValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(statusWorkTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.5", "Set .StatusWork", statusWorkSource, statusWorkTarget);

    // --- Set .AssignedTo ---
    ClipboardPage assignedToSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage assignedToTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.6", "Set .AssignedTo", assignedToSource, assignedToTarget);
    String assignedToValue = "";
    PRStackFrame assignedToSourceFrame = null;
    try {
      assignedToSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = assignedToSourceFrame.getStepPage();
      assignedToValue = scalarValueQuery_39.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(assignedToSourceFrame);
    }
    PRStackFrame assignedToTargetFrame = null;
    try {
      assignedToTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = assignedToTargetFrame.getStepPage();
      this.pega.setViaPropRef(".AssignedTo", pRef_40, this.myStepPage, assignedToValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(assignedToTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.6", "Set .AssignedTo", assignedToSource, assignedToTarget);

    // --- Set .Urgency ---
    ClipboardPage urgencySource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage urgencyTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.7", "Set .Urgency", urgencySource, urgencyTarget);
    // Urgency is carried as an int from resolveToInt all the way to the set, so any fraction on
    // the source side does not reach the target.
    int urgencyValue = 0;
    PRStackFrame urgencySourceFrame = null;
    try {
      urgencySourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = urgencySourceFrame.getStepPage();
      urgencyValue = scalarValueQuery_43.resolveToInt(this.tools, this.myStepPage, 'R');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(urgencySourceFrame);
    }
    PRStackFrame urgencyTargetFrame = null;
    try {
      urgencyTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = urgencyTargetFrame.getStepPage();
      this.pega.setViaPropRef(".Urgency", pRef_44, this.myStepPage, urgencyValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(urgencyTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.7", "Set .Urgency", urgencySource, urgencyTarget);

    // --- Set .CurrentWeekOccurrences ---
    ClipboardPage currentWeekOccurrencesSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage currentWeekOccurrencesTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.8", "Set .CurrentWeekOccurrences", currentWeekOccurrencesSource, currentWeekOccurrencesTarget);
    int currentWeekOccurrencesValue = 0;
    PRStackFrame currentWeekOccurrencesSourceFrame = null;
    try {
      currentWeekOccurrencesSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = currentWeekOccurrencesSourceFrame.getStepPage();
      currentWeekOccurrencesValue = scalarValueQuery_47.resolveToInt(this.tools, this.myStepPage, 'E');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(currentWeekOccurrencesSourceFrame);
    }
    PRStackFrame currentWeekOccurrencesTargetFrame = null;
    try {
      currentWeekOccurrencesTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = currentWeekOccurrencesTargetFrame.getStepPage();
      this.pega.setViaPropRef(".CurrentWeekOccurrences", pRef_48, this.myStepPage, currentWeekOccurrencesValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(currentWeekOccurrencesTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.8", "Set .CurrentWeekOccurrences", currentWeekOccurrencesSource, currentWeekOccurrencesTarget);

    // --- Set .LastWeekOccurrences ---
    ClipboardPage lastWeekOccurrencesSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastWeekOccurrencesTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.9", "Set .LastWeekOccurrences", lastWeekOccurrencesSource, lastWeekOccurrencesTarget);
    int lastWeekOccurrencesValue = 0;
    PRStackFrame lastWeekOccurrencesSourceFrame = null;
    try {
      lastWeekOccurrencesSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastWeekOccurrencesSourceFrame.getStepPage();
      lastWeekOccurrencesValue = scalarValueQuery_51.resolveToInt(this.tools, this.myStepPage, 'E');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastWeekOccurrencesSourceFrame);
    }
    PRStackFrame lastWeekOccurrencesTargetFrame = null;
    try {
      lastWeekOccurrencesTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastWeekOccurrencesTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastWeekOccurrences", pRef_52, this.myStepPage, lastWeekOccurrencesValue, "sNN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastWeekOccurrencesTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.9", "Set .LastWeekOccurrences", lastWeekOccurrencesSource, lastWeekOccurrencesTarget);

    // --- Set .TrackingReference ---
    ClipboardPage trackingReferenceSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage trackingReferenceTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.10", "Set .TrackingReference", trackingReferenceSource, trackingReferenceTarget);
    String trackingReferenceValue = "";
    PRStackFrame trackingReferenceSourceFrame = null;
    try {
      trackingReferenceSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = trackingReferenceSourceFrame.getStepPage();
      trackingReferenceValue = scalarValueQuery_55.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(trackingReferenceSourceFrame);
    }
    PRStackFrame trackingReferenceTargetFrame = null;
    try {
      trackingReferenceTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = trackingReferenceTargetFrame.getStepPage();
      this.pega.setViaPropRef(".TrackingReference", pRef_56, this.myStepPage, trackingReferenceValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(trackingReferenceTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.10", "Set .TrackingReference", trackingReferenceSource, trackingReferenceTarget);

    // --- Set param.KPIType ---
    ClipboardPage kpiTypeParamSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage kpiTypeParamTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    // The trace step numbers are literal labels that match the rule's step list. They are not
    // computed, so they must be kept in step with that list when steps change.
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.12", "Set param.KPIType", kpiTypeParamSource, kpiTypeParamTarget);
    String kpiTypeParamValue = "";
    PRStackFrame kpiTypeParamSourceFrame = null;
    try {
      kpiTypeParamSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = kpiTypeParamSourceFrame.getStepPage();
      kpiTypeParamValue = scalarValueQuery_59.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeParamSourceFrame);
    }
    PRStackFrame kpiTypeParamTargetFrame = null;
    try {
      kpiTypeParamTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = kpiTypeParamTargetFrame.getStepPage();
      // KPIType is stored as a parameter before the When/Otherwise branch and the nested transform
      // run, so it can be read there. The same source value is written again to .KPIType at the
      // end of the pass.
      this.tools.putParamValue("KPIType", 'T', kpiTypeParamValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeParamTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.12", "Set param.KPIType", kpiTypeParamSource, kpiTypeParamTarget);

    // --- When / Otherwise ---
    if (this.whenCondition_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      ClipboardPage when7Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.13", "When", null, when7Target);
      // A branch result of 2 means "Exit Data Transform". This iteration then stops at once and
      // skips every later step, including the LastOccurred, impact, trend and KPIType fields. The
      // 2 is passed up unchanged to the caller.
      if (this.when_7(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.13", "When", null, when7Target);
    } else {
      ClipboardPage otherwise3Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.14", "Otherwise", null, otherwise3Target);
      // The Otherwise branch follows the same exit rule as the When branch. Exactly one of the two
      // runs on each iteration, and either one can end the transform early by returning 2.
      if (this.otherwise_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.14", "Otherwise", null, otherwise3Target);
    }

    // --- Set param.LastOccurred ---
    ClipboardPage lastOccurredParamSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastOccurredParamTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.16", "Set param.LastOccurred", lastOccurredParamSource, lastOccurredParamTarget);
    String lastOccurredParamValue = "";
    PRStackFrame lastOccurredParamSourceFrame = null;
    try {
      lastOccurredParamSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastOccurredParamSourceFrame.getStepPage();
      // The value is the whole-day difference between the source date-time and the current time,
      // turned into text with every "-" removed, so the sign is dropped. A result of -3 and a
      // result of 3 both become "3". Both arguments are date-time strings, and the current time is
      // formatted with PRDateFormat.formatIDT so the two are comparable.
      lastOccurredParamValue = (String)this.pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] {Integer.toString(((Integer)this.pega.resolveMethodCall("differenceBetweenDays--(String,String,boolean,String)", "differenceBetweenDays", null, null, new Object[] {scalarValueQuery_62.resolveToString(this.tools, this.myStepPage, 'M'), PRDateFormat.formatIDT(System.currentTimeMillis()), Boolean.FALSE, "Default"})).intValue()), "-", ""});
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredParamSourceFrame);
    }
    PRStackFrame lastOccurredParamTargetFrame = null;
    try {
      lastOccurredParamTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastOccurredParamTargetFrame.getStepPage();
      this.tools.putParamValue("LastOccurred", 'T', lastOccurredParamValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredParamTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.16", "Set param.LastOccurred", lastOccurredParamSource, lastOccurredParamTarget);

    // --- Set .LastOccurred ---
    ClipboardPage lastOccurredSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastOccurredTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.17", "Set .LastOccurred", lastOccurredSource, lastOccurredTarget);
    String lastOccurredValue = "";
    PRStackFrame lastOccurredSourceFrame = null;
    try {
      lastOccurredSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastOccurredSourceFrame.getStepPage();
      // This step must run after param.LastOccurred is set, because it reads that parameter back
      // as an integer. A value of 0 gives "Today", 1 gives "Yesterday", and anything else is
      // spelled out from the raw parameter text, so "5" gives "5 days ago". The sign was stripped
      // in the previous step, so a date in the future also ends up as a positive count of days.
      lastOccurredValue = this.tools.getParamAsInteger('T', "LastOccurred") == 0 ? "Today" : (this.tools.getParamAsInteger('T', "LastOccurred") == 1 ? "Yesterday" : new StringBuilder(String.valueOf(this.tools.getParamValue("LastOccurred"))).append(" days ago").toString());
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredSourceFrame);
    }
    PRStackFrame lastOccurredTargetFrame = null;
    try {
      lastOccurredTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastOccurredTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastOccurred", pRef_65, this.myStepPage, lastOccurredValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastOccurredTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.17", "Set .LastOccurred", lastOccurredSource, lastOccurredTarget);

    // --- Set .LastEvent ---
    ClipboardPage lastEventSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage lastEventTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.18", "Set .LastEvent", lastEventSource, lastEventTarget);
    String lastEventValue = "";
    PRStackFrame lastEventSourceFrame = null;
    try {
      lastEventSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = lastEventSourceFrame.getStepPage();
      // This reads the same source query as the LastOccurred calculation. LastEvent therefore
      // holds the raw date-time from which the day count was derived.
      lastEventValue = scalarValueQuery_62.resolveToString(this.tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastEventSourceFrame);
    }
    PRStackFrame lastEventTargetFrame = null;
    try {
      lastEventTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = lastEventTargetFrame.getStepPage();
      this.pega.setViaPropRef(".LastEvent", pRef_68, this.myStepPage, lastEventValue, "sMN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(lastEventTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.18", "Set .LastEvent", lastEventSource, lastEventTarget);

    // --- Apply Data Transform CalculateReactionPercentage ---
    PRStackFrame applyTransformFrame = null;
    try {
      applyTransformFrame = this.pega.pushStackFrame("apply Data Transform", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = applyTransformFrame.getStepPage();
      // The prolog is written after the frame is pushed, and the epilog is written inside the try
      // block. If applyModel throws, no epilog is traced, but the finally block still pops the
      // frame.
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.19", "Apply Data Transform CalculateReactionPercentage", null, null);
      String modelClass = null;
      if (this.myStepPage != null) {
        modelClass = this.myStepPage.getClassName();
      }
      if (modelClass == null || modelClass.length() == 0) {
        // The nested transform is looked up by the class of the current step page. If there is no
        // page, or its class name is empty, the fixed class named here is used instead.
        modelClass = "PegaAES-Data-Scorecard-Snapshot";
      }
      // The key holds exactly the three fields set below: object class, model name and class name.
      // Together they identify the data transform rule to apply.
      StringMap modelKey = new HashStringMap(3);
      modelKey.putString("pxObjClass", "Rule-Obj-Model");
      modelKey.putString("pyModelName", "CalculateReactionPercentage");
      modelKey.putString("pyClassName", modelClass);
      // CalculateReactionPercentage runs against the TARGET page, after LastEvent and LastOccurred
      // have been written, so any of those fields it reads are already filled in for this
      // iteration.
      this.tools.applyModel(this.myStepPage, modelKey, null);
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.19", "Apply Data Transform CalculateReactionPercentage", null, null);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(applyTransformFrame);
    }

    // --- Set Param.CDT ---
    ClipboardPage cdtSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage cdtTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.21", "Set Param.CDT", cdtSource, cdtTarget);
    String cdtValue = "";
    PRStackFrame cdtSourceFrame = null;
    try {
      cdtSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = cdtSourceFrame.getStepPage();
      // CDT is only placed in a parameter here and is not copied onto a property in this pass. It
      // is set after the nested transform has run, so that transform does not see this iteration's
      // value.
      cdtValue = scalarValueQuery_71.resolveToString(this.tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cdtSourceFrame);
    }
    PRStackFrame cdtTargetFrame = null;
    try {
      cdtTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = cdtTargetFrame.getStepPage();
      this.tools.putParamValue("CDT", 'T', cdtValue);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(cdtTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.21", "Set Param.CDT", cdtSource, cdtTarget);

    // --- Set .TotalImpactTime ---
    ClipboardPage totalImpactTimeSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage totalImpactTimeTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.22", "Set .TotalImpactTime", totalImpactTimeSource, totalImpactTimeTarget);
    String totalImpactTimeValue = "";
    PRStackFrame totalImpactTimeSourceFrame = null;
    try {
      totalImpactTimeSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = totalImpactTimeSourceFrame.getStepPage();
      // When the property has no value, the result is 0. Otherwise the text before the first '.'
      // is turned into an integer, so "125.75" gives 125, and the value is stored as the string
      // "125". The fraction is cut off, never rounded, so "9.99" gives 9.
      totalImpactTimeValue = Integer.toString(((Boolean)this.pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null, new Object[] {propertyQuery_74.resolve(this.tools, this.myStepPage)})).booleanValue() ? ((Integer)this.pega.resolveMethodCall("toInt--(String)", "toInt", null, null, new Object[] {this.pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {scalarValueQuery_75.resolveToString(this.tools, this.myStepPage, 'E'), Character.valueOf('.')})})).intValue() : 0);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalImpactTimeSourceFrame);
    }
    PRStackFrame totalImpactTimeTargetFrame = null;
    try {
      totalImpactTimeTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = totalImpactTimeTargetFrame.getStepPage();
      this.pega.setViaPropRef(".TotalImpactTime", pRef_76, this.myStepPage, totalImpactTimeValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(totalImpactTimeTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.22", "Set .TotalImpactTime", totalImpactTimeSource, totalImpactTimeTarget);

    // --- Set .IsBatchAffected ---
    ClipboardPage isBatchAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isBatchAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.23", "Set .IsBatchAffected", isBatchAffectedSource, isBatchAffectedTarget);
    String isBatchAffectedValue = "";
    PRStackFrame isBatchAffectedSourceFrame = null;
    try {
      isBatchAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isBatchAffectedSourceFrame.getStepPage();
      // The three "affected" flags are read and written with the same kind as one another. Each
      // source value is copied unchanged onto the matching target property.
      isBatchAffectedValue = scalarValueQuery_79.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isBatchAffectedSourceFrame);
    }
    PRStackFrame isBatchAffectedTargetFrame = null;
    try {
      isBatchAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isBatchAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsBatchAffected", pRef_80, this.myStepPage, isBatchAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isBatchAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.23", "Set .IsBatchAffected", isBatchAffectedSource, isBatchAffectedTarget);

    // --- Set .IsServiceAffected ---
    ClipboardPage isServiceAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isServiceAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.24", "Set .IsServiceAffected", isServiceAffectedSource, isServiceAffectedTarget);
    String isServiceAffectedValue = "";
    PRStackFrame isServiceAffectedSourceFrame = null;
    try {
      isServiceAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isServiceAffectedSourceFrame.getStepPage();
      isServiceAffectedValue = scalarValueQuery_83.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isServiceAffectedSourceFrame);
    }
    PRStackFrame isServiceAffectedTargetFrame = null;
    try {
      isServiceAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isServiceAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsServiceAffected", pRef_84, this.myStepPage, isServiceAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isServiceAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.24", "Set .IsServiceAffected", isServiceAffectedSource, isServiceAffectedTarget);

    // --- Set .IsWebUserAffected ---
    ClipboardPage isWebUserAffectedSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage isWebUserAffectedTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.25", "Set .IsWebUserAffected", isWebUserAffectedSource, isWebUserAffectedTarget);
    String isWebUserAffectedValue = "";
    PRStackFrame isWebUserAffectedSourceFrame = null;
    try {
      isWebUserAffectedSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = isWebUserAffectedSourceFrame.getStepPage();
      isWebUserAffectedValue = scalarValueQuery_87.resolveToString(this.tools, this.myStepPage, 'S');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isWebUserAffectedSourceFrame);
    }
    PRStackFrame isWebUserAffectedTargetFrame = null;
    try {
      isWebUserAffectedTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = isWebUserAffectedTargetFrame.getStepPage();
      this.pega.setViaPropRef(".IsWebUserAffected", pRef_88, this.myStepPage, isWebUserAffectedValue, "sSN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(isWebUserAffectedTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.25", "Set .IsWebUserAffected", isWebUserAffectedSource, isWebUserAffectedTarget);

    // --- When / Otherwise When ---
    if (this.whenCondition_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      ClipboardPage when8Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.26", "When", null, when8Target);
      // As with the earlier When, a result of 2 ends this iteration here. PriorityTrend,
      // ImpactedApplication, ProblemCorrelation and KPIType are then left unset for this page.
      if (this.when_8(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.26", "When", null, when8Target);
    } else if (this.otherwiseWhenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      ClipboardPage otherwiseWhen2Target = this.pega.getScopedStepContext("TARGET");
      this.actionProlog(pz_CurrentTraceInfo, "6.1.5.27", "Otherwise When", null, otherwiseWhen2Target);
      if (this.otherwiseWhen_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo) == 2) {
        this.traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      }
      this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.27", "Otherwise When", null, otherwiseWhen2Target);
    }

    // --- Set .PriorityTrend ---
    ClipboardPage priorityTrendSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage priorityTrendTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.28", "Set .PriorityTrend", priorityTrendSource, priorityTrendTarget);
    String priorityTrendValue = "";
    PRStackFrame priorityTrendSourceFrame = null;
    try {
      priorityTrendSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = priorityTrendSourceFrame.getStepPage();
      // Only the sign of the decimal is used: above zero gives "Up", below zero gives "Down", and
      // exactly zero gives "Neutral". The query is resolved a second time for the below-zero
      // check. Both reads happen on the same step page inside this frame, so they see the same
      // value.
      priorityTrendValue = scalarValueQuery_91.resolveToBigDecimal(this.tools, this.myStepPage, 'R').compareTo(BigDecimal.ZERO) > 0 ? "Up" : (scalarValueQuery_91.resolveToBigDecimal(this.tools, this.myStepPage, 'R').compareTo(BigDecimal.ZERO) < 0 ? "Down" : "Neutral");
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(priorityTrendSourceFrame);
    }
    PRStackFrame priorityTrendTargetFrame = null;
    try {
      priorityTrendTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = priorityTrendTargetFrame.getStepPage();
      this.pega.setViaPropRef(".PriorityTrend", pRef_92, this.myStepPage, priorityTrendValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(priorityTrendTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.28", "Set .PriorityTrend", priorityTrendSource, priorityTrendTarget);

    // --- Set .ImpactedApplication ---
    ClipboardPage impactedApplicationSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage impactedApplicationTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.29", "Set .ImpactedApplication", impactedApplicationSource, impactedApplicationTarget);
    String impactedApplicationValue = "";
    PRStackFrame impactedApplicationSourceFrame = null;
    try {
      impactedApplicationSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = impactedApplicationSourceFrame.getStepPage();
      impactedApplicationValue = scalarValueQuery_95.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(impactedApplicationSourceFrame);
    }
    PRStackFrame impactedApplicationTargetFrame = null;
    try {
      impactedApplicationTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = impactedApplicationTargetFrame.getStepPage();
      this.pega.setViaPropRef(".ImpactedApplication", pRef_96, this.myStepPage, impactedApplicationValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(impactedApplicationTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.29", "Set .ImpactedApplication", impactedApplicationSource, impactedApplicationTarget);

    // --- Set .ProblemCorrelation ---
    ClipboardPage problemCorrelationSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage problemCorrelationTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.30", "Set .ProblemCorrelation", problemCorrelationSource, problemCorrelationTarget);
    String problemCorrelationValue = "";
    PRStackFrame problemCorrelationSourceFrame = null;
    try {
      problemCorrelationSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = problemCorrelationSourceFrame.getStepPage();
      problemCorrelationValue = scalarValueQuery_99.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(problemCorrelationSourceFrame);
    }
    PRStackFrame problemCorrelationTargetFrame = null;
    try {
      problemCorrelationTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = problemCorrelationTargetFrame.getStepPage();
      this.pega.setViaPropRef(".ProblemCorrelation", pRef_100, this.myStepPage, problemCorrelationValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(problemCorrelationTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.30", "Set .ProblemCorrelation", problemCorrelationSource, problemCorrelationTarget);

    // --- Set .KPIType ---
    ClipboardPage kpiTypeSource = this.pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage kpiTypeTarget = this.pega.getScopedStepContextIfPresent("TARGET");
    this.actionProlog(pz_CurrentTraceInfo, "6.1.5.31", "Set .KPIType", kpiTypeSource, kpiTypeTarget);
    String kpiTypeValue = "";
    PRStackFrame kpiTypeSourceFrame = null;
    try {
      kpiTypeSourceFrame = this.pega.pushStackFrame("PegaAES-Work-Action", null, this.pega.getScopedStepContext("SOURCE"), false, false);
      this.myStepPage = kpiTypeSourceFrame.getStepPage();
      // This uses the same query as param.KPIType. Because it is resolved again, the property gets
      // whatever the source holds at this point, after all the branches and the nested transform
      // have run.
      kpiTypeValue = scalarValueQuery_59.resolveToString(this.tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeSourceFrame);
    }
    PRStackFrame kpiTypeTargetFrame = null;
    try {
      kpiTypeTargetFrame = this.pega.pushStackFrame("PegaAES-Data-TopOffenders-Urgency", null, this.pega.getScopedStepContext("TARGET"), false, false);
      this.myStepPage = kpiTypeTargetFrame.getStepPage();
      this.pega.setViaPropRef(".KPIType", pRef_103, this.myStepPage, kpiTypeValue, "sTN", false, true);
    } finally {
      this.myStepPage = this.pega.popStackFrameAndReturnStepPage(kpiTypeTargetFrame);
    }
    this.actionEpilog(pz_CurrentTraceInfo, "6.1.5.31", "Set .KPIType", kpiTypeSource, kpiTypeTarget);

    // Reaching this line means no branch asked for an early exit and every step of this iteration
    // completed.
    return 0;
  }

}
