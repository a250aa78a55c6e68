/*
 * Evaluates a six-row decision table and writes one frequency label per matching row into the
 * AggregationFrequency property addressed through pxResults(<append>). perform() saves the
 * backward-chaining setting, applies the AllowMissingProperties parameter, clears the result
 * parameters, and wraps evaluateDecisionTable_circum0 in begin and end trace events before
 * restoring the saved setting. The row loop asks RowBlock0 about each row: evaluateRow runs doRows
 * to set the shared condition flag, then setProperty1 runs doPropSets to fill the shared value
 * slot and writes it. Every row's condition is set true and the loop does not stop at a match, so
 * one evaluation writes Yearly, Monthly, PartialMonthly, Daily, Partial and Raw in that order.
 * When a page named runPathPage exists, the matched row numbers are also recorded under its
 * pyDecisionRules.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;

public class ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8 extends AbstractFUASupport implements Activity, FUASupport {
  /**
   * The same context object serves as both tools and pega, so the parameter, page and chaining
   * calls below all go through one handle.
   */
  public ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
  }

  private static final LogHelper oLog = new LogHelper("Rule_Declare_DecisionTable.FrameFrequencyTypes.Code_Pega_List.Action");

  /**
   * Chaining setting in force before perform() changed it; the outer finally restores it.
   */
  private boolean bInitialChaining;
  /**
   * Base row block whose defaults match nothing and set nothing; RowBlock0 overrides all three
   * methods for rows 0 to 5, and the two arrays are the shared slots those overrides write for the
   * evaluator to read.
   */
  public boolean[] bConditions_circum0; public String[] propSetValues_circum0; class RowBlock { boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) { return false; }

    void doRows(int row) {}

    void doPropSets(int row, int col) {} }
  private double cellDateValue = 0.0D;
  /**
   * Stays false unless the parameter says otherwise, which leaves backward chaining switched on
   * during evaluation.
   */
  private boolean bAllowMissingProperties = false;

  public void perform() {
    // Cached so that the property write in setProperty1 and the trace events all use the page that
    // was current when perform() began.
    this.myStepPage = this.tools.getStepPage();
    this.bInitialChaining = this.pega.isBackwardChaining();
    String strAllowMissingProperties = this.tools.getParamValue("AllowMissingProperties");
    // A null value means the parameter is absent, so the false default is kept.
    if (strAllowMissingProperties != null) {
      this.bAllowMissingProperties = this.tools.interpretBoolean(strAllowMissingProperties);
    }

    // The three output parameters are blanked first, so a caller never sees values left over from
    // an earlier run.
    this.tools.putParamValue("DecisionResult", "");
    this.tools.putParamValue("DecisionTableStatus", "");
    this.tools.putParamValue("DecisionTableInvalidProperty", "");
    // Chaining is on when missing properties are not allowed and off when they are; the outer
    // finally puts back bInitialChaining even if evaluation throws.
    this.pega.setBackwardChaining(!this.bAllowMissingProperties);
    // The End trace event sits in an inner finally, so it is logged with the current
    // DecisionResult whether or not evaluation completes normally.
    try { if (this.pega.isTraceEnabled("Declare DecisionTable", oTraceInfo))
        this.pega.logTraceEvent("Declare DecisionTable", "DecisionTable", null, oTraceInfo, "RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT", "Begin", false, this.myStepPage, null, null);  try {
        this.bConditions_circum0 = new boolean[1];
        evaluateDecisionTable_circum0();
      } finally {
        if (this.pega.isTraceEnabled("Declare DecisionTable", oTraceInfo)) {
          this.pega.logTraceEvent("Declare DecisionTable", "DecisionTable", this.tools.getParamValue("DecisionResult"), oTraceInfo, "RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT", "End", false, this.myStepPage, null, null);
        } 
      }  }
    finally { this.pega.setBackwardChaining(this.bInitialChaining); }

  }

  public void fuaInit() {}
  public void fuaDestroy() {}

  /**
   * Rule keys returned by getUsedRules.
   */
  private static final String[] oDependencies = new String[] { "Rule-Obj-Activity:DOFUASSEMBLY", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function:DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Declare-DecisionTable:FRAMEFREQUENCYTYPES" };

  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Dependency records returned by getDependentRuleInfos; the static block at the end of the class
   * publishes only the first entry as a tracked dependency.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("DOFUASSEMBLY", "Rule-Obj-Activity", "RULE-DECLARE-DECISIONTABLE", true, "Rule-Declare-DecisionTable", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-DECLARE-DECISIONTABLE DOFUASSEMBLY #20180713T132651.439 GMT", "!DOFUASSEMBLY", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 134557462), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODABSENT #20180713T131434.932 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODABSENT", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODCALL #20180713T131434.959 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODCALL", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-05-04", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODBODY #20210322T095953.140 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODBODY", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODACCESS #20180713T131434.935 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODACCESS", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-01-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODHEADER #20180713T131434.985 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODHEADER", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", "Rule-Utility-Function", "", false, "", "Pega-RULES", "08-02-01", "RULE-UTILITY-FUNCTION DECISIONTABLEFUA DECISIONTABLEMETHODFINISH #20181112T172738.580 GMT", "DECISIONTABLEFUA!DECISIONTABLEMETHODFINISH", true, false, "ABSOLUTE_CLASSLESS", 1), new DependentRuleInfo("FRAMEFREQUENCYTYPES", "Rule-Declare-DecisionTable", "CODE-PEGA-LIST", false, "", "CDHMetrics_20200814T132934378", "01-01-01", "RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT", "!FRAMEFREQUENCYTYPES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1319224526) };

  public static final DependentRuleInfo[] oTrackedDependencies;

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "4b252fd4cb925dc9343923f147179d1c";
  }

  public String getDefinitionAppliesToClass() {
    return "Code-Pega-List";
  }

  public String getAspect() {
    return "Action";
  }

  public void invokeBaseDecision() {}

  class RowBlock0 extends RowBlock {
    /**
     * Each case 0 to 5 delegates to evaluateRow with an empty result string and, on a match, sets
     * DecisionResult to the empty string; a row outside 0 to 5 falls through and returns false.
     */
    boolean evaluateRowConditions(int row, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
      switch (row) {
        case 0:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(0, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; }  break;
        case 1:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(1, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; }  break;
        case 2:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(2, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; }  break;
        case 3:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(3, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; }  break;
        case 4:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(4, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; }  break;
        case 5:
          if (ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.evaluateRow(5, "", bDoDecisionPath, pathProp, runRuleProp)) {
            ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.tools.putParamValue("DecisionResult", "");
            return true; } 
          break;
      } 
      return false;
    }

    void doRows(int row) {
      int lowerLimit = 0;
      // The row is rounded down to its block of 100, for example row 5 gives 5 - 5 + 0 = 0 and
      // reaches doRows0to99, while row 123 gives 100, which matches no case, so nothing is
      // evaluated.
      lowerLimit = row - row % 100 + 0;
      switch (lowerLimit) {
        case 0:
          doRows0to99(row);
          return;
      } 
    }

    /**
     * Each of rows 0 to 5 sets the single shared condition flag to true, so the check that follows
     * never returns early and every row counts as a match.
     */
    void doRows0to99(int row) {
      switch (row) {

        case 0:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;

        case 1:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;

        case 2:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;

        case 3:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;

        case 4:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;

        case 5:
          ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0] = true;
          if (!ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.bConditions_circum0[0])
            return; 
          break;
      } 

    }

    /**
     * Uses the same rounding as doRows, so only rows 0 to 99 reach doPropSets0to99.
     */
    void doPropSets(int row, int col) {
      int lowerLimit = 0;
      lowerLimit = row - row % 100 + 0;
      switch (lowerLimit) {
        case 0:
          doPropSets0to99(row, col);
          return;
      } 
    }

    /**
     * Maps each row to its label for column 1 only; any other column or row leaves the shared
     * value slot as it was.
     */
    void doPropSets0to99(int row, int col) {
      switch (row) {

        case 0:
          switch (col) {

            case 1: {
              String cellStringValue = "Yearly";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        case 1:
          switch (col) {

            case 1: {
              String cellStringValue = "Monthly";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        case 2:
          switch (col) {

            case 1: {
              String cellStringValue = "PartialMonthly";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        case 3:
          switch (col) {

            case 1: {
              String cellStringValue = "Daily";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        case 4:
          switch (col) {

            case 1: {
              String cellStringValue = "Partial";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        case 5:
          switch (col) {

            case 1: {
              String cellStringValue = "Raw";
              ra_action_framefrequencytypes_9284120e0229601d8f2fa8c842665aa8.this.propSetValues_circum0[0] = cellStringValue;
              break;
            }
          } 
          break;

        default:
          return;
      } 

    }
  }

  /**
   * Indexed by row / 1000 in evaluateRow and setProperty1, so rows 0 to 5 all use RowBlock0.
   */
  RowBlock[] rowBlocks = new RowBlock[] { new RowBlock0() };

  /**
   * Prepares the shared arrays and optional decision-path recording, then offers each row in turn;
   * it falls back to the default result only when no row matched.
   */
  public void evaluateDecisionTable_circum0() {
    this.bConditions_circum0 = new boolean[1];
    this.mRuleSet = "CDHMetrics_20200814T132934378";
    this.mRuleHandle = "RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT";
    ClipboardPage runPathPage = null;
    ClipboardProperty pathProp = null;
    // When no page named runPathPage is found, pathProp stays null and no decision path is
    // recorded.
    runPathPage = this.tools.findPage("runPathPage");

    ClipboardProperty runRuleProp = null;
    if (runPathPage != null) {

      // A run record naming this table is added to the pyDecisionRules list on runPathPage.
      runRuleProp = runPathPage.getProperty("pyDecisionRules");
      ClipboardPage runRulePage = this.tools.createPage("Embed-DecisionRuleRun", "");
      runRulePage.putString("pyInsKey", "RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT");
      runRulePage.putString("pyAppliesToClass", "Code-Pega-List");
      runRulePage.putString("pyDecisionName", "FrameFrequencyTypes");
      runRulePage.putString("pyDecisionType", "Rule-Declare-DecisionTable");
      runRuleProp.add(runRulePage);
      // The entry at position size() of pyDecisionRules is read back, and its pyPaths property
      // becomes the list that evaluateRow and the default branch append to.
      runRulePage = runRuleProp.getPageValue(runRuleProp.size());
      pathProp = runRulePage.getProperty("pyPaths");
    } 

    boolean bDoDecisionPath = (pathProp != null);
    // A fresh value slot for each evaluation, so doPropSets writes start from null.
    this.propSetValues_circum0 = new String[1];
    boolean evalAny = false;
    // Rows are grouped in blocks of up to 1000; this table has 6 rows in a single block.
    for (int i = 0; i < 1; i++) {
      for (int j = 0; j < 1000 && i * 1000 + j < 6; j++) {
        if (this.rowBlocks[i].evaluateRowConditions(j, bDoDecisionPath, pathProp, runRuleProp)) {
          evalAny = true;
        }
      } 
    } 
    // Since rows 0 to 5 all match, evaluation returns here after all six writes, and the default
    // branch below runs only when no row matched.
    if (evalAny) {
      return;
    }

    if (bDoDecisionPath) {

      // The default outcome is recorded as pyDefaultResult on the path, and the run entry at
      // position size() is marked with pyDecisionRes set to true.
      pathProp.add("pyDefaultResult");
      ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
      runRulePage.putString("pyDecisionRes", "true"); 
    } 
    this.pega.setBackwardChaining(false);

    this.pega.setBackwardChaining(!this.bAllowMissingProperties);
    // The default result is the empty string, the same value a matching row writes.
    this.tools.putParamValue("DecisionResult", "");
  }

  boolean evaluateRow(int row, String strResult, boolean bDoDecisionPath, ClipboardProperty pathProp, ClipboardProperty runRuleProp) {
    // Integer division picks the block, for example rows 0 to 5 give index 0.
    int rowBlockIndex = row / 1000;
    this.rowBlocks[rowBlockIndex].doRows(row);

    if (!this.bConditions_circum0[0]) {
      return false;
    }

    // The switch in PerformPropertySets has no case that sets anything, so this step only turns
    // chaining off and back to the configured setting.
    PerformPropertySets(strResult);

    if (bDoDecisionPath) {

      // The path stores 1-based row numbers, for example row 0 is recorded as "1" and row 5 as
      // "6".
      pathProp.add((new StringBuilder()).append(row + 1).toString());
      ClipboardPage runRulePage = runRuleProp.getPageValue(runRuleProp.size());
      runRulePage.putString("pyDecisionRes", "true");
    } 

    setProperty1(row);

    return true;
  }

  /**
   * Fills the shared value slot for column 1 of the row and, when a value was produced, writes it
   * through pRef_1 and logs a property-set trace event.
   */
  void setProperty1(int row) {
    String colVarPropSet1 = "";

    int rowBlockIndex = row / 1000;
    this.rowBlocks[rowBlockIndex].doPropSets(row, 1);
    String propValue = this.propSetValues_circum0[0];
    // A null slot means doPropSets produced no value for this row, so nothing is written or
    // traced.
    if (propValue == null) {
      return;
    }

    // Chaining is off only while the value is written, then set back to the configured setting.
    this.pega.setBackwardChaining(false);

    colVarPropSet1 = propValue;

    // pRef_1 breaks the target path into segments, so each matching row writes its label to
    // AggregationFrequency at the <append> position of pxResults on the cached step page.
    this.pega.setViaPropRef(".pxResults(<append>).AggregationFrequency", pRef_1, this.myStepPage, colVarPropSet1, "sTN256", false, true);

    this.pega.setBackwardChaining(!this.bAllowMissingProperties);

    logPropertySetTraceEvent("Declare DecisionTable", "1", "CDHMetrics_20200814T132934378", ".pxResults(<APPEND>).AggregationFrequency", propValue);
  }

  /**
   * Whatever strValue is, the switch does nothing, so the only effect is switching chaining off
   * and then back to the configured setting.
   */
  void PerformPropertySets(String strValue) {
    this.pega.setBackwardChaining(false);
    switch (strValue) {
      case "":
      default:
        break;
    } 
    this.pega.setBackwardChaining(!this.bAllowMissingProperties);
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  /**
   * Returns a two-element array, the rule set name followed by its version, both taken from
   * oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Traces only when tracing is enabled for the given rule set, with the message built as the
   * property name, " = ", then the value.
   */
  void logPropertySetTraceEvent(String sEventType, String sEventName, String sRuleSet, String sPropertyName, String sPropertyValue) {
    if (this.pega.isTraceEnabled(sEventType, sRuleSet)) {
      this.pega.logTraceEvent(sEventType, sEventName, "", sRuleSet, (new StringBuilder(String.valueOf(sPropertyName))).append(" = ").append(sPropertyValue).toString(), "Property-Set", false, this.tools.getPrimaryPage(), this.tools.getStackFrame().getParameterPage(), null); 
    }
  }

  /**
   * Path segments for the write in setProperty1, holding pxResults, the <append> position and
   * AggregationFrequency.
   */
  public static final String[] pRef_1 = new String[] { "", "", "pxResults", "<append>", "AggregationFrequency", "" };

  /**
   * Trace info used by the begin and end events in perform() and returned by both
   * unqualified-version getters.
   */
  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE CODE-PEGA-LIST FRAMEFREQUENCYTYPES #20200914T144434.841 GMT", "Code-Pega-List FrameFrequencyTypes", "CDHMetrics_20200814T132934378", "01-01-01", "20200918T125058.678 GMT");

  static {
    oTrackedDependencies = new DependentRuleInfo[] { oDependentRuleInfos[0] };
  }
  /**
   * myStepPage is set at the start of perform(), and the two rule fields are set at the start of
   * each table evaluation.
   */
  private ClipboardPage myStepPage; private String mRuleSet; private String mRuleHandle;
}
